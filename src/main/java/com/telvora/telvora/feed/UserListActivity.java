/*
 * Shows the users returned for one tag id as an endlessly scrolling list, each row with a follow
 * button and a tag cloud whose tags can be liked or unliked. onCreate fetches the first page with
 * an empty marker into mItems. The scroll listener then calls loadPage, which passes the last
 * loaded user's id as the marker and appends the results. The isLoadingMore flag stops a second
 * page request while one is still pending. MyAdapter reads mItems on every call, and
 * getItemViewType asks UserManager for the follow relationship, which decides how the follow
 * button looks. onRestart redraws the list so rows show the current relationships.
 */
package com.telvora.telvora.feed;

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

public class UserListActivity extends BaseActivity {
    public static final String TAG = UserListActivity.class.getSimpleName();
    private ImageManager mImageManager;
    private UserManager mUserManager;
    private LayoutInflater mInflater;
    /**
     * Id of the logged-in user, read once in onCreate; getView compares it with each row's id to
     * hide the follow button on the user's own row.
     */
    private String mUid;
    private ProgressDialog mProgressDialog;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * Tag id taken from the launching intent and sent with every page request, both the first and
     * the later ones.
     */
    private String mTid;
    private PostManager mPostManager;
    /**
     * Backing data for the adapter. The first response replaces it, and later pages are appended
     * to it in order.
     */
    private JSONArray mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_user_list);
        mImageManager = new ImageManager(this);
        mUserManager = new UserManager(this);
        mPostManager = new PostManager(this);
        mInflater = LayoutInflater.from(this);
        mUid = mUserManager.getLoginedUserMod().getId();
        mListView = (ListView) findViewById(R.id.my_recycler_view);
        // Starts empty before the adapter is attached, so getCount returns 0 until the first
        // response arrives.
        mItems = new JSONArray();
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        String title = getIntent().getStringExtra("title");
        ((TextView)findViewById(R.id.tv_title)).setText(title);
        // Blocks the screen until the first page either arrives or fails; both callbacks dismiss
        // it.
        mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
        mTid = getIntent().getStringExtra("tid");
        // An empty marker asks for the first page. loadPage sends the last item's id instead to
        // continue from there.
        mPostManager.getTagUps(mTid, "", new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int responseCode, JSONArray userMods) {
                // A null response is treated as an empty page, so the list stays valid with zero
                // rows.
                if (userMods == null) {
                    userMods = new JSONArray();
                }
                // Replaces the array reference; the adapter reads mItems live, so it shows the new
                // data after notifyDataSetChanged.
                mItems = userMods;
                mAdapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("zhou", "totalItemCount is " + totalItemCount + " firstVisibleItem is " + firstVisibleItem);
                // Pages load only once more than five rows exist and the first visible row is
                // within ten of the end. For example, with 20 rows, scrolling until row 10 is
                // first triggers a load because 10 >= 20 - 10; with 8 rows the threshold is -2, so
                // any scroll triggers one.
                if (totalItemCount > 5) {
                    if(firstVisibleItem >= totalItemCount - 10) {
                        // onScroll fires many times per gesture, and this flag limits it to one
                        // page request at a time.
                        if(!isLoadingMore) {
                            isLoadingMore = true;
                            loadPage();
                        }
                    }
                }
            }
        });
    }
    /**
     * Set before each page request and cleared when the request succeeds with data or fails.
     */
    private boolean isLoadingMore = false;
    private void loadPage() {
        Log.e("zhou", "isloading");
        String marker = "";
        try {
            // Uses the id of the last loaded user as the paging marker. If mItems is empty, index
            // -1 throws, the marker stays empty, and the request repeats the first-page query.
            marker = mItems.getJSONObject(mItems.length() - 1).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPostManager.getTagUps(mTid, marker, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int responseCode, JSONArray dataMods) {
                if(dataMods != null) {
                    for (int i = 0; i < dataMods.length(); i++) {
                        // opt copies each element as-is, keeping the server's order after the rows
                        // already loaded.
                        mItems.put(dataMods.opt(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    // Cleared only after the new rows are in mItems, so the next threshold check
                    // counts the larger total.
                    isLoadingMore = false;
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Clearing the flag on failure lets a later scroll retry the same marker.
                isLoadingMore = false;
            }
        });
    }

    public void onClickBack(View v) {
        finish();
    }

    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {

        }

        @Override
        public int getCount() {
            // Reads mItems each time instead of caching a size, so both replacing and appending
            // are picked up.
            return mItems.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject userMod = null;
            try {
                // Returns null when the entry at this position is not a JSON object or the index
                // is out of range.
                userMod = mItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userMod;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Standard view recycling: a new row is inflated and its ViewHolder stored as the tag,
            // and reused rows get their holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            JSONObject userMod = (JSONObject) getItem(position);
            mImageManager.displayAvatar(userMod.optString("avatar"), vh.mIvAvatar);
            vh.mTvUserName.setText(userMod.optString("uname"));

            // Only the string "1" picks the male icon. Any other value, including a missing field
            // (optString returns ""), picks the female icon.
            if (userMod.optString("sex").equals("1")) {
                vh.mIvSex.setImageResource(R.drawable.male);
            } else {
                vh.mIvSex.setImageResource(R.drawable.female);
            }

            // 0 means already followed and 1 means not followed, as computed by getItemViewType.
            int relation = getItemViewType(position);
            // Resets visibility every bind, because a recycled row may have been hidden earlier
            // when it showed the user's own entry.
            vh.mBtnFollow.setVisibility(View.VISIBLE);
            if (relation == 0) {
                vh.mBtnFollow.setEnabled(false);
                vh.mBtnFollow.setText("已关注");
                vh.mBtnFollow.setBackgroundResource(R.color.white);
                vh.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                vh.mBtnFollow.setEnabled(true);
                // The target user id is stored on the button so the click handler reads it from
                // the clicked view, not from loop state.
                vh.mBtnFollow.setTag(userMod.optString("id"));
                vh.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ProgressDialog progressDialog = ProgressDialog.show(UserListActivity.this, null, "关注中...");
                        // On success the list is redrawn, and each row's button state is
                        // recomputed from whatever relationship UserManager then reports.
                        mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {
                            @Override
                            public void onSuccess(int responseCode, Boolean aBoolean) {
                                if(aBoolean) {
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // Response codes 408 and 409 each show a one-line dialog with
                                    // their own message. Any other failure code only closes the
                                    // progress dialog.
                                    if (responseCode == 408) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView) dialogView.findViewById(R.id.info);
                                        info.setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog dialog = new AlertDialog.Builder(UserListActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();
                                        // Tapping anywhere on the dialog's content closes it.
                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else if(responseCode == 409) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView) dialogView.findViewById(R.id.info);
                                        info.setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog dialog = new AlertDialog.Builder(UserListActivity.this).create();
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
                                ToastUtils.show(UserListActivity.this, "网络抽风咯。。。");
                            }
                        });
                    }
                });
            }
            // Runs after the follow setup above so it overrides the VISIBLE set earlier for the
            // user's own row.
            if (mUid.equals(userMod.optString("id"))){
                vh.mBtnFollow.setVisibility(View.GONE);
            }

            vh.mTvTagNum.setText(userMod.optString("tagNum"));
            vh.mTvUpNum.setText(userMod.optString("tagUpNum"));

            // The row's tag holds the user id, which is passed as the "oid" extra when the user
            // page opens.
            vh.mViewItem.setTag(userMod.optString("id"));
            vh.mViewItem.setTag(userMod.optString("id"));
            vh.mViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                    intent.putExtra("oid", (String) v.getTag());
                    startActivity(intent);
                }
            });

            //============添加tag===========
            JSONArray items = userMod.optJSONArray("tag");
            // A user without a "tag" array gets an empty cloud, and the row uses the shorter 80dp
            // height below.
            if(items == null)
                items = new JSONArray();

            // A new TagCloud is built on every bind and draws into this row's container, so
            // recycled rows show the current user's tags.
            final TagCloud mTagCloud = new TagCloud(getApplicationContext(), items, vh.mTagCloudContainer);

            //============点击对tag操作===========
            mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {
                @Override
                public void onClickTag(final JSONArray mItems, int position, final TagCloud mTagCloud) {
                    try {
                        final Context mContext = UserListActivity.this;
                        final JSONObject tagData = mItems.getJSONObject(position);
                        // getString throws if the tag has no isFavored field, and the outer catch
                        // then drops the click with only a stack trace.
                        String isFavored = tagData.getString("isFavored");
                        final String mUId = mUserManager.getLoginedUserMod().getId();
                        new ChatManager(mContext);
                        if(isFavored != null){
                            // A tag of type "activity" created by the logged-in user only gets a
                            // toast; no request is sent.
                            if(tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {
                                //tag为活动，也是自己创建的
                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            }else if(isFavored.equals("true")){
                                //tag为喜欢状态
                                AlertDialog.Builder bd=new AlertDialog.Builder(mContext);
                                // Removing a like needs confirmation. Adding one, in the else
                                // branch below, is sent at once.
                                bd.setMessage("您确定要取消对这个标签的赞吗？");
                                bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            PostManager postManager = new PostManager(mContext);
                                            postManager.downTag(tagData.getString("id"), mUId , new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject jsonObject) {
                                                    try {
                                                        Log.e("test", jsonObject.toString());
                                                        // Only code 200 updates the tag, setting the
                                                        // server's new count and flipping isFavored.
                                                        // initView then redraws the cloud from the changed
                                                        // tagData.
                                                        if(jsonObject.getInt("code") == 200){
                                                            String upNum = jsonObject.getJSONObject("content").getString("num");
                                                            tagData.put("num", upNum);
                                                            tagData.put("isFavored", "false");
                                                            mTagCloud.initView();

                                                            HashMap<String, String> eventMap = new HashMap<String, String>();
                                                            // Both the like and the unlike paths send the
                                                            // "addTag" event with type "0".
                                                            eventMap.put("type", "0");
                                                            MobclickAgent.onEvent(mContext, "addTag", eventMap);//统计取消喜欢
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Toast.makeText(mContext,"网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                    Log.e("TAG", error.getMessage(), error);
                                                }
                                            });
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                });
                                // A null listener means the negative button only closes the
                                // dialog.
                                bd.setNegativeButton("点错了", null);
                                bd.show();
                            }else{
                                //tag为不喜欢状态
                                try {
                                    PostManager postManager = new PostManager(mContext);
                                    // Sends the like right away; on code 200 it stores the
                                    // returned count and sets isFavored to "true" before
                                    // redrawing.
                                    postManager.upTag(tagData.getString("id"), mUId , new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            try {
                                                if(jsonObject.getInt("code") == 200){
                                                    String upNum = jsonObject.getJSONObject("content").getString("num");
                                                    tagData.put("num", upNum);
                                                    tagData.put("isFavored", "true");
                                                    mTagCloud.initView();

                                                    HashMap<String, String> eventMap = new HashMap<String, String>();
                                                    eventMap.put("type", "0");
                                                    MobclickAgent.onEvent(mContext, "addTag", eventMap);//统计喜欢
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast.makeText(mContext,"网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Draws the cloud after the click listener is attached, so the tags it draws can
            // respond to taps.
            mTagCloud.initView();

            // Rows without tags are 80dp tall and rows with tags are 115dp. Recycled rows get
            // their height set again each time, so it matches the current data.
            if (items.length() == 0) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.mViewItem.getLayoutParams();
                lp.height = SizeUtils.dip2px(getApplicationContext(), 80);
                vh.mViewItem.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.mViewItem.getLayoutParams();
                lp.height = SizeUtils.dip2px(getApplicationContext(), 115);
                vh.mViewItem.setLayoutParams(lp);
            }
            return convertView;
        }

        // 0 when the logged-in user already follows this user, otherwise 1
        @Override
        public int getItemViewType(int position) {
            String uid  = null;
            try {
                uid = mItems.getJSONObject(position).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Relationship 1 or 3 counts as followed and gives 0; any other value, for example 2,
            // gives 1, which enables the follow button.
            int relationship = mUserManager.getRelationship(uid);
            return !(relationship == 1 || relationship == 3) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values, 0 and 1, that getItemViewType returns, so ListView recycles
            // followed and unfollowed rows separately.
            return 2;
        }
    }



    /**
     * Looks up a row's child views once when it is inflated, so rebinding a recycled row skips
     * findViewById.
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
            mViewItem = convertView.findViewById(R.id.ll_item);
            mTagCloudContainer = (LinearLayout) convertView.findViewById(R.id.tag_container);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause below closes it.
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
        // Redraws the rows when the user returns, so follow states changed on another screen show
        // up through getItemViewType.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
