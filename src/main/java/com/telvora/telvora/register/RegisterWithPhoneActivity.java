/*
 * Collects a phone number and, if its trimmed length is 11 characters, opens AddUserInfoActivity
 * with it as the "tel" extra.
 */
package com.telvora.telvora.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.util.ToastUtils;

public class RegisterWithPhoneActivity extends BaseActivity {
    private EditText mEtPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_phone);

        mEtPhone = (EditText) findViewById(R.id.et_phone);
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickNext(View view) {
        String phone = mEtPhone.getText().toString().trim();
        // Only the length is checked, so any 11 characters pass; a failure shows a toast and stays
        // on this screen.
        if (phone.length() != 11) {
            ToastUtils.show(this, "手机号码格式不对哦~");
        } else {
            Intent mIntent = new Intent(this, AddUserInfoActivity.class);
            mIntent.putExtra("tel", phone);
            startActivity(mIntent);
        }
    }

}
