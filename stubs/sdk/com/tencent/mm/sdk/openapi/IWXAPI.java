// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's handle on the WeChat sign-in/share
// service (see WXAPIFactory for what the stand-in does).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

import org.json.JSONObject;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /**
     * Stand-in for WeChat's web sign-in step (code -> access_token -> sns/userinfo), which a real app
     * does over HTTP: the user info {openid, unionid, nickname, sex, headimgurl} of this device's
     * WeChat account.
     */
    JSONObject getUserInfo(String code);
}
