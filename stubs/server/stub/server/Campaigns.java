/*
 * Part of the stand-in backend for the app's API: the Activity controller, campaigns ("activities") kept in memory.
 * The app cannot create campaigns: the stand-in loads its own at its start (OperatorData). A campaign's posts are the
 * posts made with its activityId (Posts); its participants are their authors; posts rank by what others did with
 * them (Posts.heat).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.obj;
import static stub.server.StubServer.str;

public class Campaigns {
    private final Users users;
    Posts posts;
    private final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    /** campaign id -> uid -> when it was starred (s), in starring order. */
    private final Map<String, Map<String, Long>> stars = new HashMap<>();

    Campaigns(Users users) {
        this.users = users;
    }

    void register(StubServer s) {
        s.handle("Activity", "getActivityList", posts.sync(this::getActivityList));
        s.handle("Activity", "getActivityDetail", posts.sync(this::getActivityDetail));
        s.handle("Activity", "star", posts.sync(p -> star(p, true)));
        s.handle("Activity", "unStar", posts.sync(p -> star(p, false)));
        s.handle("Activity", "getPostList", posts.sync(this::getPostList));
        s.handle("Activity", "getFollowPosts", posts.sync(this::getFollowPosts));
        s.handle("Activity", "getParticipants", posts.sync(p -> users(p, false)));
        s.handle("Activity", "getStarUsers", posts.sync(p -> users(p, true)));
        s.handle("Activity", "getRank", posts.sync(this::getRank));
        s.handle("Activity", "sharePost", posts.sync(this::sharePost));
    }

    /**
     * A campaign {id, name, img (an image-host key), desc, time and judgeMethod (texts shown as they are),
     * endTime (epoch s; posting is open until then), requirement[], prize[]}. The returned object is the stored
     * one: the caller may add requirement entries {name} and prize entries {title, desc, count, img}.
     */
    public synchronized JsonObject addCampaign(String name, String img, String desc, String time, String judgeMethod,
                                               long endTime) {
        JsonObject c = obj("id", String.valueOf(campaigns.size() + 1), "name", name, "img", img, "desc", desc,
                "time", time, "judgeMethod", judgeMethod, "endTime", endTime, "requirement", new JsonArray(),
                "prize", new JsonArray());
        campaigns.put(str(c, "id"), c);
        stars.put(str(c, "id"), new LinkedHashMap<String, Long>());
        return c;
    }

    synchronized JsonObject get(String id) {
        return campaigns.get(id);
    }

    boolean isOpen(JsonObject c) {
        return System.currentTimeMillis() / 1000 < c.get("endTime").getAsLong();
    }

    private String rTime(JsonObject c) {
        long left = c.get("endTime").getAsLong() - System.currentTimeMillis() / 1000;
        return left <= 0 ? "已结束" : "还剩" + ((left + 86399) / 86400) + "天";
    }

    private List<Posts.Post> postsOf(JsonObject c) {
        return posts.list(x -> str(c, "id").equals(x.activityId()));
    }

    /** The campaign's posts, most heat first (newest first among equals). */
    private List<Posts.Post> ranking(JsonObject c) {
        List<Posts.Post> list = postsOf(c);
        list.sort((a, b) -> posts.heat(b) - posts.heat(a));
        return list;
    }

    /** A post as the campaign's followed/rank rows read it: {pid, uid, uname, rank, createdAt, img{f,w,h}, feelAvatar}. */
    private JsonObject row(Posts.Post post, List<Posts.Post> ranking) {
        return obj("pid", post.id(), "uid", post.uid(), "uname", posts.name(post.uid()),
                "rank", "第" + (ranking.indexOf(post) + 1) + "名", "createdAt", Posts.createdAt(post),
                "img", post.data.getAsJsonArray("img").get(0), "feelAvatar", posts.avatar(post.uid()));
    }

    /** Authors of the campaign's posts -> when they first posted, latest joiner first. */
    private Map<String, Long> participants(JsonObject c) {
        List<Posts.Post> list = postsOf(c);
        Map<String, Long> first = new LinkedHashMap<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!first.containsKey(list.get(i).uid())) {
                first.put(list.get(i).uid(), Posts.createdAt(list.get(i)));
            }
        }
        return reversed(first);
    }

    private static Map<String, Long> reversed(Map<String, Long> m) {
        List<String> keys = new ArrayList<>(m.keySet());
        Map<String, Long> out = new LinkedHashMap<>();
        for (int i = keys.size() - 1; i >= 0; i--) {
            out.put(keys.get(i), m.get(keys.get(i)));
        }
        return out;
    }

    /** {title, count, users[{id, avatar}]} with the first 8 users. */
    private JsonObject avatars(String title, Map<String, Long> who) {
        JsonArray list = new JsonArray();
        for (String uid : who.keySet()) {
            if (list.size() < 8) {
                list.add(obj("id", uid, "avatar", posts.avatar(uid)));
            }
        }
        return obj("title", title, "count", who.size(), "users", list);
    }

    private static JsonObject starState(boolean starred) {
        return obj("status", starred ? 1 : 0, "text", starred ? "已关注" : "关注活动", "img", "", "msg", "");
    }

    interface CampaignAction {
        Reply run(JsonObject c, Users.User u) throws Exception;
    }

    private synchronized Reply with(JsonObject p, CampaignAction action) throws Exception {
        JsonObject c = campaigns.get(str(p, "activityId"));
        Users.User u = users.get(str(p, "uid"));
        return c == null || u == null ? new Reply(600, "活动不存在") : action.run(c, u);
    }

    /** {id (the user), v}: [{id, name, img, picNum, rTime}], newest first. */
    private synchronized Reply getActivityList(JsonObject p) {
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(campaigns.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject c = list.get(i);
            out.add(obj("id", str(c, "id"), "name", str(c, "name"), "img", str(c, "img"),
                    "picNum", String.valueOf(postsOf(c).size()), "rTime", rTime(c)));
        }
        return Reply.ok(out);
    }

    private Reply getActivityDetail(JsonObject p) throws Exception {
        return with(p, (c, u) -> {
            Map<String, Long> joined = participants(c);
            JsonArray requirement = new JsonArray();
            for (JsonElement r : c.getAsJsonArray("requirement")) {
                JsonObject x = r.getAsJsonObject().deepCopy();
                x.addProperty("check", joined.containsKey(u.id()));
                requirement.add(x);
            }
            List<Posts.Post> ranking = ranking(c);
            JsonArray followed = new JsonArray();
            int count = 0;
            for (Posts.Post post : postsOf(c)) {
                if (u.following.contains(post.uid())) {
                    count++;
                    if (followed.size() < 3) {
                        followed.add(row(post, ranking));
                    }
                }
            }
            boolean open = isOpen(c);
            JsonObject d = obj("id", str(c, "id"), "name", str(c, "name"), "img", str(c, "img"),
                    "picNum", String.valueOf(ranking.size()), "rTime", rTime(c),
                    "info", obj("desc", str(c, "desc"), "time", str(c, "time"), "judgeMethod", str(c, "judgeMethod"),
                            "requirement", requirement),
                    "prize", c.getAsJsonArray("prize"),
                    "followPosts", obj("count", count, "posts", followed),
                    "participants", avatars("参与活动的人", joined),
                    "stars", avatars("关注活动的人", reversed(stars.get(str(c, "id")))),
                    "toolbar", obj("left", obj("status", open ? 1 : 0, "text", open ? "参加活动" : "活动已结束",
                            "msg", open ? "" : "活动已结束", "img", ""),
                            "right", starState(stars.get(str(c, "id")).containsKey(u.id()))));
            return Reply.ok(d);
        });
    }

    /** {activityId, uid}: content is the new toolbar.right {status, msg, img, text}. */
    private Reply star(JsonObject p, boolean on) throws Exception {
        return with(p, (c, u) -> {
            Map<String, Long> who = stars.get(str(c, "id"));
            if (on && !who.containsKey(u.id())) {
                who.put(u.id(), System.currentTimeMillis() / 1000);
            } else if (!on) {
                who.remove(u.id());
            }
            return Reply.ok(starState(on));
        });
    }

    /** {activityId, uid, pid?, timestamp}: the campaign's posts, newest first. */
    private Reply getPostList(JsonObject p) throws Exception {
        return with(p, (c, u) -> Reply.ok(posts.page(postsOf(c), str(p, "pid"), str(p, "timestamp"), u.id())));
    }

    /** {activityId, uid, pid?, createdAt}: rows of the posts in it by users the asker follows, newest first. */
    private Reply getFollowPosts(JsonObject p) throws Exception {
        return with(p, (c, u) -> {
            List<Posts.Post> ranking = ranking(c);
            JsonArray out = new JsonArray();
            for (Posts.Post post : posts.after(postsOf(c), str(p, "pid"), str(p, "createdAt"))) {
                if (u.following.contains(post.uid()) && out.size() < Posts.PAGE) {
                    out.add(row(post, ranking));
                }
            }
            return Reply.ok(out);
        });
    }

    /** {activityId, uid, lastUid}: participants or stars as user cards with joinTime, latest first, after lastUid. */
    private Reply users(JsonObject p, boolean starred) throws Exception {
        return with(p, (c, u) -> {
            Map<String, Long> who = starred ? reversed(stars.get(str(c, "id"))) : participants(c);
            JsonArray out = new JsonArray();
            boolean started = str(p, "lastUid").isEmpty();
            for (Map.Entry<String, Long> e : who.entrySet()) {
                Users.User x = users.get(e.getKey());
                if (started && x != null && out.size() < Posts.PAGE * 2) {
                    JsonObject card = posts.userCard(x, u.id());
                    card.addProperty("joinTime", String.valueOf(e.getValue()));
                    out.add(card);
                }
                started |= e.getKey().equals(str(p, "lastUid"));
            }
            return Reply.ok(out);
        });
    }

    /** {activityId, uid}: {myPost[], topPost[] (the first 20)} as rows. */
    private Reply getRank(JsonObject p) throws Exception {
        return with(p, (c, u) -> {
            List<Posts.Post> ranking = ranking(c);
            JsonArray mine = new JsonArray();
            JsonArray top = new JsonArray();
            for (Posts.Post post : ranking) {
                if (post.uid().equals(u.id())) {
                    mine.add(row(post, ranking));
                }
                if (top.size() < 20) {
                    top.add(row(post, ranking));
                }
            }
            return Reply.ok(obj("myPost", mine, "topPost", top));
        });
    }

    /** {pid, uid}: a share counts for the post's rank and tells its owner (notification type 8). */
    private synchronized Reply sharePost(JsonObject p) {
        Posts.Post post = posts.get(str(p, "pid"));
        String uid = str(p, "uid");
        if (post == null || users.get(uid) == null) {
            return new Reply(600, "内容不存在");
        }
        post.shares++;
        posts.notifyOwner(post, post.uid(), uid, 8, "content", "为你的作品拉票");
        return Reply.ok(null);
    }
}
