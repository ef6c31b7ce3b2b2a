package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.QiniuUploadHelper;
import com.telvora.telvora.R;
import com.telvora.telvora.UserAgreementActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.userpage.SetAvatarFragment;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.impl.components.base.TuSdkHelperComponent;

/**
 * Register step 2 for the phone number from step 1 (extra "tel"): SMS code, nickname, sex and
 * avatar. The avatar is uploaded first, then the account is registered with its key.
 */
public class AddUserInfoActivity extends BaseActivity {
    /**
     * Path of the edited avatar picture, written by SetAvatarFragment.
     */
    public static String uploadFilePath;

    private String tel;
    private String mSex;
    private EditText mEtCode;
    private EditText mEtUname;
    private ImageView mIvAvatar;
    private TextView mTvMale;
    private TextView mTvFemale;
    private UserManager mUserManager;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_info);

        tel = getIntent().getStringExtra("tel");
        mEtCode = (EditText) findViewById(R.id.et_code);
        mEtUname = (EditText) findViewById(R.id.et_uname);
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mTvMale = (TextView) findViewById(R.id.tv_male);
        mTvFemale = (TextView) findViewById(R.id.tv_female);
        mUserManager = new UserManager(this);
        // A picture left from an earlier screen is not this form's avatar.
        uploadFilePath = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from SetAvatarFragment: show the picture it saved.
        if (uploadFilePath != null) {
            mIvAvatar.setImageBitmap(BitmapFactory.decodeFile(uploadFilePath));
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickAvatar(View view) {
        new TuSdkHelperComponent(this).presentModalNavigationActivity(new SetAvatarFragment(), true);
    }

    public void onClickMale(View view) {
        setSex("1");
    }

    public void onClickFemale(View view) {
        setSex("2");
    }

    private void setSex(String sex) {
        mSex = sex;
        mTvMale.setBackgroundResource("1".equals(sex) ? R.color.reg_sex_selected : R.color.light_gray);
        mTvFemale.setBackgroundResource("2".equals(sex) ? R.color.reg_sex_selected : R.color.light_gray);
    }

    public void onClickAgreement(View view) {
        startActivity(new Intent(this, UserAgreementActivity.class));
    }

    public void onClickGetCode(View view) {
        mUserManager.getValidCode(tel, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") == APIManager.CODE_SUCCESS) {
                    ToastUtils.show(AddUserInfoActivity.this, "验证码已发送~");
                } else {
                    ToastUtils.show(AddUserInfoActivity.this, "验证码发送失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(AddUserInfoActivity.this, "网络错误！");
            }
        });
    }

    public void onClickDone(View view) {
        final String validCode = mEtCode.getText().toString().trim();
        final String uname = mEtUname.getText().toString().trim();
        if (StringUtils.isBlank(validCode)) {
            ToastUtils.show(this, "请输入验证码~");
        } else if (StringUtils.isBlank(uname)) {
            ToastUtils.show(this, "请输入昵称~");
        } else if (mSex == null) {
            ToastUtils.show(this, "请选择性别~");
        } else if (uploadFilePath == null) {
            ToastUtils.show(this, "请设置头像~");
        } else {
            mProgressDialog = ProgressDialog.show(this, null, "注册中...");
            // QiniuUploadHelper sends through APIManager and does not use the queue argument.
            QiniuUploadHelper.qiniuUpload(new File(uploadFilePath), 0, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info == null || !info.isOK()) {
                        mProgressDialog.dismiss();
                        ToastUtils.show(AddUserInfoActivity.this, "头像上传失败！");
                        return;
                    }
                    register(validCode, uname, key);
                }
            }, null);
        }
    }

    private void register(String validCode, String uname, String avatar) {
        mUserManager.register(tel, validCode, uname, mSex, avatar, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressDialog.dismiss();
                try {
                    switch (response.getInt("code")) {
                        case APIManager.CODE_SUCCESS:
                            // Stored and started the way a login is (UserManager.loginWithWX).
                            JSONObject content = response.getJSONObject("content");
                            mUserManager.saveLoginedUserMod(content);
                            // This device's push id, as MiPushReceiver sets it for a logged-in user.
                            UserMod mod = mUserManager.getLoginedUserMod();
                            mod.setRegId(AppContext.REG_ID);
                            mUserManager.saveLoginedUserMod(mod);
                            mUserManager.updateRegId();
                            startService(new Intent(AddUserInfoActivity.this, MsgService.class));
                            Intent intent = new Intent(AddUserInfoActivity.this, SecondEditActivity.class);
                            intent.putExtra("id", content.getString("id"));
                            startActivity(intent);
                            finish();
                            break;
                        case APIManager.CODE_VCODE_ERROR:
                            ToastUtils.show(AddUserInfoActivity.this, "验证码错误！");
                            break;
                        case APIManager.CODE_USER_EXIST:
                            ToastUtils.show(AddUserInfoActivity.this, "该手机号已注册！");
                            break;
                        default:
                            ToastUtils.show(AddUserInfoActivity.this, "未知错误！");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(AddUserInfoActivity.this, "未知错误！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressDialog.dismiss();
                ToastUtils.show(AddUserInfoActivity.this, "网络错误！");
            }
        });
    }
}
