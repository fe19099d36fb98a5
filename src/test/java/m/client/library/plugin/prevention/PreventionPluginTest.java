/*
 * Checks the prevention plug-in end to end under Robolectric against a local PreventionServer that
 * hashes a generated genuine APK. Every APK is written from the same four entries, each holding
 * "genuine <entry>" or, for the one changed entry, "changed <entry>", so exactly that entry's MD5
 * differs from the server's list. CommonLibHandler is one shared instance, so setUp clears the
 * server URL and debug settings before each test and tearDown stops any server. A fraud check's
 * result is read back from the javascript:onPrevention(...) URL the WebView is asked to load.
 */
package m.client.library.plugin.prevention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import prevention.PreventionServer;

@RunWith(RobolectricTestRunner.class)
public class PreventionPluginTest {
    /**
     * One entry under assets/ becomes a bundle on the server and the other three resources, so
     * both error kinds can be provoked.
     */
    private static final String[] ENTRIES = {"AndroidManifest.xml", "classes.dex", "res/layout/main.xml", "assets/www/index.html"};
    /**
     * Rooting and indicator off keep the result down to the hash check with no dialog; the
     * callback name must match the prefix result() strips.
     */
    private static final String REQUEST = "{\"rooting\":\"N\",\"indicator\":\"N\",\"callback\":\"onPrevention\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CommonLibHandler settings = CommonLibHandler.getInstance();
    private PreventionServer server;
    private File genuineApk;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test, so a server URL or debug value left by one test would
        // change the next one's answers.
        settings.g_preventionServer = null;
        settings.g_debugVersionForPrevention = null;
        settings.g_debugHashForPrevention = null;
        // The server always hashes this genuine APK, even when a test hands the host a changed
        // one.
        genuineApk = writeApk(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void onPluginCreateLogsNameVersionAndReleaseDate() {
        // Construction alone suffices because PreventionHost already calls onPluginCreate; the log
        // is expected under tag Logger with name, version and date.
        new PreventionHost(null, true);
        assertTrue(ShadowLog.getLogsForTag("Logger").stream().anyMatch(log ->
                log.msg.contains("Plug-In Prevention") && log.msg.contains("2.1.0.1") && log.msg.contains("2015.05.10")));
    }

    @Test
    public void rootingCheckAnswersWhatThisMachineGives() throws Exception {
        String answer = new PreventionHost(null, true).plugin.wn2PluginPreventionRooting();
        // The rooting value is taken from this machine rather than fixed false, so the test holds
        // on a machine with su on its PATH too.
        assertEquals(new JSONObject().put("status", "SUCCESS").put("rooting", suOnPath()).toString(), answer);
    }

    /**
     * checkHashCodeFromApk is expected to give true when a listed entry's hash differs or the
     * entry is missing, and false when all listed hashes match; only two of four entries are
     * listed.
     */
    @Test
    public void checkHashCodeFromApkTellsWhenAnEntryDiffersOrIsMissing() throws Exception {
        PreventionHost host = new PreventionHost(genuineApk, true);
        HashMap<String, String> known = new HashMap<String, String>();
        known.put("classes.dex", md5("genuine classes.dex"));
        known.put("assets/www/index.html", md5("genuine assets/www/index.html"));
        assertFalse(PreventionUtil.checkHashCodeFromApk(host.activity, known));

        // Overwriting one key with a wrong hash is enough to turn the answer true.
        known.put("classes.dex", md5("changed classes.dex"));
        assertTrue(PreventionUtil.checkHashCodeFromApk(host.activity, known));

        // The hash is restored first so the absent lib/missing.so is the only cause left for true.
        known.put("classes.dex", md5("genuine classes.dex"));
        known.put("lib/missing.so", md5("genuine lib/missing.so"));
        assertTrue(PreventionUtil.checkHashCodeFromApk(host.activity, known));
    }

    @Test
    public void fraudCheckAnswersAtOnceWithoutNetworkServerOrCallback() throws Exception {
        // The server URL is still null from setUp here, yet the answer is Network Error, so the
        // network is expected to be checked before the server setting.
        PreventionHost offline = new PreventionHost(genuineApk, false);
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Network Error.\"}", offline.plugin.wn2PluginPreventionFraud(REQUEST));

        PreventionHost noServer = new PreventionHost(genuineApk, true);
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Manifest Settings Error.\"}", noServer.plugin.wn2PluginPreventionFraud(REQUEST));
        // A null after 300 ms shows a synchronous FAIL is not followed by a callback load.
        assertNull(noServer.awaitResult(300));

