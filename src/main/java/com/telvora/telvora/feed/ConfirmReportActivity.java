/*
 * Confirmation dialog for reporting a post. Confirm disables itself, wraps the post id in a JSON
 * object and sends it through SysFuncManager.report with the reporter's uid and the type extra.
 * Each callback shows a toast with the outcome and closes the dialog. No result is set for the
 * caller.
 */
package com.telvora.telvora.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.SysFuncManager;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks before reporting someone else's post. Extras: "content" (the post id), "uid" (me) and
 * "type" ("1" = post). The report sends content as the object {"pid": content}.
 */
public class ConfirmReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_dialog);
        ((TextView) findViewById(R.id.tv_confirm_text)).setText("确定要举报这条内容吗？");
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final View btnConfirm = findViewById(R.id.btn_confirm);
        ((TextView) btnConfirm).setText("举报");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot send a duplicate report. It stays disabled
                // because every callback finishes the activity.
                btnConfirm.setEnabled(false);
                report();
            }
        });
    }

    private void report() {
        Intent intent = getIntent();
        JSONObject content = new JSONObject();
        try {
            // If the "content" extra is missing, put with a null value removes the key, and the
            // report is sent as an empty object {}.
            content.put("pid", intent.getStringExtra("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SysFuncManager(this).report(intent.getStringExtra("uid"), intent.getStringExtra("type"),
                content.toString(), new ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean ok) {
                        ToastUtils.show(ConfirmReportActivity.this, ok ? "举报成功，我们会尽快处理" : "举报失败");
                        finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(ConfirmReportActivity.this, "网络错误,举报失败");
                        finish();
                    }
                });
    }
}
