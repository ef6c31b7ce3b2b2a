package com.telvora.telvora.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telvora.telvora.AppContext;
import com.telvora.telvora.db.greendao.Chat;
import com.telvora.telvora.db.greendao.DaoMaster;
import com.telvora.telvora.db.greendao.DaoSession;
import com.telvora.telvora.db.greendao.Message;
import com.telvora.telvora.db.greendao.Noti;
import com.telvora.telvora.model.ChatListItemMod;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.util.PreferencesUtils;

public class DBManager {
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private AppContext mContext;
    private static String DATABASE_NAME = "Telvora";
    private static final String TAG = "DBManager";
    private UserManager mUserManager;

    public DBManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
        mUserManager = new UserManager(context);
        if (mUserManager.getLoginedUserMod() != null) {
            String userId = mUserManager.getLoginedUserMod().getId();
            synchronized (DBManager.class) {
                if (!TextUtils.equals(DATABASE_NAME, userId)) {
                    DATABASE_NAME = userId;
                    daoMaster = null;
                    daoSession = null;
                }
            }
        }
    }

    private static synchronized DaoMaster getDaoMaster(Context context) {
        if (daoMaster == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DATABASE_NAME, null) {
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Keeps the stored chats and notifications; only tables that are new are created.
                    DaoMaster.createAllTables(db, true);
                }
            };
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return daoMaster;
    }

    public static synchronized DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster(context);
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    public void fileDataToDB() {
        notiToDB();
        chatToDB();
    }

    private void chatToDB() {
        int length = mContext.getChatList().size();
        if (length == 0) {
            Log.d(TAG, "no chat data to transmit");
        } else {
            Chat[] chats = new Chat[length];
            for (int i = 0; i < length; i++) {
                ChatListItemMod mod = mContext.getChatList().get(i);
                chats[i] = mod.toChat();
                chats[i].setC_id(chats[i].getC_uid());
                Message[] messages = new Message[mod.getChatting().size()];
                for (int j = 0; j < mod.getChatting().size(); j++) {
                    ChatMsgMod chatMsgMod = mod.getChatting().get(j);
                    messages[j] = chatMsgMod.toMessage();
                    messages[j].setC_read(true);
                }
                //messages to db
                getDaoSession(mContext).getMessageDao().insertOrReplaceInTx(messages);
            }

            //chats to db
            getDaoSession(mContext).getChatDao().insertOrReplaceInTx(chats);

            //clear the chat list stored in preference
            PreferencesUtils.putString(mContext, "mChatList", "");

        }

    }

    private void notiToDB() {
        int length = mContext.getNotiList().size();
        if (length == 0) {
            Log.d(TAG, "no noti data to transmit");
        } else {
            Noti[] notis = new Noti[length];
            for (int i = 0; i < length; i++) {
                NotiMsgMod notiMsgMod = mContext.getNotiList().get(i);
                notis[i] = notiMsgMod.toNoti();
                notis[i].setC_read(true);
            }

            //notis to db
            getDaoSession(mContext).getNotiDao().insertOrReplaceInTx(notis);

            //clear the noti list stored in preference
            PreferencesUtils.putString(mContext, "mNotiList", "");
        }
    }


}
