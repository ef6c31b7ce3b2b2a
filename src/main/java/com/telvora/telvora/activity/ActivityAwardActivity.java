/*
 * Shows a prize detail from a JSON string extra that comes in one of two forms, told apart by
 * whether the trimmed text starts with "[". An array only adds images. An object fills the title,
 * count and description views and adds at most one image. Each image becomes a new ImageView
 * appended to the container and loaded through ImageManager. A missing extra leaves the layout as
 * inflated.
 */
package com.telvora.telvora.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.util.SizeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prize detail. "mData" is either a prize object {title, desc, count, img} (from
 * ActivityMainActivity) or only the prize's imgs array (from ResearchDetailActivity).
 */
public class ActivityAwardActivity extends BaseActivity {

    private ImageManager mImageManager;
    private LinearLayout mImgContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_award);
        mImageManager = new ImageManager(this);
        mImgContainer = (LinearLayout) findViewById(R.id.img_container);

        String data = getIntent().getStringExtra("mData");
        if (data == null) return;
        try {
            // For example, '[{"f":"a.jpg"}]' goes to addImages, while
            // '{"title":"Cup","img":"b.jpg"}' takes the object branch.
            if (data.trim().startsWith("[")) {
                addImages(new JSONArray(data));
            } else {
                JSONObject prize = new JSONObject(data);
                ((TextView) findViewById(R.id.tv_award_name)).setText(prize.optString("title"));
                ((TextView) findViewById(R.id.tv_award_count)).setText(prize.optString("count"));
                ((TextView) findViewById(R.id.tv_award_desc)).setText(prize.optString("desc"));
                // optString returns "" for a missing "img", so that case adds no image view at
                // all.
                if (!prize.optString("img").equals("")) {
                    addImage(prize.optString("img"));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged; any views filled before the error keep their values.
            e.printStackTrace();
        }
    }

    // An entry is an image path, or an image object with the path in "f".
    private void addImages(JSONArray imgs) {
        for (int i = 0; i < imgs.length(); i++) {
            JSONObject img = imgs.optJSONObject(i);
            // For a plain string entry, optJSONObject returns null and optString(i) reads the
            // path. An object without "f" passes an empty path.
            addImage(img != null ? img.optString("f") : imgs.optString(i));
        }
    }

    /**
     * Each added view is full width and 240 dp high, with an 8 dp top margin and center-crop
     * scaling. The dp values are converted to pixels through SizeUtils.
     */
    private void addImage(String img) {
        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(this, 240));
        lp.topMargin = SizeUtils.dip2px(this, 8);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImgContainer.addView(iv);
        mImageManager.displayThumbImageUIL(img, iv);
    }

    public void onClickBack(View view) {
        finish();
    }
}
