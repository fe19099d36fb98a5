/*
 * Stand-in of the prevention server that the plug-in talks to (the real one can't be had here).
 * It serves one genuine APK, given at start: each entry's MD5, entries under assets/ as bundles and the
 * others as resources, to a caller that shows a token this server issued to its session. On 127.0.0.1 only.
 *
 *   mvn -q test-compile exec:java -Dexec.args="<genuine.apk> <port>"
 */
package prevention;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionServer {
    private static final String SESSION_COOKIE = "JSESSIONID=";

    private final JSONArray bundles = new JSONArray();
    private final JSONArray resources = new JSONArray();
    /** session id -> the token issued to it */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public PreventionServer(File genuineApk, int port) throws Exception {
        try (ZipFile zip = new ZipFile(genuineApk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                JSONObject file = new JSONObject();
                file.put("name", entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
                file.put("entry", entry.getName());
                file.put("hash", md5(zip.getInputStream(entry)));
                (entry.getName().startsWith("assets/") ? bundles : resources).put(file);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getPreventToken", this::issueToken);
        server.createContext("/checkAppVerify", this::checkAppVerify);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        String token = UUID.randomUUID().toString();
        tokens.put(session, token);
        reply(exchange, request -> new JSONObject().put("token", token));
    }

    private void checkAppVerify(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        reply(exchange, request -> {
            JSONObject body = request.optJSONObject("body");
            String token = body == null ? "" : body.optString("token");
            if (token.isEmpty() || !token.equals(tokens.get(session))) {
                return null;
            }
            return new JSONObject().put("bundles", bundles).put("resources", resources);
        });
    }

    /** the caller's session from its JSESSIONID cookie; a caller without one is given a new one */
    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        int start = cookie == null ? -1 : cookie.indexOf(SESSION_COOKIE);
        if (start < 0) {
            String session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + session + "; Path=/");
            return session;
        }
        int end = cookie.indexOf(';', start);
        return cookie.substring(start + SESSION_COOKIE.length(), end < 0 ? cookie.length() : end).trim();
    }

    private interface Answer {
        /** the answer's body to a request; null for an answer with a head and no body */
        JSONObject body(JSONObject request) throws JSONException;
    }

    /** answers {"head": the request's head, "body": ...} */
    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] out;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject response = new JSONObject().put("head", request.optJSONObject("head"));
            JSONObject body = answer.body(request);
            if (body != null) {
                response.put("body", body);
            }
            out = response.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** an entry's MD5, as lower-case hex */
    public static String md5(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(stream.readAllBytes()));
        }
    }

    public static void main(String[] args) throws Exception {
        PreventionServer server = new PreventionServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("prevention server stand-in on http://127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }
}
