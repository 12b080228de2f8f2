// Stand-in for the ad SDK's config server at https://sdk.adsdk.example (not reachable here).
// Serves init, reqAd and static files on loopback from a JSON data file.
package example.adsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServer {
    private record Token(String pkg, long expiresAt) {}

    private final File dataFile;
    private final long tokenLifetimeMillis;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public ConfigServer(File dataFile, long tokenLifetimeMillis) {
        this.dataFile = dataFile;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
    }

    public ConfigServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(method) && "/sdk/v1/ad/init".equals(path)) {
                sendJson(ex, init(readBody(ex)));
            } else if ("POST".equals(method) && "/sdk/v2/ad/reqAd".equals(path)) {
                sendJson(ex, reqAd(readBody(ex)));
            } else if ("GET".equals(method) && path.startsWith("/static/")) {
                serveStatic(ex, path.substring("/static/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject init(String body) throws IOException, JSONException {
        JSONObject req = parse(body);
        if (req == null || req.optString("package", "").isEmpty()) return answer(400, "bad request", null);
        String pkg = req.optString("package");
        JSONObject app = loadApps().optJSONObject(pkg);
        if (app == null) return answer(404, "unknown app", null);
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(pkg, System.currentTimeMillis() + tokenLifetimeMillis));
        JSONObject appInfo = app.optJSONObject("app_info");
        JSONObject data = new JSONObject();
        data.put("token", token);
        if (appInfo != null) data.put("app_info", appInfo);
        return answer(200, "success", data);
    }

    private JSONObject reqAd(String body) throws IOException, JSONException {
        JSONObject req = parse(body);
        if (req == null || req.optString("ad_space", "").isEmpty()) return answer(400, "bad request", null);
        String tokenId = req.optString("token");
        Token token = tokens.get(tokenId);
        if (token == null || System.currentTimeMillis() > token.expiresAt()) {
            if (token != null) tokens.remove(tokenId);
            return answer(401, "token expired", null);
        }
        JSONObject app = loadApps().optJSONObject(token.pkg());
        if (app == null) return answer(404, "unknown app", null);
        String space = req.optString("ad_space");
        JSONObject spaces = app.optJSONObject("ad_spaces");
        JSONObject entry = spaces == null ? null : spaces.optJSONObject(space);
        JSONObject data = new JSONObject();
        if (entry != null) data.put(space, entry);
        return answer(200, "success", data);
    }

    private void serveStatic(HttpExchange ex, String name) throws IOException {
        File dir = new File(dataFile.getAbsoluteFile().getParentFile(), "static");
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    // Read the data file afresh on every request
    private JSONObject loadApps() throws IOException {
        try {
            JSONObject root = new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
            JSONObject apps = root.optJSONObject("apps");
            return apps != null ? apps : new JSONObject();
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject answer(int code, String msg, JSONObject data) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("code", code);
        out.put("msg", msg);
        if (data != null) out.put("data", data);
        return out;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
