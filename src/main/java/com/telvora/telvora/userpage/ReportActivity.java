/*
 * Report form made of a radio group of reasons and a submit button. onClickSubmit requires a
 * checked reason, builds JSON content holding the reported id and the reason's label, and sends it
 * with the reporter's uid and TYPE_USER through SysFuncManager.report. The answer arrives through
 * a ResponseListener that closes the progress dialog, then either finishes the screen or toasts a
 * failure.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.SysFuncManager;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports another user (extras "uid" = the reporter, "otherId" = the reported user) with a chosen
 * reason, through SysFunc/report with type TYPE_USER.
 */
public class ReportActivity extends BaseActivity {
    /**
     * Report type for a user; posts are reported with "1".
     */
    private static final String TYPE_USER = "2";

    private RadioGroup mRgReason;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        mRgReason = (RadioGroup) findViewById(R.id.rg_reason);
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickSubmit(View v) {
        // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById finds no
        // view for that id, so null here means no reason was chosen.
        RadioButton checked = (RadioButton) findViewById(mRgReason.getCheckedRadioButtonId());
        if (checked == null) {
            ToastUtils.show(this, "请选择举报原因");
            return;
        }
        JSONObject content = new JSONObject();
        // put throws only for a null key or a non-finite number, which these string values never
        // are.
        try {
            content.put("otherId", getIntent().getStringExtra("otherId"));
            // The reason sent is the button's displayed label, so changing that label text changes
            // what the server receives.
            content.put("reason", checked.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mProgressDialog = ProgressDialog.show(this, null, "提交中...");
        // The content goes as one JSON string, not as a nested object.
        new SysFuncManager(this).report(getIntent().getStringExtra("uid"), TYPE_USER, content.toString(),
                new ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean ok) {
                        mProgressDialog.dismiss();
                        // A false result keeps the screen open with the chosen reason, so the user
                        // can submit again.
                        if (ok) {
                            ToastUtils.show(ReportActivity.this, "举报成功，我们会尽快处理");
                            finish();
                        } else {
                            ToastUtils.show(ReportActivity.this, "举报失败，请稍后再试");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mProgressDialog.dismiss();
                        ToastUtils.show(ReportActivity.this, "网络错误！");
                    }
                });
    }
}