        // With network and server in place, the missing callback key is the only fault left; it
        // still fails at once.
        startServer();
        PreventionHost noCallback = new PreventionHost(genuineApk, true);
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Json Exception!!\"}",
                noCallback.plugin.wn2PluginPreventionFraud("{\"rooting\":\"N\",\"indicator\":\"N\"}"));
        assertNull(noCallback.awaitResult(300));
    }

    @Test
    public void genuineApkIsValidAndTheDeviceIsNotLogged() throws Exception {
        startServer();
        // Values set only so the last assertion can show they never reach any log.
        settings.g_strPhoneNumber = "01012345678";
        settings.g_strDeviceID = "device-42";
        JSONObject result = check(new PreventionHost(genuineApk, true), REQUEST);
        assertEquals("SUCCESS", result.getString("status"));
        assertTrue(result.getBoolean("valid"));
        assertFalse(result.getBoolean("rooting"));
        // Searches logs of every tag for the phone number, the device ID and any "token":" JSON
        // text.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("01012345678") || log.msg.contains("device-42") || log.msg.contains("\"token\":\"")));
    }

    // the app's own APK is read once in a test's app: one APK a test
    @Test
    public void changedAssetIsReportedAsBundleError() throws Exception {
        // An assets/ entry is one the server lists as a bundle, hence the bundle error naming
        // index.html.
        assertChangeReported("assets/www/index.html", "index.html", "BUNDLE PREVENTION CHECK ERROR");
    }

    @Test
    public void changedResourceIsReportedAsResourceError() throws Exception {
        assertChangeReported("res/layout/main.xml", "main.xml", "RESOURCE PREVENTION CHECK ERROR");
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // Stopping right after start leaves a URL set to a port where nothing listens; the failure
        // is still expected through the callback, not at once.
        startServer();
        server.stop();
        JSONObject result = check(new PreventionHost(genuineApk, true), REQUEST);
        assertEquals("FAIL", result.getString("status"));
        assertFalse(result.getBoolean("valid"));
    }

    @Test
    public void debugSettingsAnswerValidForAChangedApk() throws Exception {
        startServer();
        // With both debug settings, a changed index.html is expected to pass as valid, and a toast
        // to be shown.
        settings.g_debugVersionForPrevention = "1.0";
        settings.g_debugHashForPrevention = "0123456789abcdef";
        JSONObject result = check(new PreventionHost(writeApk("assets/www/index.html"), true), REQUEST);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("SUCCESS", result.getString("status"));
        assertTrue(result.getBoolean("valid"));
    }

    @Test
    public void indicatorShowsUntilTheResultAndRootingIsReported() throws Exception {
        startServer();
        PreventionHost host = new PreventionHost(genuineApk, true);
        // Rooting and indicator on: the progress dialog must show right after PROCESSING and be
        // gone once the callback URL loads.
        String request = "{\"rooting\":\"Y\",\"indicator\":\"Y\",\"callback\":\"onPrevention\",\"indicatorMsg\":\"checking\"}";
        assertEquals("{\"status\":\"PROCESSING\"}", host.plugin.wn2PluginPreventionFraud(request));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(progress.isShowing());

        JSONObject result = result(host);
        assertFalse(progress.isShowing());
        // Compared with suOnPath for the same reason as the rooting test.
        assertEquals(suOnPath(), result.getBoolean("rooting"));
    }

    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back by getPort for the URL.
        server = new PreventionServer(genuineApk, 0);
        settings.g_preventionServer = "http://127.0.0.1:" + server.getPort();
    }

    /** the page's call, answered PROCESSING at once, then the result that the WebView is asked to load */
    private static JSONObject check(PreventionHost host, String request) throws Exception {
        assertEquals("{\"status\":\"PROCESSING\"}", host.plugin.wn2PluginPreventionFraud(request));
        return result(host);
    }

    private static JSONObject result(PreventionHost host) throws Exception {
        // 20 s leaves room for the background HTTP round trips before the URL is taken as missing.
        String url = host.awaitResult(20000);
        assertNotNull(url);
        assertTrue(url, url.startsWith("javascript:onPrevention(") && url.endsWith(");"));
        // Cuts the prefix and the trailing ");", e.g.
        // javascript:onPrevention({"status":"SUCCESS"}); leaves {"status":"SUCCESS"}, so the
        // argument must be one JSON object.
        return new JSONObject(url.substring("javascript:onPrevention(".length(), url.length() - 2));
    }

    private void assertChangeReported(String changedEntry, String fileName, String error) throws Exception {
        startServer();
        JSONObject result = check(new PreventionHost(writeApk(changedEntry), true), REQUEST);
        assertEquals("ERROR", result.getString("status"));
        assertEquals(error, result.getString("error"));
        assertFalse(result.getBoolean("valid"));
        // files is a string holding a JSON array, so it is parsed again; exactly one file must be
        // reported, its name the last path segment and its source the full entry.
        JSONArray files = new JSONArray(result.getString("files"));
        assertEquals(1, files.length());
        assertEquals(fileName, files.getJSONObject(0).getString("name"));
        assertEquals(changedEntry, files.getJSONObject(0).getString("source"));
    }

    /** an APK of the genuine app's entries, the one named by changed (if any) holding other content */
    private File writeApk(String changed) throws Exception {
        // Each call gives a distinct empty file, so one test may write several APKs.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : ENTRIES) {
                zip.putNextEntry(new ZipEntry(entry));
                // E.g. classes.dex holds "genuine classes.dex" or "changed classes.dex"; a null
                // changed equals no entry, giving the genuine APK.
                zip.write(((entry.equals(changed) ? "changed " : "genuine ") + entry).getBytes(StandardCharsets.UTF_8));
            }
        }
        return apk;
    }

    private static String md5(String content) throws Exception {
        // Uses the server's own MD5 so expected hashes are formatted exactly as the server's are.
        return PreventionServer.md5(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** whether this machine lets the plug-in run su: the rooting check's answer here */
    private static boolean suOnPath() {
        // True as soon as any PATH directory holds an executable named su; false when none does.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }
}
