/*
 * Fills the rules screen from a JSON object extra. Description, time and judging method go into
 * text views. Then one inflated row per requirement is appended to the requirement container, with
 * the box ticked for requirements already met. A missing extra leaves the layout as inflated.
 */
package com.telvora.telvora.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full rules of an activity. "mData" is the detail's info object
 * {desc, time, judgeMethod, requirement[{name, check}]}.
 */
public class ActivityInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_info);
        String data = getIntent().getStringExtra("mData");
        if (data == null) return;
        try {
            JSONObject info = new JSONObject(data);
            ((TextView) findViewById(R.id.tv_desc)).setText(info.optString("desc"));
            ((TextView) findViewById(R.id.tv_date)).setText(info.optString("time"));
            ((TextView) findViewById(R.id.tv_judge_method)).setText(info.optString("judgeMethod"));

            LinearLayout requireList = (LinearLayout) findViewById(R.id.requirment);
            LayoutInflater inflater = LayoutInflater.from(this);
            JSONArray requirement = info.optJSONArray("requirement");
            // A missing "requirement" array gives null, so the loop runs zero times and the list
            // stays empty.
            for (int i = 0; requirement != null && i < requirement.length(); i++) {
                // getJSONObject throws when an entry is not an object. The catch below then ends
                // the loop, and rows already added stay on screen.
                JSONObject item = requirement.getJSONObject(i);
                // Inflating with the container as parent but without attaching applies the
                // container's layout params; the row is attached explicitly below.
                View view = inflater.inflate(R.layout.activity_activity_main_info_requir_item, requireList, false);
                ((TextView) view.findViewById(R.id.tv_info)).setText(item.optString("name"));
                // A missing "check" reads as false, so the row keeps the layout's unticked image.
                if (item.optBoolean("check")) {
                    ((ImageView) view.findViewById(R.id.iv_check)).setImageResource(R.drawable.ic_check_box_checked);
                }
                requireList.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickBack(View view) {
        finish();
    }
}
