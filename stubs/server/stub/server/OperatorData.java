/*
 * Part of the stand-in backend: the server's own data, which its operators make and the app cannot: the research
 * channels and the campaigns. The stand-in loads them at its start from channels-and-campaigns.json beside this file
 * (on the class path); the pictures it names are plain placeholders (placeholders/*.png, one solid colour each) put
 * on the image host. A campaign's "days" is how long after the start it ends (less than 0: it has ended).
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static stub.server.StubServer.str;

final class OperatorData {
    static final String FILE = "channels-and-campaigns.json";

    private OperatorData() {
    }

    static void load(ImageHost images, Channels channels, Campaigns campaigns) throws IOException {
        JsonObject data = JsonParser.parseString(new String(resource(FILE), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement key : data.getAsJsonArray("pictures")) {
            images.put(key.getAsString(), resource(key.getAsString()));
        }
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject stored = channels.addChannel(str(c, "title"), str(c, "content"), str(c, "desc"), str(c, "img"),
                    c.get("join").getAsInt());
            for (String key : new String[]{"info", "prizes"}) {
                if (c.has(key)) {
                    stored.add(key, c.get(key));
                }
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : data.getAsJsonArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject stored = campaigns.addCampaign(str(c, "name"), str(c, "img"), str(c, "desc"), str(c, "time"),
                    str(c, "judgeMethod"), now + c.get("days").getAsLong() * 86400);
            stored.add("requirement", c.get("requirement"));
            stored.add("prize", c.get("prize"));
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = OperatorData.class.getResourceAsStream(name)) {
            return StubServer.readAll(in);
        }
    }
}
