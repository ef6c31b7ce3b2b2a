/*
 * Part of the stand-in backend for the app's API: the Search controller's research channels (recommend, star) kept
 * in memory. Channels are added through addChannel (by tests or later features).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.str;

public class Channels {
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    /** uid -> starred channel ids. */
    private final Map<String, Set<String>> stars = new HashMap<>();

    void register(StubServer s) {
        s.handle("Search", "getRecommendChannels", this::getRecommendChannels);
        s.handle("Search", "starChannel", p -> star(str(p, "uid"), str(p, "channelId")));
        s.handle("Search", "starChannels", p -> {
            for (JsonElement id : p.has("channelIds") ? p.getAsJsonArray("channelIds") : new JsonArray()) {
                star(str(p, "uid"), id.getAsString());
            }
            return Reply.ok(null);
        });
    }

    /** A channel {id, title, content (its tag text), desc, posts[]}. */
    public synchronized JsonObject addChannel(String title, String tag, String desc) {
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(channels.size() + 1));
        c.addProperty("title", title);
        c.addProperty("content", tag);
        c.addProperty("desc", desc);
        c.add("posts", new JsonArray());
        channels.put(str(c, "id"), c);
        return c;
    }

    private Set<String> starred(String uid) {
        if (!stars.containsKey(uid)) {
            stars.put(uid, new LinkedHashSet<String>());
        }
        return stars.get(uid);
    }

    private synchronized Reply getRecommendChannels(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : channels.values()) {
            JsonObject x = c.deepCopy();
            x.addProperty("isStarred", starred(str(p, "uid")).contains(str(c, "id")) ? 1 : 0);
            out.add(x);
        }
        return Reply.ok(out);
    }

    private synchronized Reply star(String uid, String channelId) {
        if (!channels.containsKey(channelId) || uid.isEmpty()) {
            return new Reply(600, "no such channel");
        }
        starred(uid).add(channelId);
        return Reply.ok(null);
    }
}
