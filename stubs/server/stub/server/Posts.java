/*
 * Part of the stand-in backend for the app's API: the posts (photo and voice), their tags, tag ups and comments kept
 * in memory, with the Feed controller, the Post controller (all but getQiniuUploadToken, which is ImageHost's) and
 * User/getPostList, User/updateFeel, SysFunc/searchTag (with the users' tags). Posts, Channels and Campaigns share
 * one lock: this object (see sync).
 * Ids: posts "1", "2"...; post tags "t1"...; comments "c1"...; a user card in the feed is "u<uid>".
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.map;
import static stub.server.StubServer.obj;
import static stub.server.StubServer.str;

public class Posts {
    static final int PAGE = 10;

    static class Post {
        /** id, uid, desc, postType ("Image"/"Voice"), img[{f,w,h}], voice?, colorImg?, createdAt, channelId?, activityId? */
        final JsonObject data;
        final int seq;
        /** {id, uid, content, type, venue?, createdAt, up[{u, avatar}] newest first}; num is up's size. */
        final List<JsonObject> tags = new ArrayList<>();
        /** {id, uid, content, createdAt, replyId?, replyUid?}, oldest first. */
        final List<JsonObject> comments = new ArrayList<>();
        boolean removed;
        int shares;

        Post(int seq, JsonObject data) {
            this.seq = seq;
            this.data = data;
        }

        String id() {
            return str(data, "id");
        }

        String uid() {
            return str(data, "uid");
        }

        String channelId() {
            return str(data, "channelId");
        }

        String activityId() {
            return str(data, "activityId");
        }

        String img() {
            JsonArray img = data.getAsJsonArray("img");
            return img.size() > 0 ? str(img.get(0).getAsJsonObject(), "f") : "";
        }
    }

    private final Users users;
    private final ImageHost images;
    private StubServer server;
    Channels channels;
    Campaigns campaigns;
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Post> tagPosts = new HashMap<>();
    private int nextPost = 1;
    private int nextTag = 1;
    private int nextComment = 1;

    Posts(Users users, ImageHost images) {
        this.users = users;
        this.images = images;
    }

    void register(StubServer s) {
        server = s;
        s.handle("Feed", "getFeedList", sync(this::getFeedList));
        s.handle("Post", "createPost", sync(this::createPost));
        s.handle("Post", "postDetail", sync(this::postDetail));
        s.handle("Post", "removePost", sync(this::removePost));
        s.handle("Post", "addTag", sync(this::addTag));
        s.handle("Post", "upTag", sync(p -> vote(p, true)));
        s.handle("Post", "downTag", sync(p -> vote(p, false)));
        s.handle("Post", "getTagUps", sync(this::getTagUps));
        s.handle("Post", "addComment", sync(this::addComment));
        s.handle("Post", "removeComment", sync(this::removeComment));
        s.handle("Post", "getOptionalChannels", sync(p -> users.get(str(p, "uid")) == null
                ? new Reply(600, "用户不存在") : Reply.ok(channels.all(str(p, "uid")))));
        s.handle("SysFunc", "searchTag", sync(p -> {
            List<JsonObject> tags = new ArrayList<>();
            for (Post post : list(post -> true)) {
                tags.addAll(post.tags);
            }
            return users.searchTag(p, tags);
        }));
        s.handle("User", "getPostList", sync(this::getPostList));
        s.handle("User", "updateFeel", sync(this::updateFeel));
    }

    /** Runs a handler holding this object's lock, then the users' (the one lock order for posts, channels, campaigns). */
    StubServer.Handler sync(StubServer.Handler h) {
        return p -> {
            synchronized (this) {
                synchronized (users) {
                    return h.handle(p);
                }
            }
        };
    }

    interface PostAction {
        Reply run(Post post) throws Exception;
    }

    private Reply withPost(JsonObject p, PostAction action) throws Exception {
        Post post = get(str(p, "pid"));
        return post == null ? new Reply(600, "内容不存在") : action.run(post);
    }

    /** {pid, uid}: the post, or the feed's user card for "u<uid>". */
    private Reply postDetail(JsonObject p) throws Exception {
        String pid = str(p, "pid");
        Users.User u = pid.startsWith("u") ? users.get(pid.substring(1)) : null;
        return u != null ? Reply.ok(userCard(u, str(p, "uid"), "bis"))
                : withPost(p, post -> Reply.ok(out(post, str(p, "uid"))));
    }

    Post get(String pid) {
        Post post = posts.get(pid);
        return post == null || post.removed ? null : post;
    }

    /** Posts that are not removed and pass the filter, newest first. */
    List<Post> list(Predicate<Post> filter) {
        List<Post> out = new ArrayList<>();
        for (Post post : posts.values()) {
            if (!post.removed && filter.test(post)) {
                out.add(0, post);
            }
        }
        return out;
    }

    /** The part of a newest-first list after the cursor post pid (when pid is unknown: older than timestamp). */
    List<Post> after(List<Post> list, String pid, String timestamp) {
        if (pid.isEmpty()) {
            return list;
        }
        Post cursor = posts.get(pid);
        long ts = timestamp.matches("\\d+") ? Long.parseLong(timestamp) : 0;
        List<Post> out = new ArrayList<>();
        for (Post post : list) {
            if (cursor != null ? post.seq < cursor.seq : createdAt(post) < ts) {
                out.add(post);
            }
        }
        return out;
    }

    /** Up to PAGE posts after the cursor, as the app reads them. */
    JsonArray page(List<Post> list, String pid, String timestamp, String viewer) {
        JsonArray out = new JsonArray();
        for (Post post : after(list, pid, timestamp)) {
            if (out.size() == PAGE) {
                break;
            }
            out.add(out(post, viewer));
        }
        return out;
    }

    static long createdAt(Post post) {
        return post.data.get("createdAt").getAsLong();
    }

    /** Ups by others than the author, comments by others, and shares: what makes a post hot and ranks it. */
    int heat(Post post) {
        int n = post.shares;
        for (JsonObject t : post.tags) {
            for (JsonElement u : t.getAsJsonArray("up")) {
                n += post.uid().equals(str(u.getAsJsonObject(), "u")) ? 0 : 1;
            }
        }
        for (JsonObject c : post.comments) {
            n += post.uid().equals(str(c, "uid")) ? 0 : 1;
        }
        return n;
    }

    String name(String uid) {
        Users.User u = users.get(uid);
        return u == null ? "" : str(u.info, "uname");
    }

    String avatar(String uid) {
        Users.User u = users.get(uid);
        return u == null ? "" : str(u.info, "avatar");
    }

    /** A post as the feed, detail and user-page adapters read it, seen by viewer. */
    JsonObject out(Post post, String viewer) {
        JsonObject o = post.data.deepCopy();
        o.addProperty("uname", name(post.uid()));
        o.addProperty("avatar", avatar(post.uid()));
        o.addProperty("type", "follow");
        JsonArray tags = new JsonArray();
        for (JsonObject t : post.tags) {
            tags.add(tagOut(t, viewer));
        }
        o.add("tag", tags);
        JsonArray comments = new JsonArray();
        for (JsonObject c : post.comments) {
            JsonObject x = c.deepCopy();
            x.addProperty("uname", name(str(c, "uid")));
            x.addProperty("feelAvatar", avatar(str(c, "uid")));
            if (c.has("replyId")) {
                x.addProperty("replyName", name(str(c, "replyUid")));
            }
            comments.add(x);
        }
        o.add("comment", comments);
        JsonObject channel = post.channelId().isEmpty() ? null : channels.get(post.channelId());
        if (channel != null) {
            o.add("channel", obj("channelId", post.channelId(), "content", str(channel, "content"),
                    "prefix", "来自", "suffix", "频道"));
        }
        return o;
    }

    /** A post tag with num, isFavored for viewer, the creator's avatar and up[] with current avatars. */
    JsonObject tagOut(JsonObject t, String viewer) {
        JsonObject o = t.deepCopy();
        JsonArray up = new JsonArray();
        boolean favored = false;
        for (JsonElement e : ups(t)) {
            String u = str(e.getAsJsonObject(), "u");
            favored |= u.equals(viewer);
            up.add(obj("u", u, "avatar", avatar(u)));
        }
        o.remove("createdAt");
        o.add("up", up);
        o.addProperty("num", up.size());
        o.addProperty("isFavored", favored ? "true" : "false");
        o.addProperty("avatar", avatar(str(t, "uid")));
        return o;
    }

    private static JsonArray ups(JsonObject t) {
        return t.getAsJsonArray("up");
    }

    private static boolean upped(JsonObject t, String uid) {
        for (JsonElement e : ups(t)) {
            if (uid.equals(str(e.getAsJsonObject(), "u"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A user as the user lists read it: profile, tag[] (isFavored for viewer), tagNum, tagUpNum. It is Users' own
     * card, read through User/getHomePageInfo (Users keeps the profile tags' likes).
     */
    JsonObject userCard(Users.User u, String viewer) throws Exception {
        return (JsonObject) server.call("User", "getHomePageInfo", obj("id", u.id(), "selfId", viewer)).content;
    }

    /** A profile tag as the detail page's tag rows read it: with its owner's avatar and up[] (not kept here). */
    private JsonObject profileTag(JsonObject t) {
        t.addProperty("avatar", avatar(str(t, "uid")));
        if (!t.has("up")) {
            t.add("up", new JsonArray());
        }
        return t;
    }

    /** The feed's card for a user (postType "User"); its tags are the user's profile tags. */
    private JsonObject userCard(Users.User u, String viewer, String type) throws Exception {
        JsonArray tags = new JsonArray();
        for (JsonElement t : userCard(u, viewer).getAsJsonArray("tag")) {
            tags.add(profileTag(t.getAsJsonObject()));
        }
        JsonObject o = obj("id", "u" + u.id(), "uid", u.id(), "uname", str(u.info, "uname"),
                "avatar", str(u.info, "avatar"), "bgImage", str(u.info, "bgImage"), "sex", str(u.info, "sex"),
                "postType", "User", "type", type, "desc", "", "img", new JsonArray(), "createdAt", 0);
        o.add("tag", tags);
        o.add("comment", new JsonArray());
        return o;
    }

    /**
     * Newest first: posts of the asker and of the users they follow ("follow"); posts in channels they starred
     * ("hot", with the channel header); posts a followed user tagged or commented ("bis", with interactivity).
     * Authors whose feed the asker blocked (Users.blocksFeed) are left out. A page ends with its PAGE-th "follow"
     * item, the item the app pages from. The first page also carries a user card for the best of the people the
     * asker may know (Users.recommendFriends) and, on its first item, the next ones as recommendFriends.
     */
    private Reply getFeedList(JsonObject p) throws Exception {
        Users.User me = users.get(str(p, "uid"));
        if (me == null) {
            return new Reply(600, "用户不存在");
        }
        Set<String> starred = channels.starredBy(me.id());
        JsonArray out = new JsonArray();
        int follows = 0;
        for (Post post : after(list(x -> true), str(p, "pid"), str(p, "timestamp"))) {
            if (users.blocksFeed(me.id(), post.uid())) {
                continue;
            }
            JsonObject o = out(post, me.id());
            if (post.uid().equals(me.id()) || me.following.contains(post.uid())) {
                follows++;
            } else if (starred.contains(post.channelId())) {
                o.addProperty("type", "hot");
            } else {
                JsonObject by = interaction(post, me);
                if (by == null) {
                    continue;
                }
                o.addProperty("type", "bis");
                o.add("interactivity", by);
            }
            out.add(o);
            if (follows == PAGE) {
                break;
            }
        }
        if (str(p, "pid").isEmpty()) {
            JsonArray known = users.recommendFriends(me.id(), 11);
            if (known.size() > 0) {
                JsonArray rest = new JsonArray();
                for (int i = 1; i < known.size(); i++) {
                    rest.add(known.get(i));
                }
                JsonObject card = userCard(users.get(str(known.get(0).getAsJsonObject(), "id")), me.id(), "bis");
                JsonArray withCard = new JsonArray();
                for (int i = 0; i <= out.size(); i++) {
                    if (i == Math.min(1, out.size())) {
                        withCard.add(card);
                    }
                    if (i < out.size()) {
                        withCard.add(out.get(i));
                    }
                }
                out = withCard;
                if (rest.size() > 0) {
                    out.get(0).getAsJsonObject().add("recommendFriends", rest);
                }
            }
        }
        return Reply.ok(out);
    }

    /** The latest tag or comment a user followed by me put on someone else's post: {uid, uname, desc}. */
    private JsonObject interaction(Post post, Users.User me) {
        JsonObject best = null;
        String desc = "";
        for (List<JsonObject> items : Arrays.asList(post.tags, post.comments)) {
            for (JsonObject x : items) {
                String uid = str(x, "uid");
                if (me.following.contains(uid) && !uid.equals(post.uid())
                        && (best == null || x.get("createdAt").getAsLong() >= best.get("createdAt").getAsLong())) {
                    best = x;
                    desc = items == post.tags ? "为这张照片添加了标签「" + str(x, "content") + "」" : "评论了这张照片";
                }
            }
        }
        return best == null ? null : obj("uid", str(best, "uid"), "uname", name(str(best, "uid")), "desc", desc);
    }

    /**
     * {uid, img[{f,w,h}], desc, tags[{content, type, venue?}], activityId?, channelId?} and for voice postType "Voice",
     * colorImg, voice{bgImage, length, url, ...}. The photo (or the voice file) must have been uploaded.
     */
    private Reply createPost(JsonObject p) {
        Users.User u = users.get(str(p, "uid"));
        JsonElement img = p.get("img");
        boolean voice = "Voice".equals(str(p, "postType"));
        if (u == null || img == null || !img.isJsonArray() || img.getAsJsonArray().size() == 0
                || !img.getAsJsonArray().get(0).isJsonObject() || voice && !p.has("voice")) {
            return new Reply(600, "参数错误");
        }
        JsonObject first = img.getAsJsonArray().get(0).getAsJsonObject();
        String file = voice ? str(p.getAsJsonObject("voice"), "url") : str(first, "f");
        if (file.isEmpty() || images.get(file) == null) {
            return new Reply(600, "文件未上传");
        }
        String aid = str(p, "activityId");
        String cid = str(p, "channelId");
        JsonObject campaign = aid.isEmpty() ? null : campaigns.get(aid);
        if (!aid.isEmpty() && (campaign == null || !campaigns.isOpen(campaign))) {
            return new Reply(600, "活动不存在或已结束");
        }
        if (!cid.isEmpty() && channels.get(cid) == null) {
            return new Reply(600, "频道不存在");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject data = obj("id", String.valueOf(nextPost), "uid", u.id(), "desc", str(p, "desc").trim(),
                "postType", voice ? "Voice" : "Image", "createdAt", now);
        JsonArray imgs = new JsonArray();
        for (JsonElement e : img.getAsJsonArray()) {
            JsonObject i = e.getAsJsonObject();
            imgs.add(obj("f", str(i, "f"), "w", number(i, "w"), "h", number(i, "h")));
        }
        data.add("img", imgs);
        if (voice) {
            JsonObject v = p.getAsJsonObject("voice").deepCopy();
            if (str(v, "name").isEmpty()) {
                v.addProperty("name", str(data, "desc"));
            }
            data.add("voice", v);
            data.addProperty("colorImg", str(p, "colorImg"));
        }
        if (!cid.isEmpty()) {
            data.addProperty("channelId", cid);
        }
        if (!aid.isEmpty()) {
            data.addProperty("activityId", aid);
        }
        Post post = new Post(nextPost++, data);
        posts.put(post.id(), post);
        if (campaign != null) {
            newTag(post, u.id(), str(campaign, "name"), "activity", null, now);
        }
        JsonElement tags = p.get("tags");
        for (JsonElement e : tags != null && tags.isJsonArray() ? tags.getAsJsonArray() : new JsonArray()) {
            if (e.isJsonObject() && tag(post, str(e.getAsJsonObject(), "content").trim()) == null
                    && !str(e.getAsJsonObject(), "content").trim().isEmpty()) {
                JsonObject t = e.getAsJsonObject();
                String type = str(t, "type");
                newTag(post, u.id(), str(t, "content").trim(), type.isEmpty() ? "normal" : type,
                        t.get("venue"), now);
            }
        }
        return Reply.ok(out(post, u.id()));
    }

    private static int number(JsonObject o, String key) {
        String s = str(o, key);
        return s.matches("\\d+(\\.\\d+)?") ? (int) Double.parseDouble(s) : 0;
    }

    /** A tag on a post, upped by its creator. */
    private JsonObject newTag(Post post, String uid, String content, String type, JsonElement venue, long now) {
        JsonObject t = obj("id", "t" + nextTag++, "uid", uid, "content", content, "type", type, "createdAt", now);
        if (venue != null && !venue.isJsonNull()) {
            t.add("venue", venue);
        }
        JsonArray up = new JsonArray();
        up.add(obj("u", uid, "avatar", avatar(uid)));
        t.add("up", up);
        post.tags.add(t);
        tagPosts.put(str(t, "id"), post);
        return t;
    }

    private static JsonObject tag(Post post, String content) {
        for (JsonObject t : post.tags) {
            if (str(t, "content").equals(content)) {
                return t;
            }
        }
        return null;
    }

    private Reply removePost(JsonObject p) throws Exception {
        return withPost(p, post -> {
            if (!post.uid().equals(str(p, "uid"))) {
                return new Reply(600, "只能删除自己的内容");
            }
            post.removed = true;
            return Reply.ok(null);
        });
    }

    /** Notifies the post's owner of what `from` did (NotiMsgMod fields), unless it was the owner. */
    void notifyOwner(Post post, String to, String from, int type, Object... more) {
        if (to.equals(from) || users.chat == null) {
            return;
        }
        Map<String, Object> n = map("type", type, "from", from, "fromName", name(from), "fromAvatar", avatar(from),
                "postId", post.id(), "postImg", post.img());
        n.putAll(map(more));
        users.chat.notify(to, n);
    }

    private Reply addTag(JsonObject p) throws Exception {
        return withPost(p, post -> {
            String content = str(p, "content").trim();
            if (users.get(str(p, "uid")) == null || content.isEmpty()) {
                return new Reply(600, "参数错误");
            }
            if (tag(post, content) != null) {
                return new Reply(601, "标签已存在");
            }
            JsonObject t = newTag(post, str(p, "uid"), content, "normal", null, System.currentTimeMillis() / 1000);
            notifyOwner(post, post.uid(), str(p, "uid"), 1, "content", "为你的照片添加了标签", "tag", content,
                    "tagNum", 1);
            return Reply.ok(tagOut(t, str(p, "uid")));
        });
    }

    /** A post tag by id, or null. */
    private JsonObject findTag(String tid) {
        Post post = tagPosts.get(tid);
        for (JsonObject t : post == null || post.removed ? new ArrayList<JsonObject>() : post.tags) {
            if (str(t, "id").equals(tid)) {
                return t;
            }
        }
        return null;
    }

    /**
     * upTag / downTag {tid, uid}: content is the tag with num and up[]. A post tag nobody ups any more is dropped.
     * A tag on a user (a user card's) is liked through Users.upUserTag.
     */
    private Reply vote(JsonObject p, boolean up) {
        String uid = str(p, "uid");
        String tid = str(p, "tid");
        JsonObject t = findTag(tid);
        JsonObject profile = t != null || users.get(uid) == null ? null : users.upUserTag(tid, uid, up);
        if (profile != null) {
            return Reply.ok(profileTag(profile));
        }
        if (t == null || users.get(uid) == null) {
            return new Reply(600, "标签不存在");
        }
        JsonArray ups = ups(t);
        Post post = tagPosts.get(tid);
        if (up && !upped(t, uid)) {
            JsonArray now = new JsonArray();
            now.add(obj("u", uid, "avatar", avatar(uid)));
            now.addAll(ups);
            t.add("up", now);
            notifyOwner(post, post.uid(), uid, 1, "content", "赞了你照片上的标签", "tag", str(t, "content"),
                    "tagNum", now.size());
        } else if (!up) {
            for (int i = ups.size() - 1; i >= 0; i--) {
                if (uid.equals(str(ups.get(i).getAsJsonObject(), "u"))) {
                    ups.remove(i);
                }
            }
            if (ups.size() == 0) {
                post.tags.remove(t);
                tagPosts.remove(tid);
            }
        }
        return Reply.ok(tagOut(t, uid));
    }

    /** Users who upped a post tag, newest first, PAGE*2 after lastUid. */
    private Reply getTagUps(JsonObject p) throws Exception {
        JsonObject t = findTag(str(p, "tid"));
        if (t == null) {
            return new Reply(600, "标签不存在");
        }
        JsonArray out = new JsonArray();
        boolean started = str(p, "lastUid").isEmpty();
        for (JsonElement e : ups(t)) {
            String u = str(e.getAsJsonObject(), "u");
            if (started && users.get(u) != null && out.size() < PAGE * 2) {
                out.add(userCard(users.get(u), str(p, "uid")));
            }
            started |= u.equals(str(p, "lastUid"));
        }
        return Reply.ok(out);
    }

    private Reply addComment(JsonObject p) throws Exception {
        return withPost(p, post -> {
            String uid = str(p, "uid");
            String content = str(p, "content").trim();
            if (users.get(uid) == null || content.isEmpty()) {
                return new Reply(600, "参数错误");
            }
            JsonObject c = obj("id", "c" + nextComment++, "uid", uid, "content", content,
                    "createdAt", System.currentTimeMillis() / 1000);
            String replyId = str(p, "replyId");
            String replyUid = null;
            for (JsonObject x : post.comments) {
                if (str(x, "id").equals(replyId)) {
                    replyUid = str(x, "uid");
                    c.addProperty("replyId", replyId);
                    c.addProperty("replyUid", replyUid);
                }
            }
            if (!replyId.isEmpty() && replyUid == null) {
                return new Reply(600, "评论不存在");
            }
            post.comments.add(c);
            notifyOwner(post, post.uid(), uid, 4, "content", content);
            if (replyUid != null && !replyUid.equals(post.uid())) {
                notifyOwner(post, replyUid, uid, 4, "content", content);
            }
            return Reply.ok(out(post, uid));
        });
    }

    /** By the comment's author or the post's owner; content is the post. */
    private Reply removeComment(JsonObject p) {
        for (Post post : posts.values()) {
            for (JsonObject c : post.comments) {
                if (!post.removed && str(c, "id").equals(str(p, "cid"))) {
                    if (!str(c, "uid").equals(str(p, "uid")) && !post.uid().equals(str(p, "uid"))) {
                        return new Reply(600, "只能删除自己的评论");
                    }
                    post.comments.remove(c);
                    return Reply.ok(out(post, str(p, "uid")));
                }
            }
        }
        return new Reply(600, "评论不存在");
    }

    /** {id, selfId, timestamp, lastPid}: the user's posts, newest first. */
    private Reply getPostList(JsonObject p) {
        Users.User u = users.get(str(p, "id"));
        if (u == null) {
            return new Reply(600, "用户不存在");
        }
        return Reply.ok(page(list(x -> x.uid().equals(u.id())), str(p, "lastPid"), str(p, "timestamp"),
                str(p, "selfId")));
    }

    /** {id, fid, feelUrl (an uploaded key), feelName}: sets that feel of the user; content is the user. */
    private Reply updateFeel(JsonObject p) {
        Users.User u = users.get(str(p, "id"));
        String url = str(p, "feelUrl");
        if (u == null || images.get(url) == null) {
            return new Reply(600, "参数错误");
        }
        for (JsonElement e : u.info.getAsJsonArray("feel")) {
            JsonObject feel = e.getAsJsonObject();
            if (str(feel, "id").equals(str(p, "fid"))) {
                feel.addProperty("f", url);
                if (!str(p, "feelName").isEmpty()) {
                    feel.addProperty("n", str(p, "feelName"));
                }
                return Reply.ok(u.info);
            }
        }
        return new Reply(600, "参数错误");
    }
}
