/*
 * Shows a list of suggested users to follow during registration, with an official account in a
 * header row, and enables saving only once at least five listed users are followed. onCreate shows
 * a progress dialog and initView starts the related-user request. Its reply replaces the shared
 * mItems array that MyAdapter reads for every row, fills the header from the "official" object,
 * and recounts follows. Both the header and each row build a TagCloud whose tag clicks like or
 * unlike a tag through PostManager and then redraw from the edited JSON. A row's follow button
 * calls UserManager.follow, marks that row's JSON as followed and refreshes the list and the save
 * state.
 */
package com.telvora.telvora.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.userpage.TagCloud;
import com.telvora.telvora.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowThemActivity extends BaseActivity {

    private static final String TAG = FollowThemActivity.class.getName();

    private TextView mTvSave;
    private TextView mTvTitle;

    private ListView mListView;
    private LayoutInflater mInflater;

    /**
     * Users shown in the list. It starts as an empty array so the adapter and getFollowCount can
     * run before the reply arrives, and the reply's "users" array replaces it as a whole.
     */
    private JSONArray mItems;
    private UserManager mUserManager;
    private ImageManager mImageManager;

    private View mViewHeader;
    /**
     * Views of the header row, looked up through the row ViewHolder so updateHeader can fill it
     * with the same fields a list row uses.
     */
    private ViewHolder mTelvora;
    private MyAdapter mAdapter;
    /**
     * Shown in onCreate and dismissed only from the related-user callback, on both success and
     * error.
     */
    private ProgressDialog mProgressDialog;
    private String id;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_them);

        // The progress dialog goes up before initView so it covers the screen while the requests
        // run.
        id = getIntent().getStringExtra("id");
        mProgressDialog = ProgressDialog.show(this, null, "加载中...");
        // Both views must be looked up before initView, because the updateSaveStatus call at the
        // end of initView writes to them.
        mTvSave = (TextView) findViewById(R.id.tv_save);
        mTvTitle = (TextView) findViewById(R.id.tv_title);


        initView();
    }

    private void initView() {
        mUserManager = new UserManager(this);
        mImageManager = new ImageManager(this);
        mUserManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {

            @Override
            public void onSuccess(int code, List<ContactListItemMod> object) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        mInflater = LayoutInflater.from(this);

        // The footer is added with isSelectable false, so taps on it are not treated as item
        // clicks.
        View footer = mInflater.inflate(R.layout.activity_noti_footer, null);
        mListView.addFooterView(footer, null, false);

        // The header goes in before setAdapter is called, which older ListView versions require
        // for header views.
        mViewHeader = mInflater.inflate(R.layout.activity_reg_follow_list_header, null);
        mListView.addHeaderView(mViewHeader);
        mTelvora = new ViewHolder(mViewHeader);

        // An empty array makes getCount return 0 until the server reply arrives.
        mItems = new JSONArray();

        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        // The reply is expected to carry a "users" array for the list and an "official" object for
        // the header.
        mUserManager.getRelatedUser(new ResponseListener<JSONObject>() {

            @Override
            public void onSuccess(int code, JSONObject data) {
                // Order matters here: if "users" is missing, the header and save state are skipped
                // too. If "official" is missing, the list has already refreshed but
                // updateSaveStatus is skipped.
                try {
                    mItems = data.getJSONArray("users");
                    mAdapter.notifyDataSetChanged();
                    updateHeader(data.getJSONObject("official"));
                    updateSaveStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Kept outside the try so the dialog closes even when parsing the reply throws.
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
            }
        });

        // Runs while mItems is still empty, so the count is 0. The title reads "关注他们(0/5)" and the
        // save text starts grey (#9B9B9B) until the reply arrives.
        updateSaveStatus();
    }

    /**
     * Fills the header from the official account's JSON. optString gives empty text for missing
     * keys, and a missing or non-"1" sex shows the female icon. A missing "tag" array becomes an
     * empty cloud.
     */
    private void updateHeader(JSONObject json) {
        mImageManager.displayAvatar(json.optString("avatar"), mTelvora.mIvAvatar);
        mTelvora.mTvUserName.setText(json.optString("uname"));
        if (json.optString("sex").equals("1")) {
            mTelvora.mIvSex.setImageResource(R.drawable.male);
        } else {
            mTelvora.mIvSex.setImageResource(R.drawable.female);
        }
        mTelvora.mTvTagNum.setText(json.optString("tagNum"));
        mTelvora.mTvUpNum.setText(json.optString("tagUpNum"));
        mTelvora.mViewItem.setTag(json.optString("id"));
        JSONArray tagList = json.optJSONArray("tag");
        if (tagList == null) {
            tagList = new JSONArray();
        }

        // A new TagCloud is built on the header container each time updateHeader runs.
        final TagCloud mTagCloud = new TagCloud(this.getApplicationContext(), tagList, mTelvora.mTagCloudContainer);
        mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {

            @Override
            public void onClickTag(JSONArray items, int position, final TagCloud tagCloud) {
                try {
                    final JSONObject tagdata = items.getJSONObject(position);
                    String isFavored = tagdata.getString("isFavored");
                    final Context mContext = FollowThemActivity.this;
                    // The logged-in user's id is sent along with every up-tag and down-tag request
                    // below.
                    final String mUId = FollowThemActivity.this.mUserManager.getLoginedUserMod().getId();
                    new ChatManager(FollowThemActivity.this);
                    if (isFavored != null) {
                        // A tag owned by the logged-in user with type "activity" cannot be
                        // toggled; only a toast is shown and no request is sent.
                        if (tagdata.getString("uid").equals(FollowThemActivity.this.mUserManager.getLoginedUserMod().getId()) && tagdata.getString("type").equals("activity")) {

                            ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");

                        } else {

                            // Unliking ("true") asks for confirmation first. Any other value sends
                            // upTag at once with no dialog.
                            if (isFavored.equals("true")) {
                                // The negative button has a null listener, so it only closes the
                                // dialog.
                                new AlertDialog.Builder(FollowThemActivity.this).setMessage("您确定要取消对这个标签的赞吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            PostManager mPostManager = new PostManager(mContext);
                                            // On code 200 the new count from content.num and
                                            // isFavored "false" are written into the same tag
                                            // object. tagCloud.initView then redraws from that
                                            // edited JSON. Any other code leaves the tag unchanged
                                            // and shows nothing.
                                            mPostManager.downTag(tagdata.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        Log.e("test", response.toString());
                                                        if (response.getInt("code") == 200) {
                                                            String upNum = response.getJSONObject("content").getString("num");
                                                            tagdata.put("num", upNum);
                                                            tagdata.put("isFavored", "false");
                                                            tagCloud.initView();
                                                            // Reports an "addTag" analytics event with type "0"
                                                            // through MobclickAgent.
                                                            final HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", "0");
                                                            MobclickAgent.onEvent(mContext, "addTag", map);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Network failure leaves the tag unchanged and shows
                                                    // a short toast.
                                                    Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                    Log.e("TAG", error.getMessage(), error);
                                                }
                                            });

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton("点错了", null).show();
                            } else {
                                try {
                                    PostManager mPostManager = new PostManager(FollowThemActivity.this);
                                    // Mirrors the down-tag path: on code 200 it stores the
                                    // returned count, sets isFavored to "true" and redraws the
                                    // cloud.
                                    mPostManager.upTag(tagdata.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                if (response.getInt("code") == 200) {
                                                    String upNum = response.getJSONObject("content").getString("num");
                                                    tagdata.put("num", upNum);
                                                    tagdata.put("isFavored", "true");

                                                    tagCloud.initView();
                                                    final HashMap<String, String> map = new HashMap<String, String>();
                                                    map.put("type", "0");
                                                    MobclickAgent.onEvent(mContext, "addTag", map);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds the tag views for the first time; the handlers above call initView again on the
        // same cloud to redraw after a change.
        mTagCloud.initView();
    }

    /**
     * Leaves the screen without the follow-count check.
     */
    public void onClickBack(View v) {
        finish();
    }

    /**
     * Rechecks the count at tap time. Only with five or more follows does it open
     * MyHereDetailActivity and finish this screen, so Back does not return here. Below five, the
     * tap only refreshes the title and colour.
     */
    public void onClickSave(View v) {
        if (updateSaveStatus()) {
            Intent intent = new Intent(this, MyHereDetailActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns true once the follow count reaches 5 and colours the save text to match. For
     * example, 4 follows gives grey and false, and 5 gives white and true. The title is also
     * rewritten, as a side effect of getFollowCount.
     */
    private boolean updateSaveStatus() {
        boolean isAnswerEnough = false;

        int followCount = getFollowCount();
        if (followCount < 5) {
            mTvSave.setTextColor(Color.parseColor("#9B9B9B"));
        } else {
            mTvSave.setTextColor(Color.parseColor("#FFFFFF"));
            isAnswerEnough = true;
        }

        return isAnswerEnough;
    }

    /**
     * Counts listed users that UserManager.getRelationship reports as 1 or 3, looked up by each
     * entry's "id". The row's own "type" field is not used here. The result is written into the
     * title with no upper cap, so 7 follows shows "关注他们(7/5)".
     */
    private int getFollowCount() {
        int count = 0;
        for (int i = 0; i < mItems.length(); ++i) {
            try {
                JSONObject mod = mItems.getJSONObject(i);
                int relationship = mUserManager.getRelationship(mod.optString("id"));
                if (1 == relationship || 3 == relationship) {
                    ++count;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String strTitle = "关注他们" + "(" + count + "/5)";
        mTvTitle.setText(strTitle);

        return count;
    }

    /**
     * On returning from another screen, relationships may have changed, so the rows and the save
     * state are redrawn.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            updateSaveStatus();
        }
    }

    /**
     * Reads the outer mItems field on every call, so replacing that array and calling
     * notifyDataSetChanged is enough to show new data.
     */
    private class MyAdapter extends BaseAdapter {

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public Object getItem(int pos) {
            JSONObject mod = null;
            try {
                mod = mItems.getJSONObject(pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mod;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                holder = new ViewHolder(convertView);
                // The follow button's original text, background and colours are saved from the
                // freshly inflated layout. This lets a recycled row that showed "已关注" be restored
                // for a user who is not yet followed.
                holder.mFollowText = holder.mBtnFollow.getText();
                holder.mFollowBg = holder.mBtnFollow.getBackground();
                holder.mFollowColors = holder.mBtnFollow.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final JSONObject mod = (JSONObject) getItem(pos);
            mImageManager.displayAvatar(mod.optString("avatar"), holder.mIvAvatar);
            holder.mTvUserName.setText(mod.optString("uname"));
            if (mod.optString("sex").equals("1")) {
                holder.mIvSex.setImageResource(R.drawable.male);
            } else {
                holder.mIvSex.setImageResource(R.drawable.female);
            }

            // getItemType returns 0 for a followed user. The button is then disabled and restyled,
            // and because disabled views do not fire onClick, the old listener left on a recycled
            // button stays inert.
            int relation = getItemType(pos);
            if (relation == 0) {
                holder.mBtnFollow.setEnabled(false);
                holder.mBtnFollow.setText("已关注");
                holder.mBtnFollow.setBackgroundResource(R.color.white);
                holder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                holder.mBtnFollow.setEnabled(true);
                holder.mBtnFollow.setText(holder.mFollowText);
                holder.mBtnFollow.setBackgroundDrawable(holder.mFollowBg);
                holder.mBtnFollow.setTextColor(holder.mFollowColors);
                // The user id is stored on the button and read back from v.getTag() in the click
                // handler. Rebinding it here keeps recycled buttons pointing at the current row's
                // user.
                holder.mBtnFollow.setTag(mod.optString("id"));
                holder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click opens its own progress dialog, and every branch of the
                        // callback below closes it.
                        final ProgressDialog progressDialog = ProgressDialog.show(FollowThemActivity.this, null, "关注中...");
                        mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {

                            @Override
                            public void onSuccess(int code, Boolean data) {
                                // The count comes from UserManager.getRelationship, not from this
                                // row's "type", so calling it before the put below does not change
                                // the result.
                                updateSaveStatus();
                                if (data) {
                                    try {
                                        // Setting type to 1 makes getItemType return 0, so after
                                        // notifyDataSetChanged this row shows as followed and its
                                        // button is disabled.
                                        mod.put("type", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // A false result with code 408 or 409 shows a one-line dialog
                                    // that closes when its view is tapped. Any other code with
                                    // false only closes the progress dialog.
                                    if (code == 408) {
                                        final View alertView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView) alertView.findViewById(R.id.info);
                                        info.setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog mAlertDlg = new AlertDialog.Builder(FollowThemActivity.this).create();

                                        mAlertDlg.setView(alertView);
                                        mAlertDlg.show();
                                        alertView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlertDlg.dismiss();
                                            }
                                        });

                                    } else if (code == 409) {
                                        final View alertView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView) alertView.findViewById(R.id.info);
                                        info.setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog mAlertDlg = new AlertDialog.Builder(FollowThemActivity.this).create();

                                        mAlertDlg.setView(alertView);
                                        mAlertDlg.show();
                                        alertView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mAlertDlg.dismiss();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // A network failure leaves the row unchanged and shows a toast.
                                progressDialog.dismiss();
                                ToastUtils.show(FollowThemActivity.this, "网络抽风咯。。。");
                            }
                        });
                    }
                });
            }

            // Counts are shown as raw strings, and missing keys give empty text.
            holder.mTvTagNum.setText(mod.optString("tagNum"));
            holder.mTvUpNum.setText(mod.optString("tagUpNum"));
            holder.mViewItem.setTag(mod.optString("id"));
            holder.mViewItem.setTag(mod.optString("id"));


            JSONArray tagList = mod.optJSONArray("tag");
            if (tagList == null) {
                tagList = new JSONArray();
            }

            // A new TagCloud is built for the row's container on every bind, using the tag list of
            // the user currently bound to the row.
            final TagCloud mTagCloud = new TagCloud(FollowThemActivity.this.getApplicationContext(), tagList, holder.mTagCloudContainer);
            mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {

                // Same like/unlike rules as the header cloud: activity tags owned by the logged-in
                // user are blocked, and unliking needs confirmation. Success on code 200 edits the
                // tag JSON and redraws.
                @Override
                public void onClickTag(JSONArray items, int position, final TagCloud tagCloud) {
                    try {
                        final JSONObject tagData = items.getJSONObject(position);
                        String isFavored = tagData.getString("isFavored");
                        final Context mContext = FollowThemActivity.this;
                        final String mUId = mUserManager.getLoginedUserMod().getId();
                        new ChatManager(mContext);
                        if (isFavored != null) {
                            if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {

                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");

                            } else {

                                if (isFavored.equals("true")) {
                                    new AlertDialog.Builder(mContext).setMessage("您确定要取消对这个标签的赞吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                PostManager mPostManager = new PostManager(mContext);
                                                // Only a code 200 reply changes the tag; other codes
                                                // leave it as is without a message.
                                                mPostManager.downTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        try {
                                                            Log.e("test", response.toString());
                                                            if (response.getInt("code") == 200) {
                                                                String upNum = response.getJSONObject("content").getString("num");
                                                                tagData.put("num", upNum);
                                                                tagData.put("isFavored", "false");

                                                                tagCloud.initView();
                                                                final HashMap<String, String> map = new HashMap<String, String>();
                                                                map.put("type", "0");
                                                                MobclickAgent.onEvent(mContext, "addTag", map);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                        Log.e("TAG", error.getMessage(), error);

                                                    }
                                                });

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("点错了", null).show();
                                } else {
                                    try {
                                        PostManager mPostManager = new PostManager(mContext);
                                        // Likes at once without a dialog, and stores the server's
                                        // count on success.
                                        mPostManager.upTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    if (response.getInt("code") == 200) {
                                                        String upNum = response.getJSONObject("content").getString("num");
                                                        tagData.put("num", upNum);
                                                        tagData.put("isFavored", "true");

                                                        tagCloud.initView();
                                                        final HashMap<String, String> map = new HashMap<String, String>();
                                                        map.put("type", "0");
                                                        MobclickAgent.onEvent(mContext, "addTag", map);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                                Log.e("TAG", error.getMessage(), error);
                                            }
                                        });

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Draws the row's tags; later redraws happen through the handlers above.
            mTagCloud.initView();


            return convertView;
        }

        /**
         * Maps the entry's "type" to a button state: 1 or 3 become 0 (followed), and any other
         * number becomes 1 (can follow), so type 2 gives 1. A missing or non-numeric type throws
         * before the mapping, leaving relation at 0, so such a row shows as followed.
         */
        public int getItemType(int pos) {
            int relation = 0;
            try {
                JSONObject mod = mItems.getJSONObject(pos);
                relation = mod.getInt("type");
                if (relation == 1 || relation == 3) {
                    relation = 0;
                } else {
                    relation = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return relation;
        }
    }

    /**
     * Caches the views of a list row or the header. The mFollow fields are filled only in getView,
     * so they stay null in the header's holder.
     */
    private static class ViewHolder {
        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public ImageView mIvSex;
        public TextView mTvTagNum;
        public TextView mTvUpNum;
        public TextView mBtnFollow;
        public CharSequence mFollowText;
        public Drawable mFollowBg;
        public ColorStateList mFollowColors;
        public View mViewItem;
        public final LinearLayout mTagCloudContainer;

        public ViewHolder(View v) {
            mIvAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView) v.findViewById(R.id.tv_uname);
            mIvSex = (ImageView) v.findViewById(R.id.iv_sex);
            mTvTagNum = (TextView) v.findViewById(R.id.tv_tag_num);
            mTvUpNum = (TextView) v.findViewById(R.id.tv_up_num);
            mBtnFollow = (TextView) v.findViewById(R.id.btn_follow);
            mViewItem = v.findViewById(R.id.ll_item);
            mTagCloudContainer = (LinearLayout) v.findViewById(R.id.tag_container);
        }
    }
}
