package com.telvora.telvora.manager;

import android.content.Context;

import com.telvora.telvora.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private AppContext mContex;
    private static final String TAG = "ConfigManager";
    public static final String OTHER_DEVICE_LOGIN = "OTHER_DEVICE_LOGIN";
    private UserManager mUserManager;
    public ConfigManager(Context context) {
        this.mContex = (AppContext) context.getApplicationContext();
        mUserManager = new UserManager(mContex);
    }

    public void onNewSystemMsg(JSONObject msgJson) {
        try {
            int type = msgJson.getInt("type");
            switch (type) {
                case 0:
                    mUserManager.loginOut(true);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
