/*
 * Shows one requirement from a JSON object extra: its name, a ticked box when it is met, and a met
 * or not-met label. A missing extra leaves the layout as inflated.
 */
package com.telvora.telvora.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry requirement of an activity. "mData" is the requirement object {name, check}; check
 * tells whether the user already meets it.
 */
public class ActivityInfoRequireActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_info_require);
        String data = getIntent().getStringExtra("mData");
        if (data == null) return;
        try {
            JSONObject require = new JSONObject(data);
            ((TextView) findViewById(R.id.tv_info)).setText(require.optString("name"));
            // A missing "check" reads as false, which shows the requirement as not met.
            boolean check = require.optBoolean("check");
            if (check) {
                ((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.ic_check_box_checked);
            }
            ((TextView) findViewById(R.id.tv_state)).setText(check ? "已满足" : "未满足");
        } catch (JSONException e) {
            // A parse error is only logged; the screen keeps whatever was set before it.
            e.printStackTrace();
        }
    }

    public void onClickBack(View view) {
        finish();
    }
}
