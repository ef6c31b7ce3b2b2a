// Stand-in for the Umeng update SDK (com.umeng.update): the update dialog, a plain dialog over a
// see-through screen. Its buttons call the listener given to UmengUpdateAgent.setDialogListener
// with Umeng's statuses (5 update, 6 not now, 7 ignore) and close it.
package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class UpdateDialogActivity extends Activity {
    static final String EXTRA_VERSION = "umeng_newest_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this).setTitle("发现新版本")
                .setMessage("新版本 " + getIntent().getIntExtra(EXTRA_VERSION, 0) + " 已发布")
                .setCancelable(false)
                .setPositiveButton("立即更新", new Button(5))
                .setNegativeButton("以后再说", new Button(6))
                .setNeutralButton("忽略该版", new Button(7))
                .show();
    }

    private class Button implements DialogInterface.OnClickListener {
        private final int mStatus;

        Button(int status) {
            mStatus = status;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (UmengUpdateAgent.sDialogListener != null) {
                UmengUpdateAgent.sDialogListener.onClick(mStatus);
            }
            finish();
        }
    }
}
