/*
 * Entry screen that tints the status bar and offers three ways in: WeChat authorization, phone
 * login and phone registration. When the starting intent carries "OTHER_DEVICE_LOGIN", it first
 * shows a notice.
 */
package com.telvora.telvora.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

public class LoginActivity extends BaseActivity {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Tints the status bar with the statusbar_bg colour resource.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);

        // 显示有关在其它设备被登录过的信息
        if (getIntent().getStringExtra("OTHER_DEVICE_LOGIN") != null) {
            // The positive button's listener is empty; AlertDialog buttons close the dialog by
            // default, so tapping it only closes the notice.
            Dialog mAlertDialog = new AlertDialog.Builder(this).setMessage("您已在其它设备登录！").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            mAlertDialog.show();
        }
    }

    /**
     * Registers the app id, then sends a WeChat auth request for user info. The reply comes back
     * asynchronously carrying the same state "telvora"; nothing is returned here.
     */
    public void onClickWeiXinLogin(View v) {
        // A new IWXAPI is created and registered on each tap before the request is sent.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "telvora";
        api.sendReq(req);
    }

    public void onClickLogin(View v) {
        // This screen is not finished, so Back from phone login returns here.
        Intent mIntent = new Intent(this, LoginWithPhoneActivity.class);
        startActivity(mIntent);
    }

    public void onClickRegister(View v) {
        // Like phone login, this leaves this screen on the stack.
        Intent mIntent = new Intent(this, RegisterWithPhoneActivity.class);
        startActivity(mIntent);
    }

}
