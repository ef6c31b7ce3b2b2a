/*
 * Shows a paged list of the users tied to one activity: either those who starred it or those who
 * take part, chosen by the "type" extra, with "aid" naming the activity. onCreate fetches the
 * first page into mItems, a JSONArray that the scroll listener, loadPage and the adapter all
 * share. When the user scrolls near the end, loadPage asks for the next page, keyed by the last
 * loaded row's id and joinTime, and appends the results. Each row shows the user's profile data, a
 * follow button and a tag cloud whose tags can be liked or unliked in place. The isLoadingMore
 * flag lets at most one page request from the scroll listener be in flight.
 */
package com.telvora.telvora.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.userpage.TagCloud;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserListActivity extends BaseActivity {
    public static final String TAG = ActivityUserListActivity.class.getSimpleName();

    /**
     * Both constants are compared with the "type" intent extra. Any other value, including the
     * default -1 when the extra is absent, leaves the title unchanged and starts no request, so
     * the list stays empty and never pages.
     */
    public static int TYPE_STAR = 0;
    public static int TYPE_PART = 1;

    private MyAdapter mAdapter;
    private ListView mListView;
    private ImageManager mImageManager;

    private UserManager mUserManager;
    private String mAid;
    private String mUid;
    private LayoutInflater mInflater;
    /**
     * Loaded user objects in display order. The adapter reads this array directly, so each change
     * is followed by notifyDataSetChanged.
     */
    private JSONArray mItems;
    private ActivityManager mActivityManager;
    private ProgressDialog mProgressDialog;
    private int type;
    /**
     * Set by the scroll listener before a page request and cleared when that request answers, so
     * repeated onScroll callbacks start no second request.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_user_list);

        mImageManager = new ImageManager(this);
        mUserManager = new UserManager(this);
        mActivityManager = new ActivityManager(this);
        mInflater = LayoutInflater.from(this);

        mListView = (ListView) findViewById(R.id.my_recycler_view);

        // mAid comes from the launching intent. mUid is the logged-in user's id; it is sent with
        // every list request and also hides the follow button on that user's own row.
        mAid = getIntent().getStringExtra("aid");
        mUid = mUserManager.getLoginedUserMod().getId();

        // Starts empty so getCount returns 0 until the first response arrives.
        mItems = new JSONArray();
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        new ActivityManager(this);
        type = getIntent().getIntExtra("type", -1);
        if (type == TYPE_STAR) {
            ((TextView) findViewById(R.id.tv_title)).setText("关注活动的人");
            mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
            // The first page passes no cursor (a null id and a zero join time). loadPage instead
            // passes the values of the last loaded row.
            mActivityManager.getStarUsers(mAid, mUid, null, 0, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray userMods) {
                    // A null result becomes an empty array so the adapter's getCount stays valid.
                    // The first page replaces mItems rather than appending to it.
                    if (userMods == null) {
                        userMods = new JSONArray();
                    }
                    mItems = userMods;
                    mAdapter.notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    // On failure only the progress dialog closes, and the list keeps its empty
                    // array.
                    mProgressDialog.dismiss();
                }
            });
        } else if (type == TYPE_PART) {
            ((TextView) findViewById(R.id.tv_title)).setText("参与活动的人");
            mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
            // Same flow as the starred branch, but against the participants endpoint.
            mActivityManager.getParticipants(mAid, mUid, null, 0, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray userMods) {
                    if (userMods == null) {
                        userMods = new JSONArray();
                    }

                    mItems = userMods;
                    mAdapter.notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    mProgressDialog.dismiss();
                }
            });
        }


        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only when more than 5 rows are loaded, and only when the last
                // visible row is within 5 rows of the end. With 20 rows loaded it fires once row 15
                // or a later row is on screen. Lists of 5 rows or fewer never page.
                if (totalItemCount > 5) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && !isLoadingMore) {
                        // The flag is raised before the request starts because onScroll keeps
                        // firing while the list moves.
                        isLoadingMore = true;
                        loadPage();
                    }
                }
            }
        });
    }

    /**
     * Builds a cursor from the last row of mItems and requests the page after it for the current
     * type. It is only reached from onScroll when more than 5 rows exist, so the last index is
     * valid there. A missing "id" or "joinTime" key is caught and leaves the variable at its
     * starting value.
     */
    private void loadPage() {
        String lastUid = "";
        try {
            lastUid = mItems.getJSONObject(mItems.length() - 1).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // joinTime is stored as a string and parsed here, so a row holding "1234" sends 1234 as
        // the cursor time.
        long joinTime = 0;
        try {
            joinTime = Long.valueOf(mItems.getJSONObject(mItems.length() - 1).getString("joinTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Mirrors the branch in onCreate, but results are appended instead of replacing the list.
        if (type == TYPE_PART) {
            mActivityManager.getParticipants(mAid, mUid, lastUid, joinTime, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray userMods) {
                    if (userMods != null) {
                        // Appends each returned element to the end of mItems. Existing positions
                        // keep their rows, so rows already on screen do not jump.
                        for (int i = 0; i < userMods.length(); i++) {
                            mItems.put(userMods.opt(i));
                        }
                        mAdapter.notifyDataSetChanged();
                        isLoadingMore = false;

                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // Clearing the flag on error lets a later scroll retry the same cursor.
                    isLoadingMore = false;
                }
            });
        } else if (type == TYPE_STAR) {
            mActivityManager.getStarUsers(mAid, mUid, lastUid, joinTime, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray userMods) {
                    if (userMods != null) {
                        for (int i = 0; i < userMods.length(); i++) {
                            mItems.put(userMods.opt(i));
                        }
                        mAdapter.notifyDataSetChanged();
                        isLoadingMore = false;

                    }
                }

                @Override
                public void onError(VolleyError error) {
                    isLoadingMore = false;
                }
            });
        }

    }

    /**
     * Ends the screen. It takes a View so it fits the shape of a click handler.
     */
    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to the analytics agent so it can time the session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-binds all rows on return from another screen. getItemViewType reads each follow
        // relationship from mUserManager during binding, so follow buttons pick up changes made
        // elsewhere.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Adapter over mItems. Each row's view type doubles as its follow state: 0 means already
     * followed and 1 means not.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = mItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, because rows are raw JSON objects without a numeric key.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep ListView from recycling a followed row's view for an unfollowed
            // row, and the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Looks up the row's "id" and asks mUserManager for the relationship on each call, so
            // the result can change between bindings without mItems changing.
            String id = null;
            try {
                id = mItems.getJSONObject(position).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int relation = mUserManager.getRelationship(id);
            // relations 1 and 3 count as already followed
            return relation == 1 || relation == 3 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A standard recycling holder: lookups are done once per inflated view and stored in
            // its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final JSONObject userMod = (JSONObject) getItem(position);

            mImageManager.displayAvatar(userMod.optString("avatar"), viewHolder.mIvAvatar);
            viewHolder.mTvUserName.setText(userMod.optString("uname"));
            // Only the value "1" shows the male icon. Any other value, including a missing key,
            // shows the female icon.
            if (userMod.optString("sex").equals("1"))
                viewHolder.mIvSex.setImageResource(R.drawable.male);
            else
                viewHolder.mIvSex.setImageResource(R.drawable.female);
            // Reuses the view type as the follow state instead of querying the relationship a
            // second time.
            int relation = getItemViewType(position);

            // Visibility is reset on every bind because a recycled view may have been hidden as
            // the viewer's own row.
            viewHolder.mBtnFollow.setVisibility(View.VISIBLE);
            if (relation == 0) {
                // Followed rows get a disabled, greyed button. Their earlier click listener stays
                // attached, but a disabled view does not deliver clicks.
                viewHolder.mBtnFollow.setEnabled(false);
                viewHolder.mBtnFollow.setText("已关注");
                viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
                viewHolder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                viewHolder.mBtnFollow.setEnabled(true);
                // The target user id is kept in the button's tag, and the listener reads it from
                // the clicked view, so a recycled button always acts on the row it currently
                // shows.
                viewHolder.mBtnFollow.setTag(userMod.optString("id"));
                viewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ProgressDialog progressDialog = ProgressDialog.show(ActivityUserListActivity.this, null, "关注中...");
                        mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {
                            @Override
                            public void onSuccess(int code, Boolean aBoolean) {
                                // On success the whole list is re-bound, which rereads every
                                // relationship through getItemViewType and turns the button grey
                                // if the follow took effect.
                                if (aBoolean) {
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // Failure codes 408 and 409 each show a one-line dialog that
                                    // closes when it is tapped. Any other failure code only closes
                                    // the progress dialog.
                                    if (code == 408) {
                                        final View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog dialog = new AlertDialog.Builder(ActivityUserListActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();
                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else if (code == 409) {
                                        final View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog dialog = new AlertDialog.Builder(ActivityUserListActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();
                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                progressDialog.dismiss();
                                ToastUtils.show(ActivityUserListActivity.this, "网络抽风咯。。。");
                            }
                        });
                    }
                });
            }
            // Checked after the follow setup so that the viewer's own row hides the button
            // whatever its relationship.
            if (mUid.equals(userMod.optString("id"))) {
                viewHolder.mBtnFollow.setVisibility(View.GONE);
            }

            viewHolder.mTvTagNum.setText(userMod.optString("tagNum"));
            viewHolder.mTvUpNum.setText(userMod.optString("tagUpNum"));
            // The row's user id goes into the item view's tag. The click listener below reads it
            // to open that user's page under the "oid" extra.
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            viewHolder.mViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
                    i.putExtra("oid", (String) v.getTag());
                    startActivity(i);
                }
            });
            // A missing tag array is treated as empty, so TagCloud gets a non-null list and the
            // row takes the short height below.
            JSONArray tags = userMod.optJSONArray("tag");
            if (tags == null) {
                tags = new JSONArray();
            }
            // A new TagCloud is built on every bind and draws into the holder's container,
            // replacing whatever the recycled view held.
            final TagCloud mTagCloud = new TagCloud(ActivityUserListActivity.this.getApplicationContext(), tags, viewHolder.mTagCloudContainer);
            mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {
                @Override
                public void onClickTag(JSONArray tags, int position, final TagCloud tagCloud) {
                    try {
                        final JSONObject tagData = tags.getJSONObject(position);
                        String isFavored = tagData.getString("isFavored");
                        final Context mContext = ActivityUserListActivity.this;
                        final String mUId = mUserManager.getLoginedUserMod().getId();

                        new ChatManager(mContext);
                        if (isFavored == null) return;

                        // A tag that belongs to the viewer and has type "activity" is refused with
                        // a toast, whether or not it is liked.
                        if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId())
                                && tagData.getString("type").equals("activity")) {//活动专属标签不可以删除
                            ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            return;
                        }
                        // A liked tag asks for confirmation before downTag runs. An unliked tag
                        // calls upTag immediately.
                        if (isFavored.equals("true")) { // 已赞标签

                            new AlertDialog.Builder(mContext)
                                    .setMessage("您确定要取消对这个标签的赞吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                PostManager pm = new PostManager(mContext);
                                                pm.downTag(tagData.getString("id"), mUId,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                try {
                                                                    Log.e("test", response.toString());
                                                                    // Only code 200 changes state. The new count and
                                                                    // "isFavored" are written into the tag object
                                                                    // itself, and tagCloud.initView redraws from that
                                                                    // object.
                                                                    if (response.getInt("code") == 200) {
                                                                        String upNum = response.getJSONObject("content").getString("num");
                                                                        tagData.put("num", upNum);
                                                                        tagData.put("isFavored", "false");
                                                                        tagCloud.initView();
                                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                                        // Both the unlike and the like paths log the same
                                                                        // "addTag" event with type "0".
                                                                        map.put("type", "0");
                                                                        MobclickAgent.onEvent(mContext, "addTag", map);
                                                                    }

                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // The tag keeps its liked state when the request
                                                                // fails, and a toast reports the failure.
                                                                Toast.makeText(mContext, "网络错误,取消失败",
                                                                        Toast.LENGTH_SHORT).show();
                                                                Log.e("TAG", error.getMessage(), error);

                                                            }
                                                        }
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }).setNegativeButton("点错了", null).show();
                        } else {
                            try {
                                PostManager pm = new PostManager(mContext);
                                pm.upTag(tagData.getString("id"), mUId,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Same update as the unlike path, but "isFavored"
                                                    // becomes "true".
                                                    if (response.getInt("code") == 200) {
                                                        String upNum = response.getJSONObject("content").getString("num");
                                                        tagData.put("num", upNum);
                                                        tagData.put("isFavored", "true");
                                                        tagCloud.initView();
                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                        map.put("type", "0");
                                                        MobclickAgent.onEvent(mContext, "addTag", map);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // The tag stays unliked when the request fails, and
                                                // a toast reports the failure.
                                                Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                                Log.e("TAG", error.getMessage(), error);
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Draws the tags only after the click listener is attached, so the tag views it
            // creates can call that listener.
            mTagCloud.initView();


            // Rows without tags are set to 80dp high and rows with tags to 115dp, each converted
            // to pixels for the device. The height is set on every bind because recycled views
            // keep the last one.
            if (tags.length() == 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                layoutParams.height = SizeUtils.dip2px(getApplicationContext(), 80);
                viewHolder.mViewItem.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                layoutParams.height = SizeUtils.dip2px(getApplicationContext(), 115);
                viewHolder.mViewItem.setLayoutParams(layoutParams);
            }
            return convertView;
        }
    }

    /**
     * Caches the row's child views so getView avoids a findViewById call for each field on every
     * bind.
     */
    private static class ViewHolder {
        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public ImageView mIvSex;
        public TextView mTvTagNum;
        public TextView mTvUpNum;
        public TextView mBtnFollow;
        public View mViewItem;
        public LinearLayout mTagCloudContainer;

        public ViewHolder(View convertView) {
            mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView) convertView.findViewById(R.id.tv_uname);
            mIvSex = (ImageView) convertView.findViewById(R.id.iv_sex);
            mTvTagNum = (TextView) convertView.findViewById(R.id.tv_tag_num);
            mTvUpNum = (TextView) convertView.findViewById(R.id.tv_up_num);
            mBtnFollow = (TextView) convertView.findViewById(R.id.btn_follow);
            mViewItem=convertView.findViewById(R.id.ll_item);
            mTagCloudContainer=(LinearLayout)convertView.findViewById(R.id.tag_container);
        }
    }
}
