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
        s.handle("SysFunc", "searchTag", this::searchTag);
        s.handle("SysFunc", "search", this::search);
        s.handle("SysFunc", "report", p -> withUser(p, "uid", u -> {
            reports.add(p);
            System.out.println("[report] " + p);
            return Reply.ok(null);
        }));
        s.handle("SysFunc", "getUnivs", this::getUnivs);
        s.handle("SysFunc", "getDep", this::getDep);
    }

    interface UserAction {
        Reply run(User u) throws Exception;
    }

    private synchronized Reply withUser(JsonObject p, String key, UserAction action) throws Exception {
        User u = users.get(str(p, key));
        return u == null ? new Reply(600, "用户不存在") : action.run(u);
    }

    public synchronized User get(String id) {
        return users.get(id);
    }

    public synchronized String lastCode(String tel) {
        return lastCodes.get(tel);
    }

    /** True when `to` does not take chat messages from `from` (to has blacklisted from). */
    public synchronized boolean refusesChat(String to, String from) {
        User u = users.get(to);
        return u != null && u.black.contains(from);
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
        return str(u.info, "tel").isEmpty() ? new Reply(201, obj("id", u.id())) : Reply.ok(u.info);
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
        if (me == null || o == null || me == o) {
            return new Reply(600, "用户不存在");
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
        String oid = str(p, "otherId");
        if (me == null || !users.containsKey(oid)) {
            return new Reply(600, "用户不存在");
        }
        if (me.following.remove(oid) && chat != null) {
            chat.notify(oid, map("type", 3, "from", me.id(), "content", ""));
        }
        return Reply.ok(null);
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
                String type = str(e.getAsJsonObject(), "type");
                u.tags.add(obj("id", String.valueOf(nextTagId++), "uid", u.id(), "content", content,
                        "type", type.isEmpty() ? "normal" : type, "num", 0, "isFavored", "false"));
            }
        }
        return Reply.ok(tagArray(u));
    }

    private JsonArray tagArray(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject t : u.tags) {
            a.add(t.deepCopy());
        }
        return a;
    }

    /** A user card as getRelatedUser lists it: the profile plus tag[], tagNum, tagUpNum and type (relation). */
    private JsonObject card(User u, User viewer) {
        JsonObject c = u.info.deepCopy();
        int ups = 0;
        for (JsonObject t : u.tags) {
            ups += t.get("num").getAsInt();
        }
        c.add("tag", tagArray(u));
        c.addProperty("tagNum", u.tags.size());
        c.addProperty("tagUpNum", ups);
        c.addProperty("type", relation(viewer, u));
        return c;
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

    /** Tag texts used by any user that contain the key. */
    private synchronized Reply searchTag(JsonObject p) {
        String key = str(p, "key").trim().toLowerCase();
        Set<String> found = new TreeSet<>();
        for (User u : users.values()) {
            for (JsonObject t : u.tags) {
                String c = str(t, "content");
                if (!key.isEmpty() && c.toLowerCase().contains(key)) {
                    found.add(c);
                }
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
