/*
 * Phone-and-SMS-code login screen that also serves as the base class for PhoneActivity, which
 * swaps the layout through getLayoutId and reuses the two input fields, the UserManager and the
 * get-code handler. Both buttons check the input locally, call UserManager with Volley listeners
 * and report the answer in toasts. A successful login stores the user, records this device's push
 * id, starts MsgService and opens MyHereDetailActivity as a fresh task.
 */
package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with a phone number and the SMS code the server sends to it.
 */
public class LoginWithPhoneActivity extends BaseActivity {
    /**
     * Protected so subclasses reuse them; both views must exist in whatever layout getLayoutId
     * returns, or these fields end up null.
     */
    protected EditText mEtPhone;
    protected EditText mEtCode;
    protected UserManager mUserManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the overridable getLayoutId, so a subclass gets its own layout
        // with the same field setup and without repeating onCreate.
        setContentView(getLayoutId());

        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtCode = (EditText) findViewById(R.id.et_code);
        mUserManager = new UserManager(getApplicationContext());
    }

    protected int getLayoutId() {
        return R.layout.activity_login_with_phone;
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickGetCode(View view) {
        String phone = mEtPhone.getText().toString().trim();
        // Only the length is checked, after trimming the ends: any 11-character text passes,
        // digits or not, and a shorter or longer one never reaches the server.
        if (phone.length() != 11) {
            ToastUtils.show(this, "手机号码格式不对哦~");
            return;
        }
        mUserManager.getValidCode(phone, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any answer whose code differs from CODE_SUCCESS is reported as a failed send.
                if (response.optInt("code") == APIManager.CODE_SUCCESS) {
                    ToastUtils.show(LoginWithPhoneActivity.this, "验证码已发送");
                } else {
                    ToastUtils.show(LoginWithPhoneActivity.this, "验证码发送失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(LoginWithPhoneActivity.this, "网络错误！");
            }
        });
    }

    public void onClickLogin(View view) {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        if (phone.length() != 11 || code.length() == 0) {
            ToastUtils.show(this, "请输入手机号和验证码");
            return;
        }
        // The dialog is dismissed first in both the response and the error callback, so every
        // finished request closes it.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "登录中...");
        mUserManager.loginWithPhoneNum(phone, code, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // getInt throws when "code" is missing, and getJSONObject below throws when
                    // "content" is missing; both land in the catch and show the network-error
                    // toast.
                    switch (response.getInt("code")) {
                        case APIManager.CODE_SUCCESS:
                            // The server's content becomes the stored user; it is then read back
                            // as a UserMod so the push id can be set on it and the record saved a
                            // second time.
                            mUserManager.saveLoginedUserMod(response.getJSONObject("content"));
                            // This device's push id, as MiPushReceiver sets it for a logged-in user:
                            // MsgService announces it, so a login elsewhere logs this one out.
                            UserMod mod = mUserManager.getLoginedUserMod();
                            mod.setRegId(AppContext.REG_ID);
                            mUserManager.saveLoginedUserMod(mod);
                            // Runs after the second save, so by then the stored user already
                            // carries the push id.
                            mUserManager.updateRegId();
                            startService(new Intent(getApplicationContext(), MsgService.class));
                            Intent intent = new Intent(getApplicationContext(), MyHereDetailActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops the existing task, so back
                            // from the feed screen cannot return to this login; finish() ends this
                            // activity as well.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            break;
                        case APIManager.CODE_VCODE_ERROR:
                            ToastUtils.show(LoginWithPhoneActivity.this, "验证码错误");
                            break;
                        // Every code other than the two above shows this same toast.
                        default:
                            ToastUtils.show(LoginWithPhoneActivity.this, "该手机号还没有注册");
                            break;
                    }
                } catch (JSONException e) {
                    ToastUtils.show(LoginWithPhoneActivity.this, "网络错误！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastUtils.show(LoginWithPhoneActivity.this, "网络错误！");
            }
        });
    }
}
