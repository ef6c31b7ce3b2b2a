/*
 * Confirmation dialog for removing a post. The first tap on confirm disables the button and calls
 * PostManager.removePost with the pid and uid extras. Each callback shows a toast with the outcome
 * and closes the dialog. Only a success reported as true sets RESULT_OK and posts the feed reload.
 */
package com.telvora.telvora.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.event.RefreshFeedListEvent;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

/**
 * Asks before removing one's own post. Extras: "pid", "uid" and, from the feed list, "position".
 * After the server removed it, the result is RESULT_OK with the same "position", and the home
 * feed reloads (RefreshFeedListEvent).
 */
public class ConfirmRemoveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_dialog);
        ((TextView) findViewById(R.id.tv_confirm_text)).setText("确定要删除这条内容吗？");
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final View btnConfirm = findViewById(R.id.btn_confirm);
        ((TextView) btnConfirm).setText("删除");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so repeated taps cannot send it twice. It is never
                // re-enabled, because every callback finishes the activity.
                btnConfirm.setEnabled(false);
                remove();
            }
        });
    }

    private void remove() {
        final Intent intent = getIntent();
        new PostManager(this).removePost(intent.getStringExtra("pid"), intent.getStringExtra("uid"),
                new ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean ok) {
                        if (ok) {
                            ToastUtils.show(ConfirmRemoveActivity.this, "删除成功！");
                            Intent data = new Intent();
                            // Echoes the caller's position, or -1 when the caller gave none, so
                            // the caller knows which row went away.
                            data.putExtra("position", intent.getIntExtra("position", -1));
                            setResult(RESULT_OK, data);
                            EventBus.getDefault().post(new RefreshFeedListEvent());
                        } else {
                            ToastUtils.show(ConfirmRemoveActivity.this, "删除失败");
                        }
                        // Closes after a false result too. No result is set in that case, so the
                        // caller gets the default cancelled result.
                        finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(ConfirmRemoveActivity.this, "网络错误,删除失败");
                        finish();
                    }
                });
    }
}
