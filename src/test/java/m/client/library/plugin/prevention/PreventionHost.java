/*
 * Builds under Robolectric the surroundings the plug-in is given, then the plug-in itself. It
 * points the application's sourceDir at the given APK and sets Wi-Fi and mobile network info
 * alike. It then starts an AbstractActivity whose content is a fresh WebView, and creates
 * WNInterfacePrevention with both, calling onPluginCreate last. awaitResult then drives the main
 * looper so work posted back to the UI thread runs, and reads the last URL the WebView was given.
 */
package m.client.library.plugin.prevention;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import m.client.android.library.core.view.AbstractActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Does the host runtime's part under Robolectric: the app's own APK, the network, the host's screen with
 * the page's WebView, and the plug-in created with them as the host creates it.
 */
class PreventionHost {
    final AbstractActivity activity;
    final WebView webView;
    final WNInterfacePrevention plugin;

    /** apk: the app's own code, or null; connected: whether the device's network is up */
    PreventionHost(File apk, boolean connected) {
        Application application = RuntimeEnvironment.getApplication();
        if (apk != null) {
            // Set before the plug-in is created, so any read of the app's APK path through
            // ApplicationInfo sees this file; with null, Robolectric's own value stays.
            application.getApplicationInfo().sourceDir = apk.getPath();
        }
        ShadowConnectivityManager network = shadowOf(application.getSystemService(ConnectivityManager.class));
        // Both types get the same state so a check of either sees it; the arguments are subtype 0
        // and isAvailable true, even when disconnected.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        activity = Robolectric.buildActivity(AbstractActivity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        plugin = new WNInterfacePrevention(activity, webView);
        // Called after construction, in that order, so a create-time log or setup sees a plug-in
        // that already holds the activity and WebView.
        plugin.onPluginCreate(activity);
    }

    /** the javascript: URL that the page's WebView is asked to load, waited for at most timeoutMillis; null if none */
    String awaitResult(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String url = null;
        // Each pass sleeps 20 ms, then idles the main looper so posted results run; it stops at
        // the first non-null URL, and time is checked only between passes, so it may overrun
        // slightly before returning null.
        while (url == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
        }
        return url;
    }
}
