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
import com.google.gson.Gson;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.R;
import com.telvora.telvora.db.greendao.Noti;
import com.telvora.telvora.db.greendao.NotiDao;
import com.telvora.telvora.event.NewMsgEvent;
import com.telvora.telvora.event.NotiDotEvent;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.util.AppUtils;
import com.telvora.telvora.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotiManager {

    private static final String TAG = "NotiManager";
    private AppContext mContext;
    public static final int TYPE_ALL = 0;
    public static final int TYPE_FEEL = 1;
    public static final int TYPE_COMM = 2;
    public static final int TYPE_NOTI = 3;

    private DBManager mDBManager;
    private UserManager mUserManager;
    private ChatManager mChatManager;
    private Gson mGson = new Gson();

    public NotiManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
        mUserManager = new UserManager(context);
        mChatManager = new ChatManager(context);
        mDBManager = new DBManager(context);
    }

    public void onNewNoti(JSONObject object) {
        Log.v(TAG, "onNewNoti");
        Gson gson = new Gson();
        final NotiMsgMod notiMsgMod = gson.fromJson(object.toString(), NotiMsgMod.class);
        if (isUnique(notiMsgMod.getId())) {
            if (notiMsgMod.getType() == 2) {
                insertToDb(notiMsgMod);
                mUserManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
                    @Override
                    public void onSuccess(int requestId, List<ContactListItemMod> response) {
                        sendUpdateNotiListBroadCast(notiMsgMod);
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
            } else if (notiMsgMod.getType() == 3) {
                final String msgId = notiMsgMod.getId();
                mUserManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
                    @Override
                    public void onSuccess(int requestId, List<ContactListItemMod> response) {
                        sendACK(msgId);
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });

            } else {
                insertToDb(notiMsgMod);
                sendUpdateNotiListBroadCast(notiMsgMod);
                if (notiMsgMod.getType() == 0) {
                    ChatMsgMod chatMsgMod = new ChatMsgMod();
                    chatMsgMod.setId(notiMsgMod.getId());
                    chatMsgMod.setType(0);
                    chatMsgMod.setTime(notiMsgMod.getTime());
                    chatMsgMod.setContent(notiMsgMod.getPostImg());
                    chatMsgMod.setPostImg(notiMsgMod.getPostImg());
                    chatMsgMod.setPostId(notiMsgMod.getPostId());
                    chatMsgMod.setFeelName(notiMsgMod.getFeelName());
                    chatMsgMod.setFeelAvatar(notiMsgMod.getFeelAvatar());
                    chatMsgMod.setFrom(notiMsgMod.getFrom());
                    chatMsgMod.setFromName(notiMsgMod.getFromName());
                    chatMsgMod.setTo(mUserManager.getLoginedUserMod().getId());
                    mChatManager.addNotiToChatMsg(chatMsgMod);
                } else if (notiMsgMod.getType() == 1) {
                    ChatMsgMod chatMsgMod = new ChatMsgMod();
                    chatMsgMod.setId(notiMsgMod.getId());
                    chatMsgMod.setType(3);
                    chatMsgMod.setTime(notiMsgMod.getTime());
                    chatMsgMod.setContent(notiMsgMod.getContent());
                    chatMsgMod.setPostImg(notiMsgMod.getPostImg());
                    chatMsgMod.setTag(notiMsgMod.getTag());
                    chatMsgMod.setCount(notiMsgMod.getTagNum());
                    chatMsgMod.setPostId(notiMsgMod.getPostId());
                    chatMsgMod.setFeelAvatar(notiMsgMod.getFromAvatar());
                    chatMsgMod.setFrom(notiMsgMod.getFrom());
                    chatMsgMod.setFromName(notiMsgMod.getFromName());
                    chatMsgMod.setTo(mUserManager.getLoginedUserMod().getId());
                    mChatManager.addNotiToChatMsg(chatMsgMod);
                } else if (notiMsgMod.getType() == 6) {
                    mChatManager.addFollowNotiToChat(notiMsgMod);
                }
            }
        }
    }

    private boolean isUnique(String id) {
        Noti noti = mDBManager.getDaoSession(mContext).getNotiDao().load(id);
        if (noti == null) {
            return true;
        } else {
            sendACK(id);
            return false;
        }
    }

    private void insertToDb(NotiMsgMod notiMsgMod) {
        Noti noti = notiMsgMod.toNoti();
        mDBManager.getDaoSession(mContext).getNotiDao().insertOrReplaceInTx(noti);
        sendACK(notiMsgMod.getId());
    }

    private void sendUpdateNotiListBroadCast(NotiMsgMod notiMsgMod) {
        Intent intent = new Intent();
        intent.setAction("UPDATE_NOTI");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        if (AppUtils.isBackground(mContext)) {
            sendNewMsgNotification(notiMsgMod);
        }
        //数字标签。
        int chatMsgUread = new ChatManager(mContext).getAllUnread();
        int notiUnread = getUnread(NotiManager.TYPE_ALL);
        EventBus.getDefault().post(new NewMsgEvent(chatMsgUread + notiUnread, chatMsgUread, notiUnread));
        EventBus.getDefault().post(new NotiDotEvent(getUnread(NotiManager.TYPE_FEEL), getUnread(NotiManager.TYPE_COMM), getUnread(NotiManager.TYPE_NOTI)));
        ShortcutBadger.with(mContext).count(chatMsgUread + notiUnread);
    }

    private void sendNewMsgNotification(NotiMsgMod notiMsgMod) {
        String content = notiMsgMod.getFromName();
        if (!StringUtils.isBlank(mUserManager.getRemark(notiMsgMod.getFrom()))) {
            content = mUserManager.getRemark(notiMsgMod.getFrom());
        }
        Log.v("noti content", notiMsgMod.getContent());
        switch (notiMsgMod.getType()) {
            case 0:
                content = content + notiMsgMod.getContent();
                break;
            case 1:
                content = content + ":" + notiMsgMod.getContent() + "「" + notiMsgMod.getTag() + "」";
                break;
            case 2:
                content = content + notiMsgMod.getContent();
                break;
            case 4:
                content = content + " 评论：" + notiMsgMod.getContent();
                break;
            case 5:
                content = content + notiMsgMod.getContent();
                break;
            case 6:
                content = notiMsgMod.getContent();
                break;
            case 7:
                content = notiMsgMod.getContent();
                break;
            case 8:
                content = content + notiMsgMod.getContent();
                break;
            case 9:
                content = content + notiMsgMod.getContent();
                break;
            case 10:
                content = notiMsgMod.getDesc() + notiMsgMod.getContent();
                break;
            default:
                return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Young").setContentText(content);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        Intent resultIntent = new Intent(mContext, MyHereDetailActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(AppContext context) {
        this.mContext = context;
    }

    public List<NotiMsgMod> getNotiList(int notiType) {
        List<Noti> notiList = new ArrayList<>();
        List<NotiMsgMod> r = null;
        switch (notiType) {
            case TYPE_ALL:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .orderDesc(NotiDao.Properties.C_time)
                        .list();
                break;
            case TYPE_FEEL:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_type.in(0, 1))
                        .orderDesc(NotiDao.Properties.C_time)
                        .list();
                break;
            case TYPE_COMM:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_type.in(4))
                        .orderDesc(NotiDao.Properties.C_time)
                        .list();
                break;
            case TYPE_NOTI:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_type.in(2, 3, 5, 6, 7, 10, 9, 8))
                        .orderDesc(NotiDao.Properties.C_time)
                        .list();
                break;
            default:
                r = new ArrayList<>();
                return r;
        }
        r = new ArrayList<>();
        for (int i = 0; i < notiList.size(); i++) {
            NotiMsgMod notiMsgMod = NotiMsgMod.notiToMod(notiList.get(i));
            r.add(notiMsgMod);
        }
        return r;
    }

    public synchronized void clearUnread(int notiType) {
        List<Noti> notiList = new ArrayList<>();
        switch (notiType) {
            case TYPE_ALL:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false))
                        .list();
                Log.v(TAG, "clear all");
                break;
            case TYPE_FEEL:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(0, 1))
                        .list();
                Log.v(TAG, "clear feel");
                break;
            case TYPE_COMM:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(4))
                        .list();
                Log.v(TAG, "clear comm");
                break;
            case TYPE_NOTI:
                notiList = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(2, 3, 5, 6, 7, 10, 9, 8))
                        .list();
                Log.v(TAG, "clear noti");
                break;
            default:
                return;
        }
        for (int i = 0; i < notiList.size(); i++) {
            notiList.get(i).setC_read(true);
        }
        mDBManager.getDaoSession(mContext).getNotiDao().updateInTx(notiList);
        int chatMsgUread = new ChatManager(mContext).getAllUnread();
        int notiUnread = getUnread(NotiManager.TYPE_ALL);
        EventBus.getDefault().post(new NewMsgEvent(chatMsgUread + notiUnread, chatMsgUread, notiUnread));
        EventBus.getDefault().post(new NotiDotEvent(getUnread(NotiManager.TYPE_FEEL), getUnread(NotiManager.TYPE_COMM), getUnread(NotiManager.TYPE_NOTI)));
        ShortcutBadger.with(mContext).count(chatMsgUread + notiUnread);
    }

    public int getUnread(int notiType) {
        long r = 0;
        switch (notiType) {
            case TYPE_ALL:
                r = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false))
                        .count();
                break;
            case TYPE_FEEL:
                r = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(0, 1))
                        .count();
                break;
            case TYPE_COMM:
                r = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(4))
                        .count();
                break;
            case TYPE_NOTI:
                r = mDBManager.getDaoSession(mContext).getNotiDao().queryBuilder()
                        .where(NotiDao.Properties.C_read.eq(false), NotiDao.Properties.C_type.in(2, 3, 5, 6, 7, 10, 9, 8))
                        .count();
                break;
            default:
                return (int) r;
        }
        return (int) r;
    }

    private void sendACK(String id) {
        Intent intent = new Intent(mContext, MsgService.class);
        intent.putExtra("msgId", id);
        intent.putExtra("userId", mUserManager.getLoginedUserMod().getId());
        intent.setAction("/notification/ack");
        mContext.startService(intent);
    }
}
