/*
 * Part of the stand-in backend for the app's API, image host and chat server: the entry point. One HTTP port serves
 * the API (GET /?c=&m=&v=&p=&t=, POST form field p), the Qiniu-style upload (multipart POST), the stored files
 * (GET /<key>) and WeChat's OAuth sign-in (GET /sns/...); a second port serves socket.io. Everything is kept in
 * memory. Controllers register their methods with handle(c, m, handler).
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    static final Gson GSON = new Gson();

    /** One API method: gets the request's p object, returns {code, content}. */
    public interface Handler {
        Reply handle(JsonObject p) throws Exception;
    }

    public static class Reply {
        final int code;
        final Object content;

        public Reply(int code, Object content) {
            this.code = code;
            this.content = content;
        }

        public static Reply ok(Object content) {
            return new Reply(200, content == null ? new JsonObject() : content);
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final ChatServer chat;
    private final Users users;
    private final ImageHost images;
    private final Channels channels;
    private final Posts posts;
    private final Campaigns campaigns;
    private final WeChat weChat;

    private StubServer(int apiPort, int socketPort) throws IOException {
        users = new Users();
        chat = new ChatServer(socketPort == 0 ? freePort() : socketPort, users);
        users.chat = chat;
        images = new ImageHost();
        weChat = new WeChat(images);
        channels = new Channels();
        posts = new Posts(users, images);
        campaigns = new Campaigns(users);
        posts.channels = channels;
        posts.campaigns = campaigns;
        channels.posts = posts;
        campaigns.posts = posts;
        users.register(this);
        images.register(this);
        channels.register(this);
        posts.register(this);
        campaigns.register(this);
        OperatorData.load(images, channels, campaigns);
        http = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the API/image host and the socket.io server on 127.0.0.1; 0 picks a free port. */
    public static StubServer start(int apiPort, int socketPort) throws IOException {
        return new StubServer(apiPort, socketPort);
    }

    public void handle(String controller, String method, Handler handler) {
        handlers.put(controller + "/" + method, handler);
    }

    /** Runs a registered API method in-process (one controller reading another's answer). */
    Reply call(String controller, String method, JsonObject p) throws Exception {
        return handlers.get(controller + "/" + method).handle(p);
    }

    public int getApiPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return chat.getPort();
    }

    /** Value for APIManager.IMG_DOMAIN and base URL of the upload endpoint. */
    public String getApiUrl() {
        return "http://" + HOST + ":" + getApiPort() + "/";
    }

    /** Value for APIManager.MSG_URL. */
    public String getMsgUrl() {
        return "http://" + HOST + ":" + getSocketPort();
    }

    /** The last SMS code made for this phone number (the one printed on the console), or null. */
    public String getSmsCode(String tel) {
        return users.lastCode(tel);
    }

    public Users users() {
        return users;
    }

    public ChatServer chat() {
        return chat;
    }

    public ImageHost images() {
        return images;
    }

    public Channels channels() {
        return channels;
    }

    public Posts posts() {
        return posts;
    }

    public Campaigns campaigns() {
        return campaigns;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        chat.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && type != null && type.startsWith("multipart/form-data")) {
                images.upload(ex, type);
                return;
            }
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if (post) {
                q.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (q.containsKey("c")) {
                api(ex, q);
            } else if (ex.getRequestURI().getPath().startsWith("/sns/")) {
                weChat.serve(ex, q, getApiUrl());
            } else {
                images.serve(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        String name = q.get("c") + "/" + q.get("m");
        Handler handler = handlers.get(name);
        Reply reply;
        try {
            JsonElement p = q.get("p") == null ? null : JsonParser.parseString(q.get("p"));
            reply = handler == null ? new Reply(404, "no method " + name)
                    : handler.handle(p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(600, String.valueOf(e));
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", reply.code);
        out.add("content", GSON.toJsonTree(reply.content));
        System.out.println("[api] " + name + " " + q.get("p") + " -> " + reply.code);
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> headers)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** A parameter as text: "" when missing or null. */
    static String str(JsonObject p, String key) {
        JsonElement e = p == null ? null : p.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A JSON object from key/value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** A map from key/value pairs (socket.io payloads are written by Jackson, which takes maps). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    /** Args: [apiPort [socketPort]], else -Dstub.apiPort / -Dstub.socketPort, else 9501 and 3000. */
    public static void main(String[] args) throws Exception {
        int api = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.apiPort", 9501);
        int socket = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.socketPort", 3000);
        final StubServer server = start(api, socket);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("[stub] API and image host " + server.getApiUrl() + " , socket.io " + server.getMsgUrl());
    }
}
