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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.QiniuUploadHelper;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.userpage.SetAvatarFragment;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.impl.components.base.TuSdkHelperComponent;

/**
 * First profile step of a WeChat sign-up the server answered 201 (extra "id"): nickname, sex and
 * avatar, filled in from the WeChat profile (extra "userInfo", JSON) when given. The avatar is the
 * picture taken here, else the WeChat one; then on to SecondEditActivity.
 */
public class FirstEditActivity extends BaseActivity {
    /**
     * Path of the edited avatar picture, written by SetAvatarFragment.
     */
    public static String uploadFilePath;

    private String id;
    private String mSex;
    private String mHeadImgUrl;
    private EditText mEtUname;
    private ImageView mIvAvatar;
    private TextView mTvMale;
    private TextView mTvFemale;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_edit);

        id = getIntent().getStringExtra("id");
        mEtUname = (EditText) findViewById(R.id.et_uname);
        mIvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mTvMale = (TextView) findViewById(R.id.tv_male);
        mTvFemale = (TextView) findViewById(R.id.tv_female);
        uploadFilePath = null;

        String userInfo = getIntent().getStringExtra("userInfo");
        if (userInfo != null) {
            try {
                JSONObject json = new JSONObject(userInfo);
                mEtUname.setText(json.optString("nickname"));
                // WeChat uses the same numbers: 1 male, 2 female (0 unknown).
                String sex = json.optString("sex");
                if ("1".equals(sex) || "2".equals(sex)) {
                    setSex(sex);
                }
                mHeadImgUrl = json.optString("headimgurl");
                if (!StringUtils.isBlank(mHeadImgUrl)) {
                    ImageLoader.getInstance().displayImage(mHeadImgUrl, mIvAvatar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    public void onClickDone(View view) {
        final String uname = mEtUname.getText().toString().trim();
        if (StringUtils.isBlank(uname)) {
            ToastUtils.show(this, "请输入昵称~");
        } else if (mSex == null) {
            ToastUtils.show(this, "请选择性别~");
        } else if (uploadFilePath == null && StringUtils.isBlank(mHeadImgUrl)) {
            ToastUtils.show(this, "请设置头像~");
        } else {
            mProgressDialog = ProgressDialog.show(this, null, "保存中...");
            UpCompletionHandler handler = new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info != null && info.isOK()) {
                        save(uname, key);
                    } else {
                        mProgressDialog.dismiss();
                        ToastUtils.show(FirstEditActivity.this, "网络错误！");
                    }
                }
            };
            if (uploadFilePath != null) {
                QiniuUploadHelper.qiniuUpload(new File(uploadFilePath), 0, handler, null);
            } else {
                APIManager.getInstance().uploadAvatar(mHeadImgUrl, handler, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(int code, Object o) {
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Called from uploadAvatar's download thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                                ToastUtils.show(FirstEditActivity.this, "网络错误！");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Same request as EditMainFragment/SexFragment (User/updateUserInfo with the fields to change),
     * for the user id given; the user it answers is stored as the logged-in one.
     */
    private void save(String uname, String avatar) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", id);
            para.put("uname", uname);
            para.put("sex", mSex);
            para.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIManager.getInstance().sendRequest(UserManager.C, "updateUserInfo", para.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressDialog.dismiss();
                        if (response.optInt("code") == APIManager.CODE_SUCCESS) {
                            // Stored and started the way a registration is (AddUserInfoActivity).
                            new UserManager(FirstEditActivity.this).saveLoginedUserMod(response.optJSONObject("content"));
                            startService(new Intent(FirstEditActivity.this, MsgService.class));
                            Intent intent = new Intent(FirstEditActivity.this, SecondEditActivity.class);
                            intent.putExtra("id", id);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.show(FirstEditActivity.this, "未知错误！");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mProgressDialog.dismiss();
                        ToastUtils.show(FirstEditActivity.this, "网络错误！");
                    }
                });
    }
}
