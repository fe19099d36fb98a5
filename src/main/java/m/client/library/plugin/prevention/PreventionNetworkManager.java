/*
 * Talks to the prevention server with JSON sent by HTTP POST: requestTokenToServer fetches a
 * token, and requestHashCodeToServer sends that token with a hash key and parses the server's
 * expected file hashes. Both build their payload the same way: setRequestHeader makes a header, a
 * body is added, setRequestData wraps them as {head, body}, and post sends the result. post sends
 * a JSESSIONID stored through CommonLibUtil as a cookie, and readContents stores one from the
 * first response that sets it, so later calls share one server session. Both request methods
 * return null on any failure.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionNetworkManager {
    private static final String TAG = PreventionNetworkManager.class.getSimpleName();

    /** the timeout until a connection is established. */
    private static final int CONNECTION_TIMEOUT = 180000;
    /** the timeout for waiting for data */
    private static final int READ_TIMEOUT = 180000;

    private static final String TOKEN_URL = "/getPreventToken";
    private static final String CHECK_URL = "/checkAppVerify";

    CommonLibHandler commHandle = CommonLibHandler.getInstance();

    public String post(String endpoint, String params) throws IOException {
        URL url = null;
        String receiveData = "";
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A malformed endpoint becomes an unchecked exception, so callers that catch only
            // IOException will not see it; the two request methods here catch Exception and return
            // null.
            throw new IllegalArgumentException("[PreventionNetworkManager] INVALID URL:: " + endpoint);
        }
        Log.i(TAG, "[PreventionNetworkManager] Posting to " + url);
        byte[] bytes = params.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The body length is known up front, so the request is streamed with a fixed
            // Content-Length instead of being buffered or chunked.
            conn.setFixedLengthStreamingMode(bytes.length);

            conn.setRequestMethod("POST");
            String jsessionId = CommonLibUtil.getVariable("JSESSIONID", true);

            // The cookie header is sent only when a session id was saved earlier, normally by
            // readContents on a prior response.
            if (!TextUtils.isEmpty(jsessionId)) {
                conn.addRequestProperty("Cookie", "JSESSIONID=" + jsessionId);
            }
            conn.addRequestProperty("Accept", "application/json");
            conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            int status = conn.getResponseCode();
            // Any status other than 200 becomes an IOException and the body is not read; the
            // finally block still closes the connection.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("[PreventionNetworkManager] Post failed with error code " + status);
            } else {
                receiveData = readContents(conn);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return receiveData;
    }

    private String readContents(HttpURLConnection connection) {
        StringBuffer sb = new StringBuffer();

        try {
            // check Session
            if (TextUtils.isEmpty(CommonLibUtil.getVariable("JSESSIONID", true))) {
                String cookie = connection.getHeaderField("Set-Cookie");

                if (cookie != null) {
                    int end = cookie.indexOf(";");
                    if (end >= 0) {
                        cookie = cookie.substring(0, end);
                    }
                    String cookieValue = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
                    CommonLibUtil.setVariable("JSESSIONID", cookieValue, true);
                }
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String inputLine;

            // Lines are appended without separators, which does not change the meaning of JSON
            // because newlines between its tokens are insignificant.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "[PreventionNetworkManager] " + e.toString());
        }

        return sb.toString();
    }

    public String requestTokenToServer(Context context) {
        String token = null;
        String serverUrl = CommonLibHandler.getInstance().g_preventionServer + TOKEN_URL;
        try {
            JSONObject header = setRequestHeader(context);
            // The token request carries only the common header; its body is an empty object.
            JSONObject body = new JSONObject();

            String params = setRequestData(header, body);

            String returnStr = post(serverUrl, params);

            if (!TextUtils.isEmpty(returnStr)) {
                JSONObject jsonRes = new JSONObject(returnStr);
                // The result is discarded, but getJSONObject throws when 'head' is absent, so a
                // response without it ends as null.
                jsonRes.getJSONObject("head");
                JSONObject rBody = jsonRes.getJSONObject("body");
                token = rBody.get("token").toString();
            } else {
                throw new Exception("response is null!");
            }
        } catch (Exception e) {
            Log.d(TAG, "requestToken error: " + e.getLocalizedMessage());
            return null;
        }

        return token;
    }

    /**
     * Returns a map with the keys 'resources' and 'bundles', each mapping a file entry path to its
     * server-side hash record, or null on any network or parse failure. Records with the same
     * 'entry' value overwrite each other, so the last one in the array wins.
     */
    public HashMap<String, HashMap<String, PreventionData>> requestHashCodeToServer(Context context, String hashKey, String token) {
        String serverUrl = CommonLibHandler.getInstance().g_preventionServer + CHECK_URL;

        HashMap<String, HashMap<String, PreventionData>> resultMap = new HashMap<String, HashMap<String, PreventionData>>();
        try {
            JSONObject header = setRequestHeader(context);
            JSONObject body = setRequestBody(context, hashKey, token);

            String params = setRequestData(header, body);

            String returnStr = post(serverUrl, params);

            if (!TextUtils.isEmpty(returnStr)) {
                JSONObject jsonRes = new JSONObject(returnStr);
                jsonRes.getJSONObject("head");
                JSONObject rBody = jsonRes.getJSONObject("body");
                
                HashMap<String, PreventionData> resourceMap = new HashMap<String, PreventionData>();
                JSONArray resources = rBody.getJSONArray("resources");
                for (int i = 0; i < resources.length(); i++) {
                    String name = resources.getJSONObject(i).getString("name");
                    String entry = resources.getJSONObject(i).getString("entry");
                    String hash = resources.getJSONObject(i).getString("hash");
                    resourceMap.put(entry, new PreventionData(hash, name, entry));
                }
                resultMap.put("resources", resourceMap);
                
                HashMap<String, PreventionData> bundleMap = new HashMap<String, PreventionData>();
                JSONArray bundles = rBody.getJSONArray("bundles");
                for (int i = 0; i < bundles.length(); i++) {
                    String name = bundles.getJSONObject(i).getString("name");
                    String entry = bundles.getJSONObject(i).getString("entry");
                    String hash = bundles.getJSONObject(i).getString("hash");
                    bundleMap.put(entry, new PreventionData(hash, name, entry));
                }
                resultMap.put("bundles", bundleMap);
            } else {
                throw new Exception("response is null!");
            }
        } catch (Exception e) {
            Log.d(TAG, "requestHashCodeToServer error: " + e.getLocalizedMessage());
            return null;
        }

        return resultMap;
    }

    public JSONObject setRequestHeader(Context context) {
        JSONObject headJson = new JSONObject();

        try {
            headJson.put("screen_id", "0");
            headJson.put("system_name", commHandle.g_strAppSystemName);
            headJson.put("phone_no", commHandle.g_strPhoneNumber);
            headJson.put("device_id", commHandle.g_strDeviceID);
            headJson.put("appid", commHandle.g_strAppID);

            // A non-empty g_debugVersionForPrevention is sent instead of the installed package's
            // versionName; setRequestBody's appVer always uses the real versionName.
            if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) {
                headJson.put("app_version", commHandle.g_debugVersionForPrevention);
            } else {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                headJson.put("app_version", info.versionName);
            }

            PLog.i(TAG, "Request Header " + headJson.names());
        } catch (JSONException je) {
            PLog.printTrace(je);
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return headJson;
    }

    public JSONObject setRequestBody(Context context, String hashKey, String token) {
        JSONObject bodyJson = new JSONObject();

        try {
            bodyJson.put("appID", commHandle.g_strAppID);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bodyJson.put("appVer", info.versionName);
            bodyJson.put("osType", "A");

            bodyJson.put("hash_key", hashKey);
            bodyJson.put("token", token);

            PLog.i(TAG, "// Request body " + bodyJson.names());
        } catch (JSONException je) {
            PLog.printTrace(je);
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return bodyJson;
    }

    /**
     * Wraps header and body into the single {head, body} envelope that both server calls post; the
     * returned string is what post sends as the request body.
     */
    public String setRequestData(JSONObject requestHeader, JSONObject requestBody) {
        // All packet
        JSONObject allPacketJSON = null;
        try {
            allPacketJSON = new JSONObject();
            allPacketJSON.put("head", requestHeader);
            allPacketJSON.put("body", requestBody);

            PLog.i(TAG, "// Request Data " + allPacketJSON.names());
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        return allPacketJSON.toString();
    }
}
