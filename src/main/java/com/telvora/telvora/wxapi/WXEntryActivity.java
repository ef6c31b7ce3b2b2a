/*
 * For a successful sign-in, the activity exchanges WeChat's code for a token, and the token for
 * the user's profile, using two chained Volley requests on one queue. It then passes that profile
 * to UserManager.loginWithWX. A failure at any step shows 登录失败！ and closes the screen, and every
 * login outcome also ends in finish. onCreate and onNewIntent both pass their intent to the same
 * IWXAPI, which calls back onReq or onResp on this activity.
 */
package com.telvora.telvora.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.register.FirstEditActivity;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONObject;

/**
 * WeChat's callback screen (WeChat requires this name). A sign-in answer logs in with the WeChat
 * profile: a known user goes to the main screen, a new one (201) to FirstEditActivity. A share
 * answer just closes it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Host of WeChat's OAuth API (access_token and userinfo); the tests and the start command set it.
     */
    public static String OAUTH_HOST = "https://api.weixin.qq.com/";

    /**
     * Created in onCreate and reused by onNewIntent, so an intent delivered to an instance that is
     * already running is also handled.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled, so later reads do not return the
        // first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests that come from WeChat are ignored, and nothing here calls finish for them.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any answer other than a successful sign-in closes the screen with no message, such as a
        // share result or a sign-in that was cancelled or denied.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        // WeChat's OAuth step: the code gives an access token and the openid, these the user's
        // profile {openid, unionid, nickname, sex, headimgurl}.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Used by both requests and by the missing-token case: it stops the queue so no further
        // request is sent, then shows a toast and closes.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
                ToastUtils.show(getApplicationContext(), "登录失败！");
                finish();
            }
        };
        // The second request is added only inside this listener, so it always has the token and
        // openid from this answer.
        queue.add(new JsonObjectRequest(OAUTH_HOST + "sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID"
                + "&secret=YOUR_WECHAT_APP_SECRET&code=" + ((SendAuth.Resp) resp).code + "&grant_type=authorization_code",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject token) {
                // An answer that arrives but lacks access_token takes the same failure path, with
                // its JSON body as the error message.
                if (token.optString("access_token").isEmpty()) {
                    errorListener.onErrorResponse(new VolleyError(token.toString()));
                    return;
                }
                queue.add(new JsonObjectRequest(OAUTH_HOST + "sns/userinfo?access_token=" + token.optString("access_token")
                        + "&openid=" + token.optString("openid"), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject userInfo) {
                        // The queue was made for this single sign-in, so it is stopped as soon as
                        // the profile arrives.
                        queue.stop();
                        login(userInfo);
                    }
                }, errorListener));
            }
        }, errorListener));
    }

    /**
     * CODE_SUCCESS opens the main screen. CODE_NEED_BIND opens FirstEditActivity with the server's
     * user id and the whole WeChat profile as JSON text. Any other code only closes the screen,
     * without a message.
     */
    private void login(final JSONObject userInfo) {
        new UserManager(this).loginWithWX(userInfo, new ResponseListener<UserMod>() {
            @Override
            public void onSuccess(int code, UserMod userMod) {
                if (code == APIManager.CODE_SUCCESS) {
                    startActivity(new Intent(WXEntryActivity.this, MyHereDetailActivity.class));
                } else if (code == APIManager.CODE_NEED_BIND) {
                    Intent intent = new Intent(WXEntryActivity.this, FirstEditActivity.class);
                    intent.putExtra("id", userMod.getId());
                    // FirstEditActivity reads this to prefill its form; the tests read its
                    // nickname and headimgurl.
                    intent.putExtra("userInfo", userInfo.toString());
                    startActivity(intent);
                }
                // Runs for every success code, so the screen closes even when no activity was
                // started.
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(getApplicationContext(), "登录失败！");
                finish();
            }
        });
    }
}
