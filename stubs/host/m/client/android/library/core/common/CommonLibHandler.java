/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here):
 * the host's settings that the plug-in reads, set by the host (here the example start or a test).
 */
package m.client.android.library.core.common;

public class CommonLibHandler {
    private static final CommonLibHandler instance = new CommonLibHandler();

    /** base URL of the prevention server */
    public String g_preventionServer;
    public String g_strAppSystemName;
    public String g_strPhoneNumber;
    public String g_strDeviceID;
    public String g_strAppID;
    /** when set, the app version sent to the prevention server, and the plug-in answers valid */
    public String g_debugVersionForPrevention;
    /** when set, the hash sent in place of classes.dex's */
    public String g_debugHashForPrevention;

    public static CommonLibHandler getInstance() {
        return instance;
    }
}
