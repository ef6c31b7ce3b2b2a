package com.telvora.telvora.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.R;
import com.telvora.telvora.db.greendao.Chat;
import com.telvora.telvora.db.greendao.ChatDao;
import com.telvora.telvora.db.greendao.Message;
import com.telvora.telvora.db.greendao.MessageDao;
import com.telvora.telvora.event.NewMsgEvent;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.model.ChatListItemMod;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.util.AppUtils;
import com.telvora.telvora.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    private static final String TAG = "ChatManager";
    private UserManager mUserManager;
    private DBManager mDBManager;
    private AppContext mContext;


    public void onNewMsg(JSONObject jsonMsg) {
        ChatMsgMod msg = new ChatMsgMod();
        try {
            //common parts
            String msgId = jsonMsg.getString("id");
            //reject msg
            if (jsonMsg.getInt("type") == 7) {
                handleBlockedMsg(jsonMsg);
                return;
            }
            if (!isUniqueMsg(msgId)) { //duplicate msg
                return;
            }

            msg.setId(msgId);
            msg.setTime(jsonMsg.getLong("time"));
            msg.setType(jsonMsg.getInt("type"));
            msg.setFrom(jsonMsg.getString("from"));
            msg.setTo(jsonMsg.getString("to"));
            msg.setFromName(jsonMsg.getString("fromName"));
            switch (msg.getType()) {
                //feel
                case 0:
                    msg.setContent(jsonMsg.getString("content"));
                    msg.setFeelName(jsonMsg.getString("feelName"));
                    msg.setFeelAvatar(jsonMsg.getString("feelAvatar"));
                    msg.setPostId(jsonMsg.getString("postId"));
                    break;
                //chat
                case 1:
                    msg.setContent(jsonMsg.getString("content"));
                    msg.setFeelAvatar(jsonMsg.getString("feelAvatar"));
                    msg.setFeelName(jsonMsg.getString("feelName"));
                    break;
                case 2:
                    break;
                //tag
                case 3:
                    msg.setTag(jsonMsg.getString("tag"));
                    msg.setContent(jsonMsg.getString("content"));
                    msg.setCount(jsonMsg.getInt("count"));
                    msg.setFeelAvatar(jsonMsg.getString("fromAvatar"));
                    msg.setPostId(jsonMsg.getString("postId"));
                    break;
                default:
                    Log.e(TAG, "ERROR MSG=" + jsonMsg.toString());
                    return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //store msg to local db
        insertMsgToDb(msg.toMessage());
        //send ack
        sendACK(msg.getId());
        //init chat list item
        initChatListItem(msg);
        //send notification to system bar
        if (AppUtils.isBackground(mContext))
            sendNewMsgNotification(msg);
    }


    //handle rejectMsg
    private void handleBlockedMsg(JSONObject jsonMsg) {
        try {
            String rejectMsgId = jsonMsg.getString("rejectId");
            String rejectInfo = jsonMsg.getString("content");
            Log.v(TAG, "handleBlockedMsg");
            Message m = mDBManager.getDaoSession(mContext).getMessageDao().load(rejectMsgId);
            if (m != null) {
                Log.v(TAG, "handleBlockedMsg msg");
                m.setC_type(7);
                ChatMsgMod chatMsgMod = ChatMsgMod.messageToMod(m);
                chatMsgMod.setRejectInfo(rejectInfo);
                //覆盖原消息
                insertMsgToDb(chatMsgMod.toMessage());
                sendUpdateChattingBroadCast();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private boolean isUniqueChat(String userId) {
        Chat m = mDBManager.getDaoSession(mContext).getChatDao().load(userId);
        if (m == null)
            return true;
        else
            return false;
    }

    private boolean isUniqueMsg(String msgId) {
        Message m = mDBManager.getDaoSession(mContext).getMessageDao().load(msgId);
        if (m == null) {
            return true;//unique
        } else {
            sendACK(msgId);
            return false;
        }
    }

    public ChatManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
        mUserManager = new UserManager(mContext);
        mDBManager = new DBManager(mContext);
    }


    private void insertMsgToDb(Message msg) {
        mDBManager.getDaoSession(mContext).getMessageDao().insertOrReplaceInTx(msg);
    }

    private void insertChatToDb(Chat chat) {
        mDBManager.getDaoSession(mContext).getChatDao().insertOrReplaceInTx(chat);
    }


    public List<ChatListItemMod> getChatListByTime() {
        List<Chat> cs = mDBManager.getDaoSession(mContext).getChatDao().queryBuilder().where(ChatDao.Properties.C_type.notEq(0)).orderDesc(ChatDao.Properties.C_activeAt).list();
        List<ChatListItemMod> chatListMods = new ArrayList<>();
        for (int i = 0; i < cs.size(); i++) {
            ChatListItemMod mod = ChatListItemMod.chatToMod(cs.get(i));
            chatListMods.add(mod);
        }
        return chatListMods;
    }

    public Chat getChat(String userId) {
        Chat chat = mDBManager.getDaoSession(mContext).getChatDao().load(userId);
        return chat;
    }

    public List<ChatMsgMod> getMsgList(String userId) {
        List<Message> messages = mDBManager.getDaoSession(mContext).getMessageDao().queryBuilder().whereOr(MessageDao.Properties.C_from.eq(userId), MessageDao.Properties.C_to.eq(userId)).orderAsc(MessageDao.Properties.C_time).list();
        List<ChatMsgMod> msgs = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            ChatMsgMod chatMsgMod = ChatMsgMod.messageToMod(messages.get(i));
            msgs.add(chatMsgMod);
        }
        return msgs;
    }


    //request other user's information
    private void initChatListItem(final ChatMsgMod msg) {
        mUserManager.getUserInfo(msg.getFrom(), new ResponseListener<UserMod>() {
            public boolean flag = false;//only handle the first callback

            @Override
            public void onSuccess(int code, UserMod data) {
                if (!flag) {
                    flag = true;
                    String userId = data.getId();
                    ChatListItemMod chatListItemMod;
                    if (isUniqueChat(userId)) { //如果是新的ChatListItem
                        chatListItemMod = new ChatListItemMod();
                        chatListItemMod.setId(userId);
                        chatListItemMod.setUserID(userId);
                    } else { //已有ChatListItem
                        Chat chat = getChat(userId);
                        if (chat == null)
                            return;
                        chatListItemMod = ChatListItemMod.chatToMod(chat);
                    }
                    //设置common attr
                    chatListItemMod.setTime(msg.getTime());
                    chatListItemMod.setAvatar(msg.getFeelAvatar());
                    chatListItemMod.setUserName(msg.getFromName());
                    chatListItemMod.setType(3);
                    chatListItemMod.setCount(chatListItemMod.getCount() + 1);
                    //set different attr
                    chatListItemMod.setType(3);
                    //message content not tag
                    chatListItemMod.setMsg(msg.getContent());
                    Chat chat = chatListItemMod.toChat();
                    insertChatToDb(chat);
                    int newMsg = ChatManager.this.getAllUnread();
                    int newNoti = new NotiManager(mContext).getUnread(0);
                    EventBus.getDefault().post(new NewMsgEvent(newMsg+newNoti,newMsg,newNoti));
                    ShortcutBadger.with(mContext).count(newMsg+newNoti);
                    sendUpdateChattingBroadCast();
                    sendUpdateChatListBroadCast();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }


    private void sendACK(String msgId) {
        Intent i = new Intent(mContext, MsgService.class);
        i.putExtra("msgId", msgId);
        i.putExtra("userId", mUserManager.getLoginedUserMod().getId());
        i.setAction("/chat/ack");
        mContext.startService(i);
    }

    public void addFeelOrTagToChatList(ChatMsgMod chatMsgMod) {
        ChatListItemMod chatListItemMod = getChatListItemMod(chatMsgMod.getTo());
        if (chatListItemMod == null) {
            chatListItemMod = new ChatListItemMod();
            chatListItemMod.setId(chatMsgMod.getTo());
            chatListItemMod.setUserID(chatMsgMod.getTo());
            chatListItemMod.setType(0);
            long time = System.currentTimeMillis() / 1000L;
            chatListItemMod.setTime(time);
            chatListItemMod.setUserName(chatMsgMod.getFromName());
            if (mUserManager.getUserMod(chatMsgMod.getTo()) != null)
                chatListItemMod.setAvatar(mUserManager.getUserMod(chatMsgMod.getTo()).getAvatar());
            Log.v("addFeelOrTagToChatList", "null add + " + chatMsgMod.getFromName());
            insertChatToDb(chatListItemMod.toChat());
        }
        insertMsgToDb(chatMsgMod.toMessage());
        Log.v("addFeelOrTagToChatList", "add");
    }

    public void addNotiToChatMsg(ChatMsgMod chatMsgMod) {
        ChatListItemMod chatListItemMod = getChatListItemMod(chatMsgMod.getFrom());
        if (chatListItemMod == null) {
            chatListItemMod = new ChatListItemMod();
            chatListItemMod.setId(chatMsgMod.getFrom());
            chatListItemMod.setUserID(chatMsgMod.getFrom());
            chatListItemMod.setType(0);
            long time = System.currentTimeMillis() / 1000L;
            chatListItemMod.setTime(time);
            chatListItemMod.setUserName(chatMsgMod.getFromName());
            if (mUserManager.getUserMod(chatMsgMod.getFrom()) != null)
                chatListItemMod.setAvatar(mUserManager.getUserMod(chatMsgMod.getFrom()).getAvatar());
            Log.v("addFeelOrTagToChatList", "null add + " + chatMsgMod.getFromName());
            insertChatToDb(chatListItemMod.toChat());
        }
        insertMsgToDb(chatMsgMod.toMessage());
        sendUpdateChattingBroadCast();
        Log.v("addFeelOrTagToChatList", "add");
    }

    /*新关注者若不在列表中则添加条目*/
    public void addFollowNotiToChat(NotiMsgMod followNotiMod) {
        ChatListItemMod chatListItemMod = getChatListItemMod(followNotiMod.getFrom());
        //null-添加新的条目
        if (chatListItemMod == null) {
            chatListItemMod = new ChatListItemMod();
            chatListItemMod.setId(followNotiMod.getFrom());
            chatListItemMod.setUserID(followNotiMod.getFrom());
            chatListItemMod.setType(3);
            long time = System.currentTimeMillis() / 1000L;
            chatListItemMod.setTime(time);
            chatListItemMod.setUserName(followNotiMod.getFromName());
            chatListItemMod.setAvatar(followNotiMod.getFromAvatar());
            chatListItemMod.setMsg(followNotiMod.getFromName() + "也在「Young」，快来跟TA聊天吧！");
            insertChatToDb(chatListItemMod.toChat());
        }
    }

    public ChatListItemMod getChatListItemMod(String userId) {
        Chat chat = getChat(userId);
        if (chat != null)
            return ChatListItemMod.chatToMod(chat);
        return null;
    }



    private void sendUpdateChatListBroadCast() {
        Intent i = new Intent();
        i.setAction("UPDATE_CHAT_LIST");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void sendUpdateChattingBroadCast() {
        Intent i = new Intent();
        i.setAction("UPDATE_CHATTING");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /*需要发送通知时调用*/
    private void sendNewMsgNotification(ChatMsgMod msg) {
        if (msg.getType() == 1) {
            Log.v(TAG, "sendNewMsgNotification");
            String from = msg.getFromName();
            if (!StringUtils.isBlank(mUserManager.getRemark(msg.getFrom())))
                from = mUserManager.getRemark(msg.getFrom());
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Young")
                            .setContentText(from + ":" + msg.getContent());
            //设置消息提醒相关属性
            mBuilder.setAutoCancel(true);
            //设置震动、灯效、声音
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            //跳转页面
            Intent resultIntent = new Intent(mContext, MyHereDetailActivity.class);
            //通过PendingIntent来包装Intent，并传递给NotificationBuild
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.v(TAG, "ALL");
            // 2.拿到Notification
            Notification notification = mBuilder.build();
            int count = (int) System.currentTimeMillis();
            mNotificationManager.notify(count, notification);
        }
    }


    public void sendMsg(ChatMsgMod msg) {
        insertMsgToDb(msg.toMessage());
        //更新chat list
        ChatListItemMod chatListItemMod = getChatListItemMod(msg.getTo());
        if (chatListItemMod != null) {
            chatListItemMod.setMsg(msg.getContent());
            chatListItemMod.setTime(System.currentTimeMillis() / 1000L);
            insertChatToDb(chatListItemMod.toChat());
        }
        sendUpdateChattingBroadCast();
        try {
            JSONObject msgJson = new JSONObject();
            msgJson.put("type", 2);
            msgJson.put("content", msg.getContent());
            msgJson.put("id", msg.getId());
            msgJson.put("time", msg.getTime());
            msgJson.put("feelAvatar", msg.getFeelAvatar());
            msgJson.put("feelName", msg.getFeelName());
            msgJson.put("from", msg.getFrom());
            msgJson.put("fromName", msg.getFromName());
            msgJson.put("to", msg.getTo());
            Log.v(TAG, msgJson.toString());
            Intent i = new Intent(mContext, MsgService.class);
            i.putExtra("jsonMsg", msgJson.toString());
            i.setAction("/chat/message");
            mContext.startService(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /*重新发送*/
    public void reSendMsg(ChatMsgMod msg) {
        msg.setType(5);
        mDBManager.getDaoSession(mContext).getMessageDao().deleteByKeyInTx(msg.getId());

        msg.setId(UUID.randomUUID().toString());
        msg.setTime(System.currentTimeMillis() / 1000L);

        insertMsgToDb(msg.toMessage());
        JSONObject msgJson = null;
        try {
            msgJson = new JSONObject();
            msgJson.put("type", 2);
            msgJson.put("content", msg.getContent());
            msgJson.put("id", msg.getId());
            msgJson.put("time", msg.getTime());
            msgJson.put("feelAvatar", msg.getFeelAvatar());
            msgJson.put("feelName", msg.getFeelName());
            msgJson.put("from", msg.getFrom());
            msgJson.put("fromName", msg.getFromName());
            msgJson.put("to", msg.getTo());
            Log.v(TAG, msgJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(mContext, MsgService.class);
        i.putExtra("jsonMsg", msgJson.toString());
        i.setAction("/chat/message");
        mContext.startService(i);
    }

    /*将发送中的消息标记为发送失败*/
    public void clearSending() {
        List<Message> msgs = mDBManager.getDaoSession(mContext).getMessageDao().queryBuilder().where(MessageDao.Properties.C_type.eq(5)).list();
        for (int i = 0; i < msgs.size(); i++) {
            msgs.get(i).setC_type(6);
        }
        mDBManager.getDaoSession(mContext).getMessageDao().insertOrReplaceInTx(msgs);
    }


    public Context getContext() {
        return mContext;
    }

    public void setContext(AppContext context) {
        this.mContext = context;
    }

    //在聊天界面创建该条目
    public void initChatListItem(final String id) {
        final ChatListItemMod chatListItemMod = getChatListItemMod(id);
        if (chatListItemMod != null) {
            clearUnread(id);
            if (chatListItemMod.getType() == 0) {
                chatListItemMod.setType(3);
                insertChatToDb(chatListItemMod.toChat());
            }
        } else {
            mUserManager.getUserInfo(id, new ResponseListener<UserMod>() {
                boolean flag = false;

                @Override
                public void onSuccess(int code, UserMod data) {
                    if (!flag) {//only handle the first callback
                        flag = true;
                        ChatListItemMod chatListItemMod = new ChatListItemMod();
                        chatListItemMod.setAvatar(data.getAvatar());
                        chatListItemMod.setId(data.getId());
                        chatListItemMod.setUserID(data.getId());
                        chatListItemMod.setUserName(data.getUname());
                        chatListItemMod.setType(mUserManager.getRelationship(id));
                        chatListItemMod.setTime(System.currentTimeMillis() / 1000L);
                        insertChatToDb(chatListItemMod.toChat());
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });

        }
    }

    //清空chat list count计数
    public void clearUnread(String id) {
        Chat chat = getChat(id);
        if (chat != null) {
            chat.setC_count(0);
            insertChatToDb(chat);
            sendUpdateChatListBroadCast();
            int newMsg = ChatManager.this.getAllUnread();
            int newNoti = new NotiManager(mContext).getUnread(0);
            EventBus.getDefault().post(new NewMsgEvent(newMsg+newNoti,newMsg,newNoti));
            ShortcutBadger.with(mContext).count(newMsg+newNoti);
        }
    }
    public int getAllUnread(){
        int result = 0;
        List<Chat> chatList = mDBManager.getDaoSession(mContext).getChatDao().loadAll();
        for (int i=0;i<chatList.size();i++){
            result += chatList.get(i).getC_count();
        }
        return result;
    }

    //信息发送成功
    public void notifyMsgSendSuccess(String id) {
        Message m = mDBManager.getDaoSession(mContext).getMessageDao().load(id);
        if (m != null) {
            m.setC_type(2);
            insertMsgToDb(m);
            sendUpdateChattingBroadCast();
        }
    }
}
