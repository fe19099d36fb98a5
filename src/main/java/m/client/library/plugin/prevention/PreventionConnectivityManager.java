/*
 * Reads the device's Wi-Fi, mobile and WiMAX connection state once, in the constructor, and keeps
 * it in boolean flags that the getters return. The flags are never refreshed, so a caller that
 * needs the current state must build a new instance. isConnected() reports true when any of the
 * three flags is set.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 보안 Network 확인 Manager
 */
public class PreventionConnectivityManager {
    /**
     * Shared scratch slot that checkNetwork() overwrites for each network type in turn, so after
     * construction it holds the WiMAX info.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    private boolean isWifiConn = false;
    private boolean isMobileConn = false;
    private boolean isWibroConn = false;
    private boolean isConnected = false;

    public PreventionConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        checkNetwork();
    }

    /**
     * Device에 연결된 Network 확인.
     */
    private void checkNetwork() {
        // WIFI
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo means the device has no such network type, and the flag keeps its
        // false default.
        if (networkInfo != null) {
            isWifiConn = networkInfo.isConnected();
        }

        // MOBILE
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            isMobileConn = networkInfo.isConnected();
        }

        // WiBro
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // WiMAX counts only when it is also the active network's type; otherwise isWibroConn stays
        // false even if a WiMAX interface reports connected.
        if (networkInfo != null && connectivityManager.getActiveNetworkInfo() != null) {
            int networkType = connectivityManager.getActiveNetworkInfo().getType();

            if (networkType == ConnectivityManager.TYPE_WIMAX) {
                isWibroConn = networkInfo.isConnected();
            }
        }
    }

    /**
     * Wi-Fi/MOBILE/WiBro 중에서 하나라도 연결 되어 있는지 확인 한다.
     *
     * @return boolean
     */
    public boolean isConnected() {
        if (isWifiConn || isMobileConn) {
            isConnected = true;
        } else {
            if (isWibroConn) {
                isConnected = true;
            } else {
                isConnected = false;
            }
        }

        return isConnected;
    }

    public boolean isWifiConnected() {
        return isWifiConn;
    }

    public boolean isMobileConnected() {
        return isMobileConn;
    }

    public boolean isWibroConnected() {
        return isWibroConn;
    }
}
