/*
 * Binds a phone number on top of the inherited login screen: LoginWithPhoneActivity's onCreate
 * inflates activity_phone through the overridden getLayoutId, and the get-code button still goes
 * through the inherited onClickGetCode. onClickBind sends the account id, phone and code through
 * UserManager.bind, then either moves on to the next registration step or toasts the reason.
 */
package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONObject;

/**
 * Binds a phone number to the account given by extra "id", checked with an SMS code; on success
 * registration continues with SecondEditActivity.
 */
public class PhoneActivity extends LoginWithPhoneActivity {
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; a missing extra leaves id null, and that null is passed to
        // bind and to SecondEditActivity unchanged.
        id = getIntent().getStringExtra("id");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone;
    }

    public void onClickBind(View view) {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        // Same check as login: exactly 11 characters after trimming and a non-empty code.
        if (phone.length() != 11 || code.length() == 0) {
            ToastUtils.show(this, "请输入手机号和验证码");
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(this, null, "绑定中...");
        mUserManager.bind(id, phone, code, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                // Codes not named below show the unknown-error toast.
                switch (response.optInt("code")) {
                    case APIManager.CODE_SUCCESS:
                        Intent intent = new Intent(PhoneActivity.this, SecondEditActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        // Finishing removes this screen, so back from SecondEditActivity does not
                        // return to the binding form.
                        finish();
                        break;
                    case APIManager.CODE_VCODE_ERROR:
                        ToastUtils.show(PhoneActivity.this, "验证码错误");
                        break;
                    case APIManager.CODE_USER_EXIST:
                        ToastUtils.show(PhoneActivity.this, "该手机号已被使用");
                        break;
                    default:
                        ToastUtils.show(PhoneActivity.this, "未知错误！");
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastUtils.show(PhoneActivity.this, "网络错误！");
            }
        });
    }
}
