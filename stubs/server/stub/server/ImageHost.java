/*
 * Part of the stand-in backend: the image host, in the manner of Qiniu. Post/getQiniuUploadToken hands out a key and a
 * signed upload token; a multipart POST (fields token, key, file, optional crc32) stores the bytes under the key and
 * answers {"key","hash"} with an X-Reqid header as Qiniu does; GET /<key> serves them (any ?imageView2/... is ignored).
 * It also holds the server's own voice post art, plain placeholders from stubs/server/voiceImages (voiceImages/<name>).
 */
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.str;

/**
 * An in-memory map from key to bytes, shared by the preloaded art, put() and uploads. The HMAC
 * secret is drawn at random when the instance is made, so a token signed by one run of the server
 * fails at 468 after a restart, unlike Qiniu, whose tokens are signed with a lasting account
 * secret key and stay valid until their deadline.
 */
public class ImageHost {
    static final String BUCKET = "telvora";
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private final byte[] secret = new byte[20];
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts holding the server's own art for voice posts (PostManager names it): stubs/server/voiceImages. */
    ImageHost() throws IOException {
        new SecureRandom().nextBytes(secret);
        for (File art : new File("stubs/server/voiceImages").listFiles()) {
            files.put("voiceImages/" + art.getName(), Files.readAllBytes(art.toPath()));
        }
    }

    void register(StubServer s) {
        s.handle("Post", "getQiniuUploadToken", this::getQiniuUploadToken);
    }

    private Reply getQiniuUploadToken(JsonObject p) throws Exception {
        String type = str(p, "type");
        if (!type.matches("avatars|images|feels|voices")) {
            return new Reply(600, "bad type");
        }
        String key = type + "/" + UUID.randomUUID().toString().replace("-", "");
        return Reply.ok(StubServer.obj("key", key, "token", uploadToken(key, 3600)));
    }

    /** A Qiniu-form token "ak:sign:policy" for one key, valid for ttl seconds. */
    public String uploadToken(String key, long ttl) throws Exception {
        JsonObject policy = StubServer.obj("scope", BUCKET + ":" + key, "deadline", System.currentTimeMillis() / 1000 + ttl);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return "stub:" + sign(encoded) + ":" + encoded;
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public byte[] get(String key) {
        return files.get(key);
    }

    /** Stores the server's own picture under the key (OperatorData, WeChat's avatars). */
    void put(String key, byte[] data) {
        files.put(key, data);
    }

    void serve(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring(1));
        if (data == null || !"GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        StubServer.send(ex, 200, type == null ? "application/octet-stream" : type, data, null);
    }

    void upload(HttpExchange ex, String contentType) throws Exception {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        Map<String, byte[]> form = b.find() ? parts(StubServer.readAll(ex.getRequestBody()), b.group(1))
                : new HashMap<String, byte[]>();
        byte[] file = form.get("file");
        String token = text(form.get("token"));
        JsonObject reply = new JsonObject();
        int status = 200;
        String[] t = token.split(":");
        if (file == null || token.isEmpty()) {
            status = 400;
            reply.addProperty("error", file == null ? "file is empty" : "token not specified");
        } else if (t.length != 3 || !t[1].equals(sign(t[2]))) {
            status = 401;
            reply.addProperty("error", "bad token");
        } else {
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String scope = str(policy, "scope");
            String key = form.containsKey("key") ? text(form.get("key")) : etag(file);
            CRC32 crc = new CRC32();
            crc.update(file);
            if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
                status = 401;
                reply.addProperty("error", "token out of date");
            } else if (!scope.equals(BUCKET) && !scope.equals(BUCKET + ":" + key)) {
                status = 403;
                reply.addProperty("error", "key doesn't match with scope");
            } else if (form.containsKey("crc32") && !text(form.get("crc32")).equals(String.valueOf(crc.getValue()))) {
                status = 406;
                reply.addProperty("error", "crc32 not match");
            } else {
                files.put(key, file);
                reply.addProperty("key", key);
                reply.addProperty("hash", etag(file));
            }
        }
        System.out.println("[upload] " + status + " " + reply);
        StubServer.send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("X-Reqid", UUID.randomUUID().toString().replace("-", "")));
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Qiniu's etag of an upload of one 4 MB block at most: urlsafe base64 of 0x16 + sha1(data). */
    static String etag(byte[] data) throws Exception {
        byte[] out = new byte[21];
        out[0] = 0x16;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, out, 1, 20);
        return Base64.getUrlEncoder().encodeToString(out);
    }

    /** multipart/form-data parts by field name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> out = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher m = NAME.matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (m.find()) {
                out.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            pos = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
