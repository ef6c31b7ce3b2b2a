package com.telvora.telvora.manager;

import android.content.Context;

import com.telvora.telvora.AppContext;
import com.telvora.telvora.util.PreferencesUtils;

public class GuideManager {

    private static final String TAG = "GuideManager";

    private AppContext mContext;

    public static final String GUIDE_FIRST = "GUIDE_FIRST";
    public static final String GUIDE_MENU = "GUIDE_MENU";
    public static final String GUIDE_CHAT = "GUIDE_CHAT";
    public static final String GUIDE_NAV = "GUIDE_NAV";
    public static final String GUIDE_PHOTO_WALL = "GUIDE_PHOTO_WALL";
    public static final String GUIDE_FEEL = "GUIDE_FEEL";
    public static final String GUIDE_USER_INFO_DOT = "GUIDE_USER_INFO_DOT";
    public static final String GUIDE_NAVI_USER_INFO_DOT = "GUIDE_NAVI_USER_INFO_DOT";
    public static final String GUIDE_USER_RULE_DOT = "GUIDE_USER_RULE_DOT";

    public GuideManager(Context context) {
        this.mContext = (AppContext) context.getApplicationContext();
    }


    public boolean isNeedGuide(String guideCode) {
        boolean isNeed = PreferencesUtils.getBoolean(mContext, guideCode, true);
        return isNeed;
    }

    public void iSee(String guideCode) {
        PreferencesUtils.putBoolean(mContext, guideCode, false);
    }
}
