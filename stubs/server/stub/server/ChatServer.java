/*
 * Part of the stand-in backend: the chat server (socket.io 1.x through netty-socketio), speaking the app's protocol.
 * The client emits "post" {url, data}: /socket/init {userId, deviceId}, /chat/message (acked), /chat/ack and
 * /notification/ack {msgId, userId}. The server emits CHAT, NOTIFICATION and SYSTEM {type:0} (logged in elsewhere).
 * CHAT and NOTIFICATION payloads stay queued per user until acked and are sent again on every init.
 */
package stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ChatServer {
    private final SocketIOServer server;
    private final int port;
    private final Users users;
    private final Map<String, SocketIOClient> online = new HashMap<>();
    /** uid -> message id -> payload, until the user acks it. */
    private final Map<String, Map<String, Map<String, Object>>> chats = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> notis = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    ChatServer(int port, Users users) {
        this.port = port;
        this.users = users;
        Configuration config = new Configuration();
        config.setHostname(StubServer.HOST);
        config.setPort(port);
        // Long-polling only: when the app's client upgrades to websocket it may wait for a poll this
        // server never ends, and the packets it sends meanwhile stay in its buffer.
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        server.addEventListener("post", Map.class, (client, msg, ack) -> onPost(client, (Map<String, Object>) msg, ack));
        server.addDisconnectListener(this::dropClient);
        server.start();
    }

    public int getPort() {
        return port;
    }

    void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void onPost(SocketIOClient client, Map<String, Object> msg, AckRequest ack) {
        Object d = msg.get("data");
        Map<String, Object> data = d instanceof Map ? (Map<String, Object>) d : new HashMap<String, Object>();
        String url = String.valueOf(msg.get("url"));
        System.out.println("[chat] " + url + " " + data);
        switch (url) {
            case "/socket/init":
                init(client, str(data.get("userId")), str(data.get("deviceId")));
                break;
            case "/chat/message":
                message(client, data, ack);
                break;
            case "/chat/ack":
                ack(chats, data);
                break;
            case "/notification/ack":
                ack(notis, data);
                break;
            default:
                break;
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private synchronized void init(SocketIOClient client, String uid, String deviceId) {
        if (uid == null) {
            return;
        }
        SocketIOClient old = online.get(uid);
        if (old != null && !old.getSessionId().equals(client.getSessionId()) && old.isChannelOpen()
                && (deviceId == null || !deviceId.equals(old.get("deviceId")))) {
            old.sendEvent("SYSTEM", Collections.singletonMap("type", 0));
        }
        client.set("uid", uid);
        if (deviceId != null) {
            client.set("deviceId", deviceId);
        }
        online.put(uid, client);
        flush(uid, chats, "CHAT");
        flush(uid, notis, "NOTIFICATION");
    }

    private void flush(String uid, Map<String, Map<String, Map<String, Object>>> queue, String event) {
        Map<String, Map<String, Object>> pending = queue.get(uid);
        if (pending != null) {
            for (Map<String, Object> payload : pending.values()) {
                online.get(uid).sendEvent(event, payload);
            }
        }
    }

    private synchronized void dropClient(SocketIOClient client) {
        String uid = client.get("uid");
        if (uid != null && online.get(uid) != null && online.get(uid).getSessionId().equals(client.getSessionId())) {
            online.remove(uid);
        }
    }

    /** Acks the sender, then forwards the message to its recipient as CHAT type 1, or rejects it (CHAT type 7). */
    private void message(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String from = client.get("uid") != null ? (String) client.get("uid") : str(data.get("from"));
        String to = str(data.get("to"));
        String id = str(data.get("id"));
        ack.sendAckData(Collections.singletonMap("id", id));
        if (to == null || id == null) {
            return;
        }
        if (users.refusesChat(to, from)) {
            client.sendEvent("CHAT", StubServer.map("id", UUID.randomUUID().toString(), "type", 7, "rejectId", id,
                    "content", "对方拒绝接收你的消息", "time", System.currentTimeMillis() / 1000));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>(data);
        out.put("type", 1);
        out.put("from", from);
        deliver(chats, "CHAT", to, out);
    }

    private synchronized void ack(Map<String, Map<String, Map<String, Object>>> queue, Map<String, Object> data) {
        Map<String, Map<String, Object>> pending = queue.get(str(data.get("userId")));
        if (pending != null) {
            pending.remove(str(data.get("msgId")));
        }
    }

    private synchronized void deliver(Map<String, Map<String, Map<String, Object>>> queue, String event, String uid,
                                      Map<String, Object> payload) {
        if (!queue.containsKey(uid)) {
            queue.put(uid, new LinkedHashMap<String, Map<String, Object>>());
        }
        queue.get(uid).put(str(payload.get("id")), payload);
        SocketIOClient client = online.get(uid);
        if (client != null) {
            client.sendEvent(event, payload);
        }
    }

    /** Queues a NOTIFICATION (fields as NotiMsgMod: type, from, fromName, fromAvatar, content, ...) for a user. */
    public void notify(String uid, Map<String, Object> noti) {
        Map<String, Object> n = new LinkedHashMap<>(noti);
        if (!n.containsKey("id")) {
            n.put("id", UUID.randomUUID().toString());
        }
        if (!n.containsKey("time")) {
            n.put("time", System.currentTimeMillis() / 1000);
        }
        deliver(notis, "NOTIFICATION", uid, n);
    }

    public synchronized boolean isOnline(String uid) {
        return online.containsKey(uid);
    }
}
