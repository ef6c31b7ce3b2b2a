/*
 * Shows a scrolling list of recommended users, fetched page by page from UserManager, and lets the
 * logged-in user follow them, open their pages, and like or unlike their tags. onCreate loads the
 * first page into mItems using an empty cursor. The scroll listener then calls loadPage, which
 * requests the page after the last loaded user's id and appends it. MyAdapter binds each JSON user
 * object in mItems to a recycled row, and the row's view type comes from the relationship
 * UserManager reports. Follow and tag actions go through UserManager and PostManager callbacks,
 * which refresh the adapter or the tag cloud when they succeed.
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

public class RecommUserListActivity extends BaseActivity {
    public static final String TAG = "ActivityUserListActivity";
    private ListView mListView;
    private LayoutInflater mInflater;
    private ImageManager mImageManager;
    private UserManager mUserManager;
    /**
     * User JSON objects backing the list. The first load replaces this array and later pages are
     * appended to it, so row positions match its indices.
     */
    private JSONArray mItems;
    private MyAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Set before loadPage starts a request and cleared in both of its callbacks, so scroll events
     * arriving while a page is pending start no second request.
     */
    private boolean isLoadingMore = false;
    /**
     * Id of the logged-in user, compared in getView to hide the follow button on the user's own
     * row.
     */
    private String mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_user_list);

        mImageManager = new ImageManager(this);
        mUserManager = new UserManager(this);
        mInflater = LayoutInflater.from(this);
        // Assumes a logged-in user exists when the screen opens, since the id is read immediately.
        mUid = mUserManager.getLoginedUserMod().getId();
        mListView = (ListView) findViewById(R.id.my_recycler_view);
        mItems = new JSONArray();
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        // The loading dialog stays up until the first page answers, and both the success and the
        // error callbacks dismiss it.
        mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
        // An empty cursor asks for the first page; loadPage later passes the last loaded id
        // instead.
        mUserManager.getRecommendFriends("", new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int desCode, JSONArray userMods) {
                // A null result becomes an empty array, so getCount and loadPage always have a
                // non-null mItems to work with.
                if(userMods == null){
                    userMods = new JSONArray();
                }
                // The first page replaces the array instead of appending to it.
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
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the first visible row is within five of the end, or when the last row
                // is on screen. With 20 rows loaded, that is when row 15 reaches the top. Lists of
                // five or fewer rows never page.
                if (totalItemCount > 5 && (firstVisibleItem >= totalItemCount - 5
                        || firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    // onScroll fires many times while the list moves, so this check lets only the
                    // first trigger through until the pending page returns.
                    if(!isLoadingMore) {
                        isLoadingMore = true;
                        loadPage();
                    }
                }
            }
        });
    }

    /**
     * Uses the id of the last loaded user as the cursor for the next page. With 20 rows loaded,
     * the id at index 19 is sent and the reply is appended after it.
     */
    private void loadPage() {
        String lastUid = "";
        // If mItems were empty, index -1 would make getJSONObject throw JSONException, and lastUid
        // would stay empty, the same cursor as the first load.
        try {
            lastUid = mItems.getJSONObject(mItems.length()-1).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mUserManager.getRecommendFriends(lastUid, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int desCode, JSONArray userMods) {
                // A null page leaves the list unchanged but still clears the flag, so a later
                // scroll can try again.
                if(userMods != null) {
                    for (int i = 0; i < userMods.length(); i++){
                        // Each returned user is appended in order, so rows already on screen keep
                        // their positions.
                        mItems.put(userMods.opt(i));
                    }
                    mAdapter.notifyDataSetChanged();
                }
                isLoadingMore = false;
            }
            @Override
            public void onError(VolleyError error) {
                isLoadingMore = false;
            }
        });
    }

    /**
     * Closes the screen. It takes a View, the signature needed by a click handler declared in a
     * layout.
     */
    public void onClickBack(View v) {
        finish();
    }

    /**
     * Adapter over mItems. Each row is rebuilt from its JSON on every bind, because rows are
     * recycled between users.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            // Two types keep the active and inactive follow-button layouts in separate recycle
            // pools; getItemViewType returns 0 or 1 accordingly.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Asks UserManager for the relationship to this row's user. Codes 1 and 3 map to type
            // 0, which getView draws as an inactive follow button, and any other code maps to type
            // 1.
            String id = null;
            try {
                id = mItems.getJSONObject(position).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int relation = mUserManager.getRelationship(id);
            return (relation == 1 || relation == 3 ) ? 0 : 1;
        }

        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public Object getItem(int i) {
            JSONObject jsonObject = null;
            try {
                jsonObject = mItems.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since rows carry no numeric key of their own.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // The holder is created once per inflated row and stored in its tag, so recycled rows
            // skip repeated findViewById calls.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            JSONObject userMod = (JSONObject)getItem(i);
            mImageManager.displayAvatar(userMod.optString("avatar"), viewHolder.mIvAvatar);
            viewHolder.mTvUserName.setText(userMod.optString("uname"));
            // Only the string "1" selects the male icon. Any other value, including a missing
            // field, gets the female icon.
            if (userMod.optString("sex").equals("1")) {
                viewHolder.mIvSex.setImageResource(R.drawable.male);
            } else {
                viewHolder.mIvSex.setImageResource(R.drawable.female);
            }
            // The view type doubles as the follow state here, so the button follows the same
            // relationship check the adapter uses for recycling.
            int relation = getItemViewType(i);
            // Reset to visible on every bind, because a recycled row may have been hidden while it
            // showed the user's own entry.
            viewHolder.mBtnFollow.setVisibility(View.VISIBLE);
            // Type 0 shows a disabled button with gray text on white. Type 1 enables it and wires
            // a follow request.
            if(relation == 0){
                viewHolder.mBtnFollow.setEnabled(false);
                viewHolder.mBtnFollow.setText("已关注");
                viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
                viewHolder.mBtnFollow.setTextColor(RecommUserListActivity.this.getResources().getColor(R.color.gray));
            }else{
                viewHolder.mBtnFollow.setEnabled(true);
                // The target uid is stored on the button and read back in onClick, so the handler
                // always acts on the user currently bound to this recycled row.
                viewHolder.mBtnFollow.setTag(userMod.optString("id"));
                viewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog is dismissed on every outcome: success, either
                        // refusal code, any other refusal, and network error.
                        final ProgressDialog progressDialog = ProgressDialog.show(RecommUserListActivity.this, null, "关注中...");
                        mUserManager.follow((String)v.getTag(), new ResponseListener<Boolean>() {
                            @Override
                            public void onSuccess(int desCode, Boolean aBoolean) {
                                // On success the adapter rebinds all rows, so getItemViewType
                                // rereads the relationship and can switch this row to the inactive
                                // button.
                                if(aBoolean) {
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // Codes 408 and 409 each open a one-line dialog with its own
                                    // message, and tapping the dialog's content closes it. Any
                                    // other refusal only dismisses the progress dialog.
                                    if(desCode == 408){
                                        View view = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView)view.findViewById(R.id.info);
                                        info.setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog dialog = new AlertDialog.Builder(RecommUserListActivity.this).create();
                                        dialog.setView(view);
                                        dialog.show();
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }else if(desCode == 409){
                                        View view = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        TextView info = (TextView)view.findViewById(R.id.info);
                                        info.setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog dialog = new AlertDialog.Builder(RecommUserListActivity.this).create();
                                        dialog.setView(view);
                                        dialog.show();
                                        view.setOnClickListener(new View.OnClickListener() {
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
                                ToastUtils.show(RecommUserListActivity.this, "网络抽风咯。。。");
                            }
                        });
                    }
                });
            }
            // Checked after the follow branch, so the user's own row never shows a follow button,
            // whatever its relationship code.
            if(mUid.equals(userMod.optString("id"))){
                viewHolder.mBtnFollow.setVisibility(View.GONE);
            }
            viewHolder.mTvTagNum.setText(userMod.optString("tagNum"));
            viewHolder.mTvUpNum.setText(userMod.optString("tagUpNum"));
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            // Tapping the row opens UserPageActivity and passes the row's user id, taken from the
            // view tag, as the "oid" extra.
            viewHolder.mViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
                    i.putExtra("oid", (String) view.getTag());
                    startActivity(i);
                }
            });
            // A missing "tag" field becomes an empty array, which also selects the shorter row
            // height below.
            JSONArray tags = userMod.optJSONArray("tag");
            if(tags == null){
                tags = new JSONArray();
            }
            // A new TagCloud is built on every bind to render this user's tags into the recycled
            // container.
            TagCloud mTagCloud = new TagCloud(getApplicationContext(),tags, viewHolder.mTagCloudContainer);

            mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {
                @Override
                public void onClickTag(final JSONArray tags, int index, final TagCloud tagCloud) {
                    try {
                        final JSONObject tagData = tags.getJSONObject(index);
                        // getString throws if "isFavored" is missing, and the outer catch then
                        // ends the handler without acting.
                        final String TAG = tagData.getString("isFavored");
                        final Context mContext = RecommUserListActivity.this;
                        final String mUId = mUserManager.getLoginedUserMod().getId();
                        ChatManager mChatManager = new ChatManager(mContext);
                        if ( TAG != null){
                            if(tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")){
                                ToastUtils.show(mContext,"不好意思，活动专属标签不可以删除哦~");
                            }else {
                                // The flag is compared as the string "true", because the success
                                // callbacks below store it as a string, not a boolean.
                                if (TAG.equals("true")) {
                                    new AlertDialog.Builder(mContext).setMessage("您确定要取消对这个标签的赞吗？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        PostManager mPostManager = new PostManager(mContext);
                                                        mPostManager.downTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                try {
                                                                    Log.e("test", response.toString());
                                                                    // Only code 200 updates the tag. The server's count
                                                                    // replaces "num", the flag flips to false, initView
                                                                    // redraws the cloud, and an analytics event is
                                                                    // recorded.
                                                                    if (response.getInt("code") == 200) {
                                                                        String upNum = response.getJSONObject("content").getString("num");
                                                                        tagData.put("num", upNum);
                                                                        tagData.put("isFavored", "false");
                                                                        tagCloud.initView();

                                                                        HashMap<String, String> map = new HashMap<>();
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
                                                                Toast.makeText(mContext,"网络错误,取消失败",Toast.LENGTH_SHORT).show();
                                                                Log.e("TAG", error.getMessage(), error);
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).setNegativeButton("点错了",null).show();
                                } else {
                                    try {
                                        PostManager mPostManager = new PostManager(mContext);
                                        mPostManager.upTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Like the unlike path, but it sets the flag to
                                                    // "true". Any code other than 200 leaves the tag and
                                                    // the cloud unchanged.
                                                    if (response.getInt("code") == 200) {
                                                        String upNum = response.getJSONObject("content").getString("num");
                                                        tagData.put("num", upNum);
                                                        tagData.put("isFavored", "true");
                                                        tagCloud.initView();

                                                        HashMap<String, String> map = new HashMap<>();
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
                                                // A network failure shows a toast and leaves the tag
                                                // data unchanged, so the user can tap again.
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
            // Called after the listener is set, so the tags drawn here respond to taps.
            mTagCloud.initView();
            // Rows without tags get a fixed height of 80dp and rows with tags 115dp, converted to
            // pixels with SizeUtils.
            if(tags.length()==0)
            {
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                params.height= SizeUtils.dip2px(getApplicationContext(),80);
                viewHolder.mViewItem.setLayoutParams(params);
            }
            else
            {
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                params.height= SizeUtils.dip2px(getApplicationContext(),115);
                viewHolder.mViewItem.setLayoutParams(params);
            }


            return convertView;
        }
    }

    /**
     * Static holder for one row's child views, filled once per inflated row and reused on every
     * bind.
     */
    private static class ViewHolder{
        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public ImageView mIvSex;
        public TextView mTvTagNum;
        public TextView mTvUpNum;
        public TextView mBtnFollow;
        public View mViewItem;
        public LinearLayout mTagCloudContainer;
        public ViewHolder(View convertView){
            mIvAvatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView)convertView.findViewById(R.id.tv_uname);
            mIvSex = (ImageView)convertView.findViewById(R.id.iv_sex);
            mTvTagNum = (TextView)convertView.findViewById(R.id.tv_tag_num);
            mTvUpNum = (TextView)convertView.findViewById(R.id.tv_up_num);
            mBtnFollow = (TextView)convertView.findViewById(R.id.btn_follow);
            mViewItem = convertView.findViewById(R.id.ll_item);
            mTagCloudContainer = (LinearLayout)convertView.findViewById(R.id.tag_container);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking; each onResume call is paired with the onPause call
        // below.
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
        // Rebinding on return rereads relationships, so follow buttons reflect changes made on
        // other screens, such as a follow from UserPageActivity.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
