// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the sign-in/share service. There is no WeChat
// app here, so the stand-in answers itself, the way WeChat does: sendReq starts the app's own
// callback activity <package>.wxapi.WXEntryActivity with extras holding the answer (a successful
// sign-in with a fresh one-time authorization code and the request's state, or a successful
// share), and handleIntent turns those extras back into SendAuth.Resp / SendMessageToWX.Resp for
// the activity's IWXAPIEventHandler.onResp. A code is "<account>.<nonce>": <account> is this
// install's WeChat account (made once, kept in SharedPreferences), which the OAuth stand-in of
// stubs/server reads from it.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context);
    }

    private static class StandInApi implements IWXAPI {
        private static final String EXTRA_TYPE = "wxstandin_type";
        private static final String EXTRA_ERR_CODE = "wxstandin_err_code";
        private static final String EXTRA_TRANSACTION = "wxstandin_transaction";
        private static final String EXTRA_CODE = "wxstandin_code";
        private static final String EXTRA_STATE = "wxstandin_state";

        private final Context mContext;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = new Intent();
            String pkg = mContext.getPackageName();
            intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra(EXTRA_TYPE, req.getType());
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                intent.putExtra(EXTRA_CODE, account() + "." + UUID.randomUUID().toString().replace("-", ""));
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            } else if (!(req instanceof SendMessageToWX.Req)) {
                return false;
            }
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w("WXAPI", "no wxapi.WXEntryActivity in " + pkg);
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                return false;
            }
            BaseResp resp;
            if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else {
                resp = new SendMessageToWX.Resp();
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }

        /** This device's WeChat account: an id made once per install. */
        private String account() {
            SharedPreferences prefs = mContext.getSharedPreferences("wx_standin", Context.MODE_PRIVATE);
            String openId = prefs.getString("openid", null);
            if (openId == null) {
                openId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("openid", openId).apply();
            }
            return openId;
        }
    }
}
