/*
 * Runs the prevention plug-in by hand under Robolectric. It first copies into the shared
 * CommonLibHandler every system property whose name matches one of its public fields. It then
 * builds a PreventionHost with a connected network around the optional APK and prints the
 * synchronous rooting answer. Next it prints the fraud-check answer for the request JSON. Only
 * when that answer is PROCESSING does it wait for the result the plug-in later hands to the
 * WebView.
 */
package m.client.library.plugin.prevention;

import java.io.File;
import java.lang.reflect.Field;

import m.client.android.library.core.common.CommonLibHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example start: does the host's part, under Robolectric, and calls what a page calls.
 * Host settings come from -D properties named as CommonLibHandler's fields (g_preventionServer, ...),
 * the app's own APK from -Dapk, the page's request from -Drequest. Not part of the plain test run:
 *
 *   mvn -q test -Dtest=HostExample -Dapk=app.apk -Dg_preventionServer=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, the plug-in's logs included, to standard output so a hand
        // run shows it.
        ShadowLog.stream = System.out;
        CommonLibHandler settings = CommonLibHandler.getInstance();
        // getFields lists public fields only, and each matching property is assigned as a String;
        // properties named after no field are ignored, and fields with no property keep their
        // value.
        for (Field field : CommonLibHandler.class.getFields()) {
            if (System.getProperty(field.getName()) != null) {
                field.set(settings, System.getProperty(field.getName()));
            }
        }
        String apk = System.getProperty("apk");
        PreventionHost host = new PreventionHost(apk == null ? null : new File(apk), true);

        System.out.println("wn2PluginPreventionRooting() -> " + host.plugin.wn2PluginPreventionRooting());

        String request = System.getProperty("request", "{\"rooting\":\"Y\",\"indicator\":\"Y\",\"callback\":\"onPrevention\"}");
        String answer = host.plugin.wn2PluginPreventionFraud(request);
        System.out.println("wn2PluginPreventionFraud(" + request + ") -> " + answer);
        // A FAIL answer is final and the tests expect no later load after one, so waiting is only
        // worth it for PROCESSING.
        if (answer.contains("PROCESSING")) {
            System.out.println("WebView loads: " + host.awaitResult(30000));
        }
    }
}
