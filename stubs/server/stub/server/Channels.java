/*
 * Part of the stand-in backend for the app's API: the Search controller's research channels (list, detail, star,
 * posts, hot album) kept in memory. The app cannot create channels: the stand-in loads its own at its start
 * (OperatorData). A channel's posts are the posts made into it (Posts); "hot" ones are those others have upped,
 * commented or shared.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.obj;
import static stub.server.StubServer.str;

public class Channels {
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    /** uid -> starred channel ids. */
    private final Map<String, Set<String>> stars = new HashMap<>();
    private long lastCreated;
    Posts posts;

    void register(StubServer s) {
        s.handle("Search", "getRecommendChannels", posts.sync(this::getRecommendChannels));
        s.handle("Search", "starChannel", p -> star(str(p, "uid"), str(p, "channelId"), true));
        s.handle("Search", "unStarChannel", p -> star(str(p, "uid"), str(p, "channelId"), false));
        s.handle("Search", "starChannels", p -> {
            for (JsonElement id : p.has("channelIds") ? p.getAsJsonArray("channelIds") : new JsonArray()) {
                star(str(p, "uid"), id.getAsString(), true);
            }
            return Reply.ok(null);
        });
        s.handle("Search", "getList", posts.sync(this::getList));
        s.handle("Search", "getRecommendList", posts.sync(this::getRecommendList));
        s.handle("Search", "getChannelInfo", posts.sync(this::getChannelInfo));
        s.handle("Search", "getChannelPost", posts.sync(p -> channelPosts(p, false)));
        s.handle("Search", "getChannelHotList", posts.sync(p -> channelPosts(p, true)));
    }

    /** A photo channel with no picture; see the other addChannel. */
    public JsonObject addChannel(String title, String tag, String desc) {
        return addChannel(title, tag, desc, "", 3);
    }

    /**
     * A channel {id, title, content (its tag text), desc, img (an image-host key), join{status: 2 voice, 3 photo},
     * createdAt}. The returned object is the stored one: the caller may add "info" {title, details[{title, content}]}
     * and "prizes" {title, details[{img, title, count, desc, imgs[]}]}, which getChannelInfo passes on.
     */
    public synchronized JsonObject addChannel(String title, String tag, String desc, String img, int joinStatus) {
        lastCreated = Math.max(System.currentTimeMillis() / 1000, lastCreated + 1);
        JsonObject c = obj("id", String.valueOf(channels.size() + 1), "title", title, "content", tag, "desc", desc,
                "img", img, "join", obj("status", joinStatus), "createdAt", lastCreated);
        channels.put(str(c, "id"), c);
        return c;
    }

    synchronized JsonObject get(String id) {
        return channels.get(id);
    }

    synchronized Set<String> starredBy(String uid) {
        return new LinkedHashSet<>(starred(uid));
    }

    private Set<String> starred(String uid) {
        if (!stars.containsKey(uid)) {
            stars.put(uid, new LinkedHashSet<String>());
        }
        return stars.get(uid);
    }

    /** Every channel as the lists read it, with isStarred for uid. */
    synchronized JsonArray all(String uid) {
        JsonArray out = new JsonArray();
        for (JsonObject c : channels.values()) {
            out.add(out(c, uid));
        }
        return out;
    }

    private JsonObject out(JsonObject c, String uid) {
        JsonObject x = c.deepCopy();
        x.addProperty("isStarred", starred(uid).contains(str(c, "id")) ? 1 : 0);
        return x;
    }

    private List<Posts.Post> postsOf(JsonObject c, boolean hot) {
        return posts.list(x -> str(c, "id").equals(x.channelId()) && (!hot || posts.heat(x) > 0));
    }

    private JsonObject withPosts(JsonObject c, String uid) {
        JsonObject x = out(c, uid);
        x.add("posts", posts.page(postsOf(c, false), "", "", uid));
        return x;
    }

    private synchronized Reply getRecommendChannels(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : channels.values()) {
            out.add(withPosts(c, str(p, "uid")));
        }
        return Reply.ok(out);
    }

    /** The new toolbar.star of the channel detail. */
    private static JsonObject starState(boolean starred) {
        return obj("status", starred ? 1 : 0, "text", starred ? "已关注" : "关注", "img", "",
                "msg", starred ? "" : "关注后,你将在首页看到精选作品");
    }

    private synchronized Reply star(String uid, String channelId, boolean on) {
        if (!channels.containsKey(channelId) || uid.isEmpty()) {
            return new Reply(600, "no such channel");
        }
        if (on) {
            starred(uid).add(channelId);
        } else {
            starred(uid).remove(channelId);
        }
        return Reply.ok(starState(on));
    }

    /** {uid}: content.recommend = up to 3 channels that have posts, most posts first, each with its newest posts. */
    private synchronized Reply getList(JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : channels.values()) {
            if (!postsOf(c, false).isEmpty()) {
                list.add(c);
            }
        }
        list.sort((a, b) -> postsOf(b, false).size() - postsOf(a, false).size());
        JsonArray out = new JsonArray();
        for (JsonObject c : list.subList(0, Math.min(3, list.size()))) {
            out.add(withPosts(c, str(p, "uid")));
        }
        return Reply.ok(obj("recommend", out));
    }

    /** {uid, createdAt ("" or the last one's)}: channels newest first, a page after the cursor. */
    private synchronized Reply getRecommendList(JsonObject p) {
        String at = str(p, "createdAt");
        long cursor = at.matches("\\d+") ? Long.parseLong(at) : 0;
        List<JsonObject> list = new ArrayList<>(channels.values());
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0 && out.size() < Posts.PAGE; i--) {
            if (cursor == 0 || list.get(i).get("createdAt").getAsLong() < cursor) {
                out.add(out(list.get(i), str(p, "uid")));
            }
        }
        return Reply.ok(out);
    }

    /** {channelId, uid}: the channel with hotPosts{countDesc, posts} and toolbar{star, join}. */
    private synchronized Reply getChannelInfo(JsonObject p) {
        JsonObject c = channels.get(str(p, "channelId"));
        if (c == null) {
            return new Reply(600, "no such channel");
        }
        String uid = str(p, "uid");
        JsonObject x = out(c, uid);
        x.add("hotPosts", obj("countDesc", "共" + postsOf(c, false).size() + "件作品",
                "posts", posts.page(postsOf(c, true), "", "", uid)));
        int join = c.getAsJsonObject("join").get("status").getAsInt();
        x.add("toolbar", obj("star", starState(starred(uid).contains(str(c, "id"))),
                "join", obj("status", join, "text", join == 2 ? "发布声音" : "发布照片", "img", "", "msg", "")));
        return Reply.ok(x);
    }

    /** {channelId, uid, pid, timestamp}: the channel's posts (or hot ones), newest first, a page after pid. */
    private synchronized Reply channelPosts(JsonObject p, boolean hot) {
        JsonObject c = channels.get(str(p, "channelId"));
        if (c == null) {
            return new Reply(600, "no such channel");
        }
        return Reply.ok(posts.page(postsOf(c, hot), str(p, "pid"), str(p, "timestamp"), str(p, "uid")));
    }
}
