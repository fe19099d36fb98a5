/*
 * Checks the integrity of the installed APK and whether the device appears rooted.
 * generateHashCodeMap hashes every entry of the package file with MD5 into a map keyed by entry
 * name. compareHashCodeMap checks that map against the server's expected hashes and returns the
 * ones that differ, and generateHashCode picks the classes.dex hash and AES-encrypts it for
 * sending. checkHashCodeFromApk checks chosen entries straight from the APK against expected hex
 * strings. isRootingCheck does not use the hashing; it tries to run su, then looks for known
 * files.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.AESUtil;

public class PreventionUtil {
    public String mHashCode = "";

    public static String generateHashCode(HashMap<String, PreventionData> hashMapFromApk) {
        String hashCode = "";
        try {
            if (TextUtils.isEmpty(CommonLibHandler.getInstance().g_debugHashForPrevention)) {
                Set<String> keys = hashMapFromApk.keySet();

                // Every key containing 'classes.dex' matches, so when several do, the one met last
                // in HashMap iteration order wins; with no match the empty string is encrypted.
                for (String key : keys) {
                    if (key.contains("classes.dex")) {
                        hashCode = hashMapFromApk.get(key).getHash();
                        Log.d(WNInterfacePrevention.TAG, "hashCode:: " + hashCode);
                    }
                }
            } else {
                hashCode = CommonLibHandler.getInstance().g_debugHashForPrevention;
            }

            AESUtil coder = new AESUtil();
            // On any exception the method returns whatever hashCode held at that point, which may
            // be the unencrypted hash.
            hashCode = coder.encrypt(hashCode);
            hashCode = hashCode.toUpperCase();

            Log.d(WNInterfacePrevention.TAG, "encrypt hashCode:: done");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashCode;
    }

    public static HashMap<String, PreventionData> generateHashCodeMap(Context context) {
        HashMap<String, PreventionData> hashCodeMap = new HashMap<String, PreventionData>();
        try {

            String packageName = context.getPackageName();
            Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            String fileName = ctx.getPackageCodePath();

            Log.d(WNInterfacePrevention.TAG, "Apk Location " + packageName + ": " + fileName);

            ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry entry = zip.getNextEntry();

            // ZipInputStream positions the stream at each entry's data, so getHashCode reads
            // exactly that entry's uncompressed bytes before the next getNextEntry call. The entry
            // name is both the map key and both name fields of PreventionData.
            while (entry != null) {
                String hashCode = getHashCode(zip);
                hashCodeMap.put(entry.getName(), new PreventionData(hashCode, entry.getName(), entry.getName()));

                entry = zip.getNextEntry();
            }

            zip.close();
            zip = null;
        } catch (Exception e) {
            Log.e(WNInterfacePrevention.TAG, "generateHashCodeMap: " + e.getLocalizedMessage());
        }

        return hashCodeMap;
    }

    public static boolean checkHashCodeFromApk(Context context, HashMap<String, String> map) {
        boolean isExistDiffFile = false;
        try {
            String packageName = context.getPackageName();
            Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            String fileName = ctx.getPackageCodePath();

            ZipFile zip = new ZipFile(fileName);

            // Returns true at the first entry that is absent from the APK or whose MD5 hex differs
            // from the expected value, and any exception also counts as a difference. Expected
            // values must be lowercase hex, as byteArrayToHex produces.
            for (String key : map.keySet()) {
                ZipEntry entry = zip.getEntry(key);
                if (entry == null) {
                    isExistDiffFile = true;
                    break;
                }
                InputStream in = zip.getInputStream(entry);
                String hashCode = getHashCode(in);
                if (!map.get(key).equals(hashCode)) {
                    isExistDiffFile = true;
                    break;
                }
            }

            zip.close();
            zip = null;
        } catch (Exception e) {
            Log.e(WNInterfacePrevention.TAG, "checkHashCodeFromApk: " + e.getLocalizedMessage());
            isExistDiffFile = true;
        }

        return isExistDiffFile;
    }

    /*
     * 로컬 Hash code와 Server 받은 Hash code 비교 작업
     */
    public static Map<String, PreventionData> compareHashCodeMap(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer) {
        // Only the server's keys are examined, so files in the APK that the server does not list
        // are never reported.
        Collection<String> allKeys = new HashSet<String>();

        allKeys.addAll(mapFromServer.keySet());

        HashMap<String, PreventionData> result = new HashMap<String, PreventionData>();

        // Server에서 받은 모든 Key에 대해서 비교한다.
        for (String key : allKeys) {
            // Every key comes from the server map, so the first test is true exactly when the APK
            // lacks the entry; otherwise equal() decides by hash and path. For each differing key
            // the server's record is kept: server {a.js: h1} against APK {a.js: h2} yields {a.js:
            // h1}.
            if ((mapFromApk.containsKey(key) != mapFromServer.containsKey(key))
                    || !equal(mapFromApk.get(key), mapFromServer.get(key))) {
                boolean isExist = false;

                Set<String> keys = result.keySet();
                for(String resultKey : keys) {
                    if(resultKey.equals(key)) {
                        isExist = true;
                    }
                }

                if(!isExist) {
                    Log.d("compareHashCodeMap", "key::" + key);
                    result.put(key, mapFromServer.get(key));
                }
            }
        }

        return result;
    }

    /**
     * Two nulls, or the same instance, are equal; otherwise both must be non-null with matching
     * getHash() and getPath().
     */
    private static boolean equal(PreventionData obj1, PreventionData obj2) {
        return ((obj1 == obj2) || (obj1 != null && obj2 != null && obj1.getHash().equals(obj2.getHash()) && obj1.getPath().equals(obj2.getPath())));
    }

    public static String getHashCode(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();

        // The stream is read in 2048-byte chunks until it ends and is not closed here, so the
        // caller keeps ownership of it.
        byte[] bytes = new byte[2048];
        int numBytes;
        while ((numBytes = inputStream.read(bytes)) != -1) {
            md.update(bytes, 0, numBytes);
        }

        return byteArrayToHex(md.digest());
    }

    /**
     * byte Array Byte Array 형태를 String 형태로 변환
     */
    public static String byteArrayToHex(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0) {
            return null;
        }
        StringBuffer hexStringBuffer = new StringBuffer(byteArray.length * 2);
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xff turns a signed byte into 0..255, and prefixing '0' then keeping
            // the last two characters pads to two digits: 10 gives '0a', and -1 gives 255, then
            // '0ff', then 'ff'.
            String hexNumber = "0" + Integer.toHexString(0xff & byteArray[i]);
            hexStringBuffer.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return hexStringBuffer.toString();
    }

    public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "";

    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    public static final String[] RootFilesPath = new String[]{
            ROOTING_PATH_1,
            ROOTING_PATH_2,
            ROOTING_PATH_3,
            ROOTING_PATH_4
    };

    public static boolean isRootingCheck() {
        boolean isRooting = false;
        try {
            // If su can be launched at all, the device is treated as rooted and the process is
            // destroyed at once; an exception from exec falls through to the file checks.
            Runtime.getRuntime().exec("su").destroy();
            isRooting = true;


        } catch (Exception e) {
            isRooting = false;
        }

        if (!isRooting) {
            File[] files = createFiles(RootFilesPath);
            isRooting = checkRootingFiles(files);
        }

        return isRooting;
    }


    private static File[] createFiles(String[] sfiles) {
        File[] rootingFiles = new File[sfiles.length];

        for (int i = 0; i < sfiles.length; i++) {
            rootingFiles[i] = new File(sfiles[i]);
        }

        return rootingFiles;
    }

    private static boolean checkRootingFiles(File... files) {
        boolean isExist = false;
        for (File file : files) {
            // Only existing regular files count; a path that exists as a directory does not mark
            // the device as rooted.
            if (file != null && file.exists() && file.isFile()) {
                isExist = true;
                break;
            } else {
                isExist = false;
            }

        }

        return isExist;
    }


}
