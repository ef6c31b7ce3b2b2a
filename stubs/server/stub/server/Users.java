/*
 * Part of the stand-in backend for the app's API: the User and SysFunc controllers, with the users, their relations,
 * remarks and profile tags kept in memory. No SMS is sent: getValidCode prints the code on the console.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.map;
import static stub.server.StubServer.obj;
import static stub.server.StubServer.str;

public class Users {
    private static final String[] FEELS = {"开心", "惊讶", "亲亲", "好吃", "抓狂", "生气", "难过", "机智", "疑惑", "崇拜",
            "无聊", "淡定"};
    private static final String[][] UNIVS = {
            {"1", "北京大学", "中国语言文学系", "数学科学学院", "物理学院", "经济学院"},
            {"2", "清华大学", "计算机科学与技术系", "建筑学院", "电子工程系", "经济管理学院"},
            {"3", "复旦大学", "新闻学院", "管理学院", "化学系", "历史学系"}};

    public static class User {
        /** What the app reads as UserMod: id, uname, sex, avatar, tel, regId, bgImage, education, feel. */
        public final JsonObject info = new JsonObject();
        public String openId;
        public String deviceId;
        public final Set<String> following = new LinkedHashSet<>();
        /** Users this one has blacklisted. */
        public final Set<String> black = new LinkedHashSet<>();
        /** Relation rules set by this user on others (Relation/star, blockFeed, blockChat). */
        public final Set<String> star = new LinkedHashSet<>();
        public final Set<String> blockFeed = new LinkedHashSet<>();
        public final Set<String> blockChat = new LinkedHashSet<>();
        /** Recommended users this one closed (never shown again) or swiped past (shown last). */
        public final Set<String> disliked = new LinkedHashSet<>();
        public final Set<String> notInterested = new LinkedHashSet<>();
        /** The phone book this user uploaded: number -> name. */
        public final Map<String, String> contacts = new LinkedHashMap<>();
        public final Map<String, String> remarks = new LinkedHashMap<>();
        public final List<JsonObject> tags = new ArrayList<>();

        public String id() {
            return str(info, "id");
        }
    }

    ChatServer chat;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Random random = new SecureRandom();
    private int nextId = 10000;
    private int nextTagId = 1;
    /** Profile tag id -> ids of the users who like it. */
    private final Map<String, Set<String>> tagUps = new HashMap<>();
    private static final int PAGE = 20;
    /** The app's own account, shown as "official" in getRelatedUser. */
    public final User official;

    Users() {
        official = newUser();
        official.info.addProperty("uname", "Young");
        official.info.addProperty("sex", "1");
    }

    void register(StubServer s) {
        s.handle("User", "getValidCode", this::getValidCode);
        s.handle("User", "loginWithPhone", this::loginWithPhone);
        s.handle("User", "register", this::register);
        s.handle("User", "loginWithWX", this::loginWithWX);
        s.handle("User", "bind", this::bind);
        s.handle("User", "getUserInfo", p -> withUser(p, "id", u -> Reply.ok(u.info)));
        s.handle("User", "getContactsArray", p -> withUser(p, "id", this::contacts));
        s.handle("User", "follow", this::follow);
        s.handle("User", "unFollow", this::unFollow);
        s.handle("User", "updateUserInfo", p -> withUser(p, "id", u -> updateUserInfo(u, p)));
        s.handle("User", "addSelfTag", p -> withUser(p, "uid", u -> addSelfTag(u, p)));
        s.handle("User", "logout", p -> withUser(p, "id", u -> {
            u.deviceId = null;
            return Reply.ok(null);
        }));
        s.handle("User", "getRelatedUser", p -> withUser(p, "id", this::related));
        s.handle("User", "getRemark", p -> withUser(p, "id", this::remarks));
        s.handle("User", "updateRemark", p -> withUser(p, "id", u -> updateRemark(u, p)));
        s.handle("SysFunc", "search", this::search);
        s.handle("SysFunc", "report", p -> withUser(p, "uid", u -> {
            reports.add(p);
            System.out.println("[report] " + p);
            return Reply.ok(null);
        }));
        s.handle("SysFunc", "getUnivs", this::getUnivs);
        s.handle("SysFunc", "getDep", this::getDep);
        s.handle("User", "getHomePageInfo", p -> withUser(p, "id", u -> Reply.ok(card(u, users.get(str(p, "selfId"))))));
        s.handle("User", "getContactsCount", p -> withUser(p, "id", this::contactsCount));
        s.handle("User", "getCommonFriends", p -> withUser(p, "id", u -> commonFriends(u, users.get(str(p, "otherId")))));
        s.handle("User", "getFollows", p -> withUser(p, "id", u -> page(following(u), p, "selfId")));
        s.handle("User", "getFans", p -> withUser(p, "id", u -> page(fans(u), p, "selfId")));
        s.handle("User", "getFriends", p -> withUser(p, "id", u -> page(friends(u), p, "selfId")));
        s.handle("User", "getRecommendFriends", p -> withUser(p, "uid", u -> page(recommend(u, false), p, "uid")));
        s.handle("User", "getBisFriend", p -> withUser(p, "id", u -> Reply.ok(cards(recommend(u, true), u))));
        s.handle("User", "dislike", p -> withUser(p, "uid", u -> dismiss(u.disliked, p)));
        s.handle("User", "noInterested", p -> withUser(p, "uid", u -> dismiss(u.notInterested, p)));
        s.handle("User", "uploadContactList", p -> withUser(p, "id", u -> uploadContacts(u, p)));
        s.handle("User", "getInviteContacts", p -> withUser(p, "id", this::inviteContacts));
        s.handle("User", "getSpecialRelation", p -> withUser(p, "selfId", u -> withUser(p, "id",
                o -> Reply.ok(Relations.status(u, o)))));
        new Relations(this).register(s);
    }

    interface UserAction {
        Reply run(User u) throws Exception;
    }

    synchronized Reply withUser(JsonObject p, String key, UserAction action) throws Exception {
        User u = users.get(str(p, key));
        return u == null ? new Reply(600, "用户不存在") : action.run(u);
    }

    public synchronized User get(String id) {
        return users.get(id);
    }

    public synchronized String lastCode(String tel) {
        return lastCodes.get(tel);
    }

    /** True when `to` does not take chat messages from `from` (to has blacklisted or chat-blocked from). */
    public synchronized boolean refusesChat(String to, String from) {
        User u = users.get(to);
        return u != null && (u.black.contains(from) || u.blockChat.contains(from));
    }

    /**
     * True when the author's posts are kept out of the viewer's feed: the viewer blocked the author's feed or
     * blacklisted the author, or the author blacklisted the viewer.
     */
    public synchronized boolean blocksFeed(String viewer, String author) {
        User v = users.get(viewer);
        User a = users.get(author);
        return v != null && a != null && (v.blockFeed.contains(author) || v.black.contains(author)
                || a.black.contains(viewer));
    }

    /**
     * Up to max "people you may know" for a feed card, as the feed row reads them: {id, uname, avatar, len},
     * len being the number of common friends.
     */
    public synchronized JsonArray recommendFriends(String uid, int max) {
        JsonArray out = new JsonArray();
        User me = users.get(uid);
        if (me != null) {
            for (User o : recommend(me, false)) {
                if (out.size() < max && !me.notInterested.contains(o.id())) {
                    out.add(obj("id", o.id(), "uname", str(o.info, "uname"), "avatar", str(o.info, "avatar"),
                            "len", common(me, o).size()));
                }
            }
        }
        return out;
    }

    /**
     * Likes (up) or unlikes a profile tag for uid, as Post/upTag and Post/downTag do for a tag on a user card.
     * Returns the tag as uid sees it ({id, uid, content, type, num, isFavored}), or null when tid is no profile tag.
     */
    public synchronized JsonObject upUserTag(String tid, String uid, boolean up) {
        for (User u : users.values()) {
            for (JsonObject t : u.tags) {
                if (str(t, "id").equals(tid)) {
                    Set<String> ups = tagUps.get(tid);
                    if (up ? ups.add(uid) : ups.remove(uid)) {
                        t.addProperty("num", ups.size());
                    }
                    return tagFor(t, uid);
                }
            }
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        String id = String.valueOf(nextId++);
        for (String k : new String[]{"id", "uname", "sex", "avatar", "tel", "regId", "bgImage"}) {
            u.info.addProperty(k, k.equals("id") ? id : "");
        }
        u.info.add("education", new JsonArray());
        JsonArray feel = new JsonArray();
        for (int i = 0; i < FEELS.length; i++) {
            feel.add(obj("id", id + "_" + i, "f", "", "n", FEELS[i]));
        }
        u.info.add("feel", feel);
        users.put(id, u);
        return u;
    }

    private User byTel(String tel) {
        for (User u : users.values()) {
            if (!tel.isEmpty() && tel.equals(str(u.info, "tel"))) {
                return u;
            }
        }
        return null;
    }

    /** A code is good once: it is dropped when used. */
    private boolean checkCode(String tel, String code) {
        if (code.isEmpty() || !code.equals(codes.get(tel))) {
            return false;
        }
        codes.remove(tel);
        return true;
    }

    private void copy(JsonObject p, User u, String... keys) {
        for (String k : keys) {
            if (p.has(k) && !p.get(k).isJsonNull()) {
                u.info.addProperty(k, str(p, k));
            }
        }
    }

    private synchronized Reply getValidCode(JsonObject p) {
        String tel = str(p, "tel");
        if (!tel.matches("1\\d{10}")) {
            return new Reply(302, "短信发送失败");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(tel, code);
        lastCodes.put(tel, code);
        System.out.println("[SMS] code for " + tel + ": " + code);
        return Reply.ok(null);
    }

    private synchronized Reply loginWithPhone(JsonObject p) {
        String tel = str(p, "tel");
        if (!checkCode(tel, str(p, "validCode"))) {
            return new Reply(303, "验证码错误");
        }
        User u = byTel(tel);
        return u == null ? new Reply(305, "用户不存在") : Reply.ok(u.info);
    }

    private synchronized Reply register(JsonObject p) {
        String tel = str(p, "tel");
        if (byTel(tel) != null) {
            return new Reply(304, "用户已存在");
        }
        if (!checkCode(tel, str(p, "validCode"))) {
            return new Reply(303, "验证码错误");
        }
        User u = newUser();
        copy(p, u, "tel", "uname", "sex", "avatar");
        return Reply.ok(u.info);
    }

    /** 200 with the user for a known, phone-bound WeChat account; otherwise 201 with {id} of the account to bind. */
    private synchronized Reply loginWithWX(JsonObject p) {
        String openId = str(p, "openId");
        if (openId.isEmpty()) {
            return new Reply(600, "no openId");
        }
        User u = null;
        for (User x : users.values()) {
            if (openId.equals(x.openId)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser();
            u.openId = openId;
        }
        copy(p, u, "regId");
        u.deviceId = str(p, "deviceId");
        return str(u.info, "tel").isEmpty() && str(u.info, "uname").isEmpty() ? new Reply(201, obj("id", u.id()))
                : Reply.ok(u.info);
    }

    private synchronized Reply bind(JsonObject p) {
        User u = users.get(str(p, "id"));
        String tel = str(p, "tel");
        User other = byTel(tel);
        if (u == null) {
            return new Reply(600, "用户不存在");
        }
        if (other != null && other != u) {
            return new Reply(304, "手机号已被使用");
        }
        if (!checkCode(tel, str(p, "validCode"))) {
            return new Reply(303, "验证码错误");
        }
        u.info.addProperty("tel", tel);
        return Reply.ok(u.info);
    }

    /** 1 u follows o, 2 o follows u, 3 both, 0 none. */
    private int relation(User u, User o) {
        return (u.following.contains(o.id()) ? 1 : 0) + (o.following.contains(u.id()) ? 2 : 0);
    }

    private Reply contacts(User me) {
        JsonArray out = new JsonArray();
        for (User o : users.values()) {
            int type = relation(me, o);
            if (o != me && type > 0) {
                out.add(obj("id", o.id(), "uname", str(o.info, "uname"), "avatar", str(o.info, "avatar"), "type", type));
            }
        }
        return Reply.ok(out);
    }

    private synchronized Reply follow(JsonObject p) {
        User me = users.get(str(p, "id"));
        User o = users.get(str(p, "otherId"));
        return me == null || o == null ? new Reply(600, "用户不存在") : follow(me, o);
    }

    /** 408 when o has blacklisted me, 409 when I have blacklisted o; a new follow notifies o. */
    Reply follow(User me, User o) {
        if (me == o) {
            return new Reply(600, "不能关注自己");
        }
        if (o.black.contains(me.id())) {
            return new Reply(408, "对方设置了权限");
        }
        if (me.black.contains(o.id())) {
            return new Reply(409, "请先将对方解除黑名单");
        }
        if (me.following.add(o.id()) && chat != null) {
            chat.notify(o.id(), map("type", 2, "from", me.id(), "fromName", str(me.info, "uname"),
                    "fromAvatar", str(me.info, "avatar"), "content", "关注了你"));
        }
        return Reply.ok(null);
    }

    private synchronized Reply unFollow(JsonObject p) {
        User me = users.get(str(p, "id"));
        User o = users.get(str(p, "otherId"));
        if (me == null || o == null) {
            return new Reply(600, "用户不存在");
        }
        unFollow(me, o);
        return Reply.ok(null);
    }

    /** Ends me's follow (and special follow) of o; o's contacts change, so o gets a silent type 3. */
    void unFollow(User me, User o) {
        me.star.remove(o.id());
        if (me.following.remove(o.id()) && chat != null) {
            chat.notify(o.id(), map("type", 3, "from", me.id(), "content", ""));
        }
    }

    /** Full (POST) or partial (GET) update: only the given fields change. education may come as a JSON string. */
    private Reply updateUserInfo(User u, JsonObject p) {
        copy(p, u, "uname", "sex", "avatar", "bgImage", "regId");
        if (p.has("deviceId")) {
            u.deviceId = str(p, "deviceId");
        }
        JsonElement edu = p.get("education");
        if (edu != null && edu.isJsonPrimitive()) {
            edu = JsonParser.parseString(edu.getAsString());
        }
        if (edu != null && edu.isJsonArray()) {
            u.info.add("education", edu);
        }
        return Reply.ok(u.info);
    }

    private Reply addSelfTag(User u, JsonObject p) {
        if (!p.has("tags") || !p.get("tags").isJsonArray()) {
            return new Reply(600, "参数错误");
        }
        for (JsonElement e : p.getAsJsonArray("tags")) {
            String content = e.isJsonObject() ? str(e.getAsJsonObject(), "content").trim() : "";
            boolean known = content.isEmpty();
            for (JsonObject t : u.tags) {
                known |= str(t, "content").equals(content);
            }
            if (!known) {
                // A tag the owner picks counts as liked by the owner.
                String type = str(e.getAsJsonObject(), "type");
                String id = "ut" + nextTagId++;
                Set<String> ups = new LinkedHashSet<>();
                ups.add(u.id());
                tagUps.put(id, ups);
                u.tags.add(obj("id", id, "uid", u.id(), "content", content,
                        "type", type.isEmpty() ? "normal" : type, "num", 1, "isFavored", "false"));
            }
        }
        return Reply.ok(tagArray(u, u));
    }

    /** A profile tag with isFavored ("true"/"false") for the viewer. */
    private JsonObject tagFor(JsonObject t, String viewer) {
        JsonObject c = t.deepCopy();
        Set<String> ups = tagUps.get(str(t, "id"));
        c.addProperty("isFavored", String.valueOf(ups != null && ups.contains(viewer)));
        return c;
    }

    private JsonArray tagArray(User u, User viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject t : u.tags) {
            a.add(tagFor(t, viewer == null ? "" : viewer.id()));
        }
        return a;
    }

    /**
     * A user card as getRelatedUser and the user lists give it: the profile plus tag[], tagNum, tagUpNum and type
     * (relation of the viewer to u, 0 without a viewer).
     */
    private JsonObject card(User u, User viewer) {
        JsonObject c = u.info.deepCopy();
        int ups = 0;
        for (JsonObject t : u.tags) {
            ups += t.get("num").getAsInt();
        }
        c.add("tag", tagArray(u, viewer));
        c.addProperty("tagNum", u.tags.size());
        c.addProperty("tagUpNum", ups);
        c.addProperty("type", viewer == null ? 0 : relation(viewer, u));
        return c;
    }

    private JsonArray cards(List<User> list, User viewer) {
        JsonArray out = new JsonArray();
        for (User o : list) {
            out.add(card(o, viewer));
        }
        return out;
    }

    /** One page of PAGE cards after the user lastUid (from the start when lastUid is empty), seen by p[viewerKey]. */
    private Reply page(List<User> list, JsonObject p, String viewerKey) {
        String last = str(p, "lastUid");
        int from = 0;
        for (int i = 0; i < list.size() && !last.isEmpty(); i++) {
            from = list.get(i).id().equals(last) ? i + 1 : from;
        }
        if (!last.isEmpty() && from == 0) {
            from = list.size();
        }
        return Reply.ok(cards(list.subList(from, Math.min(from + PAGE, list.size())), users.get(str(p, viewerKey))));
    }

    /** Users u follows, in the order followed. */
    private List<User> following(User u) {
        List<User> list = new ArrayList<>();
        for (String id : u.following) {
            list.add(users.get(id));
        }
        return list;
    }

    private List<User> fans(User u) {
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o.following.contains(u.id())) {
                list.add(o);
            }
        }
        return list;
    }

    /** Users who follow u and are followed by u. */
    private List<User> friends(User u) {
        List<User> list = new ArrayList<>();
        for (User o : following(u)) {
            if (o.following.contains(u.id())) {
                list.add(o);
            }
        }
        return list;
    }

    /** Friends of a who are also friends of b. */
    private List<User> common(User a, User b) {
        List<User> list = friends(a);
        list.retainAll(friends(b));
        list.remove(b);
        return list;
    }

    /**
     * "fan" is the number of users id follows and "follow" the number following id: RelationActivity labels its
     * 关注 tab with fan and its 粉丝 tab with follow.
     */
    private Reply contactsCount(User u) {
        return Reply.ok(obj("fan", u.following.size(), "friend", friends(u).size(), "follow", fans(u).size()));
    }

    private Reply commonFriends(User u, User o) {
        return o == null ? new Reply(600, "用户不存在") : Reply.ok(cards(common(u, o), u));
    }

    /**
     * People me may know, best first: those in me's uploaded phone book or who have me in theirs, then by the
     * number of users me follows who follow them; swiped-past ones last. Not me, not followed, not blacklisted
     * either way, not closed. Only those with such a link when linkedOnly (getBisFriend).
     */
    private List<User> recommend(User me, boolean linkedOnly) {
        final Map<User, Integer> score = new HashMap<>();
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o == me || o == official || me.following.contains(o.id()) || me.black.contains(o.id())
                    || o.black.contains(me.id()) || me.disliked.contains(o.id())) {
                continue;
            }
            int n = me.contacts.containsKey(str(o.info, "tel")) || o.contacts.containsKey(str(me.info, "tel")) ? 100 : 0;
            for (String id : me.following) {
                n += users.get(id).following.contains(o.id()) ? 1 : 0;
            }
            if (n > 0 || !linkedOnly) {
                score.put(o, me.notInterested.contains(o.id()) ? n - 10000 : n);
                list.add(o);
            }
        }
        list.sort((a, b) -> score.get(b) - score.get(a));
        return list;
    }

    private Reply dismiss(Set<String> set, JsonObject p) {
        if (!users.containsKey(str(p, "otherId"))) {
            return new Reply(600, "用户不存在");
        }
        set.add(str(p, "otherId"));
        return Reply.ok(null);
    }

    /** A phone number without spaces, dashes and the +86 prefix. */
    private static String phone(String num) {
        String n = num.replaceAll("[^0-9]", "");
        return n.length() == 13 && n.startsWith("86") ? n.substring(2) : n;
    }

    /** contacts: [{name, num}] (ContactManager); replaces the phone book uploaded before. */
    private Reply uploadContacts(User u, JsonObject p) {
        if (!p.has("contacts") || !p.get("contacts").isJsonArray()) {
            return new Reply(600, "参数错误");
        }
        u.contacts.clear();
        for (JsonElement e : p.getAsJsonArray("contacts")) {
            String num = e.isJsonObject() ? phone(str(e.getAsJsonObject(), "num")) : "";
            if (!num.isEmpty()) {
                u.contacts.put(num, str(e.getAsJsonObject(), "name"));
            }
        }
        return Reply.ok(null);
    }

    /** The uploaded contacts who are not users yet: [{guestName, guestNum}]. */
    private Reply inviteContacts(User u) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, String> c : u.contacts.entrySet()) {
            if (byTel(c.getKey()) == null) {
                out.add(obj("guestName", c.getValue(), "guestNum", c.getKey()));
            }
        }
        return Reply.ok(out);
    }

    /** Users the caller does not follow yet, most followed first. */
    private Reply related(User me) {
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o != me && o != official && !me.following.contains(o.id()) && !o.black.contains(me.id())
                    && !me.black.contains(o.id())) {
                list.add(o);
            }
        }
        list.sort((a, b) -> followers(b) - followers(a));
        JsonArray out = new JsonArray();
        for (User o : list.subList(0, Math.min(20, list.size()))) {
            out.add(card(o, me));
        }
        return Reply.ok(obj("users", out, "official", card(official, me)));
    }

    private int followers(User u) {
        int n = 0;
        for (User o : users.values()) {
            n += o.following.contains(u.id()) ? 1 : 0;
        }
        return n;
    }

    private Reply remarks(User u) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, String> e : u.remarks.entrySet()) {
            out.add(obj("id", e.getKey(), "remark", e.getValue()));
        }
        return Reply.ok(out);
    }

    private Reply updateRemark(User u, JsonObject p) {
        String other = str(p, "setId");
        if (!users.containsKey(other)) {
            return new Reply(600, "用户不存在");
        }
        String remark = str(p, "remark").trim();
        if (remark.isEmpty()) {
            u.remarks.remove(other);
        } else {
            u.remarks.put(other, remark);
        }
        return Reply.ok(null);
    }

    /** SysFunc/searchTag (registered by Posts): tag texts of any user or of the posts' tags given that contain the key. */
    synchronized Reply searchTag(JsonObject p, List<JsonObject> postTags) {
        String key = str(p, "key").trim().toLowerCase();
        Set<String> found = new TreeSet<>();
        List<JsonObject> tags = new ArrayList<>(postTags);
        for (User u : users.values()) {
            tags.addAll(u.tags);
        }
        for (JsonObject t : tags) {
            String c = str(t, "content");
            if (!key.isEmpty() && c.toLowerCase().contains(key)) {
                found.add(c);
            }
        }
        JsonArray out = new JsonArray();
        for (String c : found) {
            out.add(obj("content", c));
        }
        return Reply.ok(out);
    }

    /** Users whose name contains the key, or whose id or phone number equals it. */
    private synchronized Reply search(JsonObject p) {
        String key = str(p, "key").trim();
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            String name = str(u.info, "uname");
            if (!key.isEmpty() && (name.toLowerCase().contains(key.toLowerCase()) || key.equals(u.id())
                    || key.equals(str(u.info, "tel")))) {
                out.add(u.info);
            }
        }
        return Reply.ok(out);
    }

    private Reply getUnivs(JsonObject p) {
        JsonArray out = new JsonArray();
        for (String[] u : UNIVS) {
            out.add(obj("univ_id", u[0], "univ_name", u[1]));
        }
        return Reply.ok(out);
    }

    private Reply getDep(JsonObject p) {
        JsonArray out = new JsonArray();
        for (String[] u : UNIVS) {
            for (int i = 2; u[0].equals(str(p, "univ_id")) && i < u.length; i++) {
                out.add(u[i]);
            }
        }
        return Reply.ok(out);
    }
}
