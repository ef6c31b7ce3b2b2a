/*
 * Starts the app's shared services and restores seven cached collections that are stored in
 * SharedPreferences as JSON. onCreate first sets up APIManager and the image loader. It then calls
 * load for each cache with the preference key, the full generic Gson type and an empty default,
 * and registers with MiPush last. The getters return the instances loaded here rather than copies,
 * so a change made through one getter is seen by every other caller. Nothing in this class writes
 * the caches back.
 */
package com.telvora.telvora;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.model.ChatListItemMod;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.PreferencesUtils;
import com.telvora.telvora.util.StringUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.lasque.tusdk.TuApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: sets up the API, the image loader and push, and holds the caches that the
 * managers keep in SharedPreferences (UserManager and DBManager write them; they are read back here).
 */
public class AppContext extends TuApplication {

    public static String REG_ID;

    public static String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    public static String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private Map<String, UserMod> mUserMap;
    private Map<String, String> mUserRemarkMap;
    private List<ContactListItemMod> mFriendList;
    private List<ContactListItemMod> mFollowerList;
    private List<ContactListItemMod> mFollowingList;
    private List<ChatListItemMod> mChatList;
    private List<NotiMsgMod> mNotiList;

    @Override
    public void onCreate() {
        super.onCreate();

        APIManager.newInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Each anonymous TypeToken subclass keeps the full generic type, such as HashMap<String,
        // UserMod>. Gson therefore builds UserMod values instead of plain maps. Each preference
        // key is spelled like the field it fills.
        mUserMap = load("mUserMap", new TypeToken<HashMap<String, UserMod>>() {}.getType(), new HashMap<String, UserMod>());
        mUserRemarkMap = load("mUserRemarkMap", new TypeToken<HashMap<String, String>>() {}.getType(), new HashMap<String, String>());
        mFriendList = load("mFriendList", new TypeToken<ArrayList<ContactListItemMod>>() {}.getType(), new ArrayList<ContactListItemMod>());
        mFollowerList = load("mFollowerList", new TypeToken<ArrayList<ContactListItemMod>>() {}.getType(), new ArrayList<ContactListItemMod>());
        mFollowingList = load("mFollowingList", new TypeToken<ArrayList<ContactListItemMod>>() {}.getType(), new ArrayList<ContactListItemMod>());
        mChatList = load("mChatList", new TypeToken<ArrayList<ChatListItemMod>>() {}.getType(), new ArrayList<ChatListItemMod>());
        mNotiList = load("mNotiList", new TypeToken<ArrayList<NotiMsgMod>>() {}.getType(), new ArrayList<NotiMsgMod>());

        MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
    }

    /**
     * Returns the parsed value, or the given empty default when the stored string is blank or Gson
     * yields null (for example, for a stored "null"). Every field set in onCreate is therefore
     * non-null. A string that fails to parse is not caught here.
     */
    private <T> T load(String key, Type type, T empty) {
        String json = PreferencesUtils.getString(this, key);
        if (StringUtils.isBlank(json)) {
            return empty;
        }
        T value = new Gson().fromJson(json, type);
        return value == null ? empty : value;
    }

    /**
     * Returns the map loaded in onCreate, not a copy, so entries added through it are visible to
     * every caller.
     */
    public Map<String, UserMod> getUserMap() {
        return mUserMap;
    }

    public Map<String, String> getUserRemarkMap() {
        return mUserRemarkMap;
    }

    public List<ContactListItemMod> getFriendList() {
        return mFriendList;
    }

    public List<ContactListItemMod> getFollowerList() {
        return mFollowerList;
    }

    public List<ContactListItemMod> getFollowingList() {
        return mFollowingList;
    }

    public List<ChatListItemMod> getChatList() {
        return mChatList;
    }

    public List<NotiMsgMod> getNotiList() {
        return mNotiList;
    }
}
