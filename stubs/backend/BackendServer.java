/* Stand-in for the app's backend, which can't be had here: a small working server on NanoHTTPD
 * and Gson. It takes requests in the form http/Constants and http/NetApi make (GET:
 * <action>/appId/../ts/../sign/../params/<form-encoded JSON>/token/<token>; POST: <action> with the
 * form fields appId, ts, sign, params, token, and a file when one is attached), checks the
 * signature, and answers in the envelope http/HttpClient reads: {"code":1,"message":..,"data":..},
 * or another code with a message. Its seed data ships beside it (seed.json); all else comes from
 * what users do while it runs and lives in memory. It also serves the media the app asks for:
 * pictures, HLS playlists and their segments, the course pages and the upgrade package. As the
 * JVM's HTTP proxy (http.proxyHost, set by the host), it stands in for Qiniu's upload servers too:
 * a request for another host is the SDK's form upload (token, key, file), answered as Qiniu does. */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {
    static final String APP_ID = "YOUR_APP_ID", ACCESS_KEY = "YOUR_ACCESS_KEY";
    private static final String API_PREFIX = "/app/";

    public final Api api;
    private final String base;
    private volatile long lastRequestAt;
    private final java.util.concurrent.atomic.AtomicInteger activeRequests = new java.util.concurrent.atomic.AtomicInteger();

    public BackendServer(int port) throws IOException {
        super("127.0.0.1", port);
        base = "http://127.0.0.1:" + port;
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        api = new Api(seed, base);
    }

    /**
     * Starts on a free loopback port.
     */
    public static BackendServer startOnFreePort() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackendServer server = new BackendServer(port);
        server.start(SOCKET_READ_TIMEOUT, true);
        return server;
    }

    /**
     * The URL the app takes as its backend (http/Constants' setting).
     */
    public String apiUrl() {
        return base + API_PREFIX;
    }

    public String baseUrl() {
        return base;
    }

    /**
     * Whether no request is being served and none came in the last given milliseconds.
     */
    public boolean quietFor(long millis) {
        return activeRequests.get() == 0 && realTime() - lastRequestAt >= millis;
    }

    /**
     * Every answer closes its connection: clients that reuse an idle one the server has dropped
     * would fail and retry.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response response = answer(session);
        response.closeConnection(true);
        return response;
    }

    private Response answer(IHTTPSession session) {
        activeRequests.incrementAndGet();
        lastRequestAt = realTime();
        try {
            String uri = session.getUri();
            if (!base.endsWith("//" + session.getHeaders().get("host"))) {
                return qiniuUpload(session);
            }
            if (uri.startsWith(API_PREFIX)) {
                return json(apiCall(session, uri.substring(API_PREFIX.length())));
            }
            Api.Media media = api.media(uri);
            if (media == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            return newFixedLengthResponse(Response.Status.OK, media.type, new ByteArrayInputStream(media.bytes),
                    media.bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        } finally {
            lastRequestAt = realTime();
            activeRequests.decrementAndGet();
        }
    }

    private Response qiniuUpload(IHTTPSession session) throws Exception {
        Map<String, String> bodyFiles = new HashMap<>();
        session.parseBody(bodyFiles);
        Map<String, java.util.List<String>> form = session.getParameters();
        String token = form.containsKey("token") ? form.get("token").get(0) : null;
        String key = form.containsKey("key") ? form.get("key").get(0) : null;
        byte[] file = bodyFiles.containsKey("file") ? Files.readAllBytes(Paths.get(bodyFiles.get("file"))) : null;
        Response response;
        try {
            JsonObject answer = api.upload(token, key, file);
            System.out.println("[qiniu] upload " + key + " " + file.length + " bytes");
            response = newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Api.ApiError e) {
            System.out.println("[qiniu] refused: " + e.getMessage());
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            response = newFixedLengthResponse(e.code == 401 ? Response.Status.UNAUTHORIZED : Response.Status.BAD_REQUEST,
                    "application/json", error.toString());
        }
        // The SDK takes an answer without a request id for one from a hijacking network.
        response.addHeader("X-Reqid", Long.toHexString(realTime()));
        return response;
    }

    private JsonObject apiCall(IHTTPSession session, String path) throws Exception {
        String action, ts, sign, params, token;
        Map<String, byte[]> files = new HashMap<>();
        if (Method.POST == session.getMethod()) {
            Map<String, String> bodyFiles = new HashMap<>();
            session.parseBody(bodyFiles);
            Map<String, String> form = new HashMap<>();
            for (Map.Entry<String, java.util.List<String>> e : session.getParameters().entrySet()) {
                form.put(e.getKey(), e.getValue().get(0));
            }
            for (Map.Entry<String, String> file : bodyFiles.entrySet()) {
                if ("postData".equals(file.getKey())) continue;
                byte[] bytes = Files.readAllBytes(Paths.get(file.getValue()));
                if (form.get(file.getKey()) == null) {
                    // A multipart text field sent with its own content type comes as a file too.
                    form.put(file.getKey(), new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
                } else {
                    files.put(file.getKey(), bytes);
                }
            }
            action = path;
            ts = form.get("ts");
            sign = form.get("sign");
            params = form.get("params");
            token = form.get("token");
        } else {
            // NanoHTTPD has decoded the path once, the params JSON with it ("+" to a space, "%2F" to
            // "/"), so the JSON lies between the first "/params/" and the last "/token/".
            int paramsAt = path.indexOf("/params/"), tokenAt = path.lastIndexOf("/token/");
            String[] head = path.substring(0, Math.max(paramsAt, 0)).split("/", -1);
            if (paramsAt < 0 || tokenAt < paramsAt || head.length != 7 || !"appId".equals(head[1])) {
                return Api.envelope(0, "bad request", null);
            }
            action = head[0];
            ts = head[4];
            sign = head[6];
            params = path.substring(paramsAt + "/params/".length(), tokenAt);
            token = path.substring(tokenAt + "/token/".length());
        }
        if (params == null || !md5(APP_ID + ACCESS_KEY + ts + md5(params)).equals(sign)) {
            return Api.envelope(0, "签名错误", null);
        }
        System.out.println("[backend] " + action + " " + params);
        return api.handle(session.getMethod().name(), action, new JsonParser().parse(params).getAsJsonObject(), token, files);
    }

    private Response json(JsonElement body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }

    /**
     * The wall clock. Under Robolectric, System.currentTimeMillis gives the app's simulated clock;
     * the server keeps real time.
     */
    public static long realTime() {
        return java.time.Clock.systemUTC().millis();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
