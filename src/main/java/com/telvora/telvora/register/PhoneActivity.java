package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONObject;

/**
 * Binds a phone number to the account given by extra "id", checked with an SMS code; on success
 * registration continues with SecondEditActivity.
 */
public class PhoneActivity extends BaseActivity {
    private EditText mEtPhone;
    private EditText mEtCode;
    private UserManager mUserManager;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        id = getIntent().getStringExtra("id");
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtCode = (EditText) findViewById(R.id.et_code);
        mUserManager = new UserManager(getApplicationContext());
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickGetCode(View view) {
        String phone = mEtPhone.getText().toString().trim();
        if (phone.length() != 11) {
            ToastUtils.show(this, "手机号码格式不对哦~");
            return;
        }
        mUserManager.getValidCode(phone, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == APIManager.CODE_SUCCESS) {
                    ToastUtils.show(PhoneActivity.this, "验证码已发送");
                } else {
                    ToastUtils.show(PhoneActivity.this, "验证码发送失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(PhoneActivity.this, "网络错误！");
            }
        });
    }

    public void onClickBind(View view) {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        if (phone.length() != 11 || code.length() == 0) {
            ToastUtils.show(this, "请输入手机号和验证码");
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(this, null, "绑定中...");
        mUserManager.bind(id, phone, code, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                switch (response.optInt("code")) {
                    case APIManager.CODE_SUCCESS:
                        Intent intent = new Intent(PhoneActivity.this, SecondEditActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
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
