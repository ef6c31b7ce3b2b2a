/*
 * Runs a registration step where the user picks interest tags and saves them to the server. Two
 * tag clouds work together: the upper one holds the chosen tags in mTags, and the lower one shows
 * pages of ten suggestions read from the asset file tags.txt. Tapping a suggestion adds it above
 * and sets its isFavored flag, while removing a tag from either cloud clears that flag and drops
 * it from mTags. Custom tags come back from RegAddTagActivity, and saving fetches the user,
 * uploads mTags, then opens FollowChannelActivity.
 */
package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondEditActivity extends BaseActivity {
    private static final String TAG = SecondEditActivity.class.getName();
    /**
     * Tags the user has chosen. Each removeTag call returns a new array that replaces this one,
     * and addSelfTag sends it on save.
     */
    private JSONArray mTags;
    /**
     * Every tag read from tags.txt. It is loaded on the first getRandomTags call and kept for
     * later pages.
     */
    private JSONArray mAllTags;
    /**
     * The page of ten suggestions shown in the lower cloud; its objects carry the isFavored flag
     * that marks them as chosen.
     */
    private JSONArray mTagsChoose;
    private LayoutInflater mInflater;
    private View mViewTagContainer;
    private View mViewTagChooseContainer;
    private TagCloudView mTagCloudView;
    private TagCloudView mTagCloudChooseView;
    private UserManager mUserManager;
    private ProgressDialog mProgressDialog;
    private String id;
    private TextView mTvSave;
    private DisplayImageOptions options;
    /**
     * Zero-based page index into mAllTags; page n covers items n*10 through n*10+9.
     */
    private int changeCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_edit);
        // User id from the previous screen. It is used to fetch user info, and it is cached as the
        // logged-in user's id when none is stored.
        id = getIntent().getStringExtra("id");
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(SizeUtils.dip2px(getApplicationContext(), 2)))
                .build();
        mTvSave = (TextView)findViewById(R.id.tv_save);
        mInflater = LayoutInflater.from(this);
        mUserManager = new UserManager(this);
        // initView needs mTvSave and mInflater set above, because its first step recolours the
        // save button.
        initView();
    }

    private void initView() {
        //初始化“保存”的样式
        updateSaveStatus();
        mViewTagContainer = findViewById(R.id.tag_cloud);
        mViewTagChooseContainer = findViewById(R.id.tag_cloud_choose);
        mTags = new JSONArray();
        mTagCloudView = new TagCloudView(this, mTags, (LinearLayout)mViewTagContainer, true);
        // Tapping a chosen tag asks for confirmation, then clears the matching suggestion's flag
        // and removes the tag by its position in the chosen list.
        final TagCloudView.OnTagItemClickListener onDeleteTagListener = new TagCloudView.OnTagItemClickListener() {
            @Override
            public void onTagItemClick(final JSONArray data, final int position) {
                try {
                    final String tag = data.getJSONObject(position).getString("content");
                    AlertDialog.Builder builder = new AlertDialog.Builder(SecondEditActivity.this);
                    builder.setMessage("您确定要删除“" + tag + "”这个标签吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //如果选择输入框中有否一样的标签，则修改标签选择输入框的状态
                                    try {
                                        // Wrapped on its own so that any exception here is printed
                                        // and the removal below still runs.
                                        mTagCloudChooseView.unFavored(tag);
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    // removeTag returns the updated list. It must replace mTags so
                                    // that saving and onClickCustom see the removal.
                                    mTags = mTagCloudView.removeTag(position);

                                    //删除后更新保存的状态
                                    updateSaveStatus();
                                }
                            })
                            .setNegativeButton("点错了", null)
                                  .show();
                }catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mTagCloudView.setOnTagItemClickListener(onDeleteTagListener);
        mTagCloudView.initView();

        // Built after the chosen cloud because the suggestion listener adds tags to mTagCloudView
        // and removes them from it.
        initTagChoose();
    }

    private void initTagChoose() {
        // Each call rebuilds the lower cloud from the page selected by changeCount, so the same
        // method also serves the change-batch button.
        mTagsChoose = getRandomTags();
        mTagCloudChooseView = new TagCloudView(this, mTagsChoose, (LinearLayout)mViewTagChooseContainer, true);
        TagCloudView.OnTagItemClickListener onDeleteTagListener = new TagCloudView.OnTagItemClickListener() {
            @Override
            public void onTagItemClick(final JSONArray data, final int position) {
                try {
                    final JSONObject tag = data.getJSONObject(position);
                    //未选中则添加，已选中则确认后删除
                    if (!tag.optBoolean("isFavored", false)) {
                        // Setting the flag before redrawing makes the suggestion show as chosen.
                        // The tag is then added to the upper cloud and the save button refreshed.
                        data.getJSONObject(position).put("isFavored", true);
                        mTagCloudView.addTag(tag);
                        mTagCloudChooseView.initView();
                        updateSaveStatus();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SecondEditActivity.this);
                        builder.setMessage("您确定要删除“" + tag.getString("content") + "”这个标签吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Removal goes by content, not position, because the
                                            // tag's index in the chosen list differs from its
                                            // index among the suggestions.
                                            tag.put("isFavored", false);
                                            mTags = mTagCloudView.removeTag(tag.getString("content"));
                                            //删除后更新保存的状态
                                            updateSaveStatus();
                                            // Redrawn after the flag change so the suggestion
                                            // returns to its unchosen look.
                                            mTagCloudChooseView.initView();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                       .setNegativeButton("点错了", null).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        };
        mTagCloudChooseView.setOnTagItemClickListener(onDeleteTagListener);
        mTagCloudChooseView.initView();
    }

    //获取随机的标签
    private JSONArray getRandomTags() {
        JSONArray randomTags;
        try {
            // Loaded only once; later pages reuse the cached list without reading the asset again.
            if (mAllTags == null) {
                mAllTags = new JSONArray();
                BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(getAssets().open("tags.txt"))));
                try {
                    String temp = null;
                    while ((temp = br.readLine()) != null) {
                        // Each line of tags.txt becomes one tag object with content set to the
                        // line, isFavored false and type normal.
                        JSONObject tag = new JSONObject("{content:\"" + temp + "\", isFavored:false}");
                        tag.put("type", "normal");
                        mAllTags.put(tag);
                    }
                } finally {
                    // The finally block closes the reader even when a line fails to parse.
                    br.close();
                }
            }

            randomTags = new JSONArray();
            // Example: changeCount 2 copies items 20 to 29. If mAllTags has too few items,
            // getJSONObject throws and the catch below returns an empty page instead.
            for (int i = changeCount * 10; i < changeCount * 10 + 10; i++) {
                randomTags.put(mAllTags.getJSONObject(i));
            }
        }catch(Exception e) {
            e.printStackTrace();
            randomTags = new JSONArray();
        }

        return randomTags;
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickSave(View view) {
        // Saving goes ahead only when at least one tag is chosen; otherwise the tap only recolours
        // the button.
        if (updateSaveStatus()) {
            UserMod userMod = mUserManager.getLoginedUserMod();
            // With no stored logged-in user id, a user holding only the id from the intent is
            // saved first.
            if (null == userMod || StringUtils.isBlank(userMod.getId())) {
                //缓存id
                userMod = new UserMod();
                userMod.setId(id);
                mUserManager.saveLoginedUserMod(userMod);
            }
            mProgressDialog = ProgressDialog.show(this, null, "保存信息中...");
            // Two requests run in sequence: user info first, and only a 200 code leads to
            // uploading mTags. Every failure path dismisses the progress dialog and shows a
            // network error toast.
            mUserManager.getUserInfo(id, new ResponseListener<UserMod>() {
                @Override
                public void onSuccess(int code, UserMod userMod) {
                    if (code == 200) {
                        mUserManager.addSelfTag(mTags, new ResponseListener<String>() {
                            @Override
                            public void onSuccess(int code, String response) {
                                mProgressDialog.dismiss();
                                // After a successful upload the flow moves to
                                // FollowChannelActivity and this screen finishes, so Back does not
                                // return here.
                                Intent intent = new Intent(SecondEditActivity.this, FollowChannelActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(VolleyError error) {
                                mProgressDialog.dismiss();
                                ToastUtils.show(getApplicationContext(), "网络错误！");
                            }
                        });
                    } else {
                        mProgressDialog.dismiss();
                        ToastUtils.show(getApplicationContext(), "网络错误！");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    mProgressDialog.dismiss();
                    ToastUtils.show(getApplicationContext(), "网络错误！");
                }
            });
        }
    }

    //更新换一批的状态
    public void onClickChange(View view) {
        // Example with 35 tags: the first two presses show items 10 to 19, then 20 to 29. The
        // third press makes changeCount 3, and 3*10+10 = 40 exceeds 35, so the page shown stays as
        // it is.
        changeCount++;
        if (changeCount * 10 + 10 <= mAllTags.length()) {
            initTagChoose();
        }
    }

    public void onClickCustom(View view) {
        Intent i = new Intent(this, RegAddTagActivity.class);
        // The chosen tags are passed as a JSON string under the extra named tags.
        i.putExtra("tags", mTags.toString());
        // Request code 4 is the one onActivityResult checks for.
        startActivityForResult(i, 4);
    }

    private void goToPhone() {
        Intent intent = new Intent(this, PhoneActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
        finish();
    }
    /**
     * Returns whether mTags holds any tag, treating null as empty. It greys the save text when
     * empty and whitens it otherwise.
     */
    private boolean updateSaveStatus() {
        boolean canSave = false;
        if (null == mTags || mTags.length() == 0) {
            mTvSave.setTextColor(Color.parseColor("#9B9B9B"));
        }else {
            canSave = true;
            mTvSave.setTextColor(Color.parseColor("#FFFFFF"));
        }
        return canSave;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result where both the request code and the result code are 4 is handled. Its tags
        // extra is a JSON array of tag objects, each appended to mTags.
        if (requestCode == 4 && resultCode == 4) {
            String tagJson = data.getStringExtra("tags");
            try {
                JSONArray jsonArray = new JSONArray(tagJson);
                boolean needUpdateTagsChooseView = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    mTags.put(jsonArray.get(i));
                    // checkTagsChooseContains also sets isFavored on a matching suggestion, so a
                    // custom tag equal to one on screen shows as chosen.
                    if (checkTagsChooseContains(jsonArray.getJSONObject(i).getString("content"))) {
                        needUpdateTagsChooseView = true;
                    }
                }
                // Each cloud is redrawn only when it changed: the lower one on a match, the upper
                // one when any tag came back.
                if (needUpdateTagsChooseView) {
                    mTagCloudChooseView.initView();
                }
                if (jsonArray.length() > 0) {
                    mTagCloudView.initView();
                }
                updateSaveStatus();
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //检查选择输入框中是否有一样的标签
    private boolean checkTagsChooseContains(String tagContent) {
        // Only the current page of ten is searched, and only the first match is flagged before the
        // method returns true.
        for (int i = 0; i < mTagsChoose.length(); i++) {
            try {
                if (tagContent.equals(mTagsChoose.getJSONObject(i).getString("content"))) {
                    mTagsChoose.getJSONObject(i).put("isFavored", true);
                    return true;
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
