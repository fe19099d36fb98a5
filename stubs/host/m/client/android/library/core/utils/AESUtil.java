/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here):
 * AES (javax.crypto) with the host's key, hex out. The key here is this stand-in's own.
 */
package m.client.android.library.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final byte[] KEY = "stand-in-aes-key".getBytes(StandardCharsets.US_ASCII);

    public String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
