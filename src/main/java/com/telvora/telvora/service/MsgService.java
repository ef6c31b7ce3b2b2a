/*
 * Runs an Android service that holds one socket.io connection to APIManager.MSG_URL, opened in
 * onCreate and closed in onDestroy. Incoming CHAT, NOTIFICATION and SYSTEM events are cast to
 * JSONObject and passed to the chat, notification and config managers. Outgoing traffic starts in
 * onStartCommand, which picks a send method by intent action. Every outgoing message is emitted as
 * one "post" event whose payload names a route in "url" and carries the body in "data". Whenever
 * the socket reports a connect, the service first identifies the logged-in user to the server.
 */
package com.telvora.telvora.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ConfigManager;
import com.telvora.telvora.manager.NotiManager;
import com.telvora.telvora.manager.UserManager;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
    /**
     * Intent actions matched in onStartCommand. They have the same text as the MSG_URL_* routes,
     * but only the MSG_URL_* constants go into payloads.
     */
    public static final String ACTION_SEND_CHAT_MSG = "/chat/message";
    public static final String ACTION_SEND_CHAT_MSG_ACK = "/chat/ack";
    public static final String ACTION_SEND_NOTI_ACK = "/notification/ack";
    private static final String MSG_URL = APIManager.MSG_URL;
    private static final String MSG_URL_INIT = "/socket/init";
    private static final String MSG_URL_CHAT_MSG = "/chat/message";
    private static final String MSG_URL_CHAT_MSG_ACK = "/chat/ack";
    private static final String MSG_URL_NOTI_ACK = "/notification/ack";
    /**
     * The only event name used for outgoing messages; the server tells them apart by the "url"
     * field.
     */
    private static final String EVENT_POST = "post";
    /**
     * Names of incoming events; the listeners in initSocket dispatch on these.
     */
    private static final String EVENT_CHAT = "CHAT";
    private static final String EVENT_NOTIFICATION = "NOTIFICATION";
    private static final String EVENT_SYSTEM = "SYSTEM";
    private static final int SYSTEM_TYPE_LOGOUT = 0;
    private static final String TAG = "MsgService";
    /**
     * Created in initSocket and shared by every send method and by onDestroy.
     */
    private Socket mSocket;
    /**
     * Handed to bound clients so they can reach this instance through getService.
     */
    private Binder mBinder = new MyBinder();
    private ChatManager mChatManager;
    private NotiManager mNotiManager;
    private UserManager mUserManager;
    private ConfigManager mConfigManager;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        // The managers must exist before initSocket, because the incoming-event listeners call
        // them.
        mChatManager = new ChatManager(getApplicationContext());
        mNotiManager = new NotiManager(getApplicationContext());
        mUserManager = new UserManager(getApplicationContext());
        mConfigManager = new ConfigManager(getApplicationContext());
        initSocket();
    }

    private void initSocket() {
        try {
            // IO.socket only builds the client. The connection starts with connect() at the end,
            // after every listener is registered, so no early event goes unhandled.
            mSocket = IO.socket(MSG_URL);

            // The connection and reconnection lifecycle listeners below only log. They change no
            // state.
            mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_CONNECT_ERROR");
                }
            });

            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_CONNECT_TIMEOUT");
                }
            });

            mSocket.on(Socket.EVENT_ERROR, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_ERROR");
                }
            });

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_CONNECT");
                    // Runs on every connect the client reports, so each new connection sends the
                    // user's identity before any other traffic from this service.
                    sendInitSocketMsg();
                }
            });

            mSocket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_MESSAGE");
                }
            });

            mSocket.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_RECONNECT");
                }
            });

            mSocket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_RECONNECT_ATTEMPT");
                }
            });

            mSocket.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_RECONNECT_ERROR");
                }
            });

            mSocket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_RECONNECT_FAILED");
                }
            });

            mSocket.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.v(TAG, "EVENT_RECONNECTING");
                }
            });

            mSocket.on(EVENT_CHAT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // Each argument is cast to JSONObject. An argument of any other type throws
                    // ClassCastException, and arguments after it are not handled.
                    for (int i = 0; i < args.length; i++) {
                        Log.v(TAG, "EVENT_CHAT:" + args[i].toString());
                        JSONObject jsonData = (JSONObject) args[i];
                        mChatManager.onNewMsg(jsonData);
                    }
                }
            });

            mSocket.on(EVENT_NOTIFICATION, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    for (int i = 0; i < args.length; i++) {
                        Log.v(TAG, "EVENT_NOTIFICATION:" + args[i].toString());
                        JSONObject jsonData = (JSONObject) args[i];
                        mNotiManager.onNewNoti(jsonData);
                    }
                }
            });
            // SYSTEM payloads go to the config manager unchanged. This service does not inspect
            // their type.
            mSocket.on(EVENT_SYSTEM, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    for (int i = 0; i < args.length; i++) {
                        Log.v(TAG, "EVENT_SYSTEM:" + args[i].toString());
                        JSONObject jsonData = (JSONObject) args[i];
                        mConfigManager.onNewSystemMsg(jsonData);
                    }
                }
            });
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"userId": id, "deviceId": regId} for the logged-in user on the init route.
     */
    private void sendInitSocketMsg() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userId", mUserManager.getLoginedUserMod().getId());
            jsonData.put("deviceId", mUserManager.getLoginedUserMod().getRegId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even when a put threw, so the server can receive an object that lacks a field.
        sendMsg(MSG_URL_INIT, jsonData);
    }

    /**
     * jsonMsgStr must be a whole JSON object in text form. If parsing fails, the message is
     * dropped after a stack trace. Chat messages take the acknowledged path so the chat manager
     * learns when each one arrives.
     */
    private void sendChatMsg(String jsonMsgStr) {

        try {
            JSONObject jsonData = new JSONObject(jsonMsgStr);
            sendMsgNeedACK(MSG_URL_CHAT_MSG, jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chat and notification acks have the same {"msgId", "userId"} body and differ only in route.
     * Both are sent without asking for a server ack.
     */
    private void sendChatAckMsg(String msgId, String userId) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("msgId", msgId);
            jsonData.put("userId", userId);
            sendMsg(MSG_URL_CHAT_MSG_ACK, jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendNotiAckMsg(String msgId, String userId) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("msgId", msgId);
            jsonData.put("userId", userId);
            sendMsg(MSG_URL_NOTI_ACK, jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends without a callback. For example, sendChatAckMsg("m1", "u1") emits "post" with
     * {"url":"/chat/ack","data":{"msgId":"m1","userId":"u1"}}.
     */
    private void sendMsg(String url, JSONObject jsonData) {
        try {
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("url", url);
            jsonMsg.put("data", jsonData);
            mSocket.emit(EVENT_POST, jsonMsg);
            Log.v(TAG, "send msg:" + jsonMsg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * jsonData is final so the ack callback can read it later. The callback ignores the server's
     * arguments and takes the message id from the data it sent.
     */
    private void sendMsgNeedACK(String url, final JSONObject jsonData) {
        try {
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("url", url);
            jsonMsg.put("data", jsonData);
            mSocket.emit(EVENT_POST, jsonMsg, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // If the sent data has no "id" string, the JSONException is only printed
                        // and the chat manager is not notified.
                        String id = jsonData.getString("id");
                        mChatManager.notifyMsgSendSuccess(id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Log.v(TAG, "send msg:" + jsonMsg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect and then off(), which removes every listener, so no manager callback runs
        // after the service is destroyed.
        mSocket.disconnect();
        mSocket.off();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // A null intent, a missing action or an unknown action does nothing. The extras each
        // action needs are read by name from the intent.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_SEND_CHAT_MSG:
                    String jsonMsgStr = intent.getStringExtra("jsonMsg");
                    sendChatMsg(jsonMsgStr);
                    break;
                case ACTION_SEND_CHAT_MSG_ACK:
                    String msgId = intent.getStringExtra("msgId");
                    String userId = intent.getStringExtra("userId");
                    sendChatAckMsg(msgId, userId);
                    break;
                case ACTION_SEND_NOTI_ACK:
                    // Reuses msgId and userId, which were declared in the previous case, because
                    // all cases share one switch block scope.
                    msgId = intent.getStringExtra("msgId");
                    userId = intent.getStringExtra("userId");
                    sendNotiAckMsg(msgId, userId);
                    break;
                default:
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the service object itself, so bound clients in the same process call it directly.
     */
    public class MyBinder extends Binder {
        public MsgService getService() {
            return MsgService.this;
        }
    }
}
