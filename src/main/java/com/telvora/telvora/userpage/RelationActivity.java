/*
 * Shows the relations of one user, named by the "id" intent extra, as three switchable lists
 * (following, friends, fans) in a single ListView, with a header strip of friends that user shares
 * with the logged-in user. Each tab keeps its own JSONArray that grows page by page: a loader
 * sends the "id" of the array's last entry as a cursor, appends whatever comes back, and the
 * scroll listener calls the current tab's loader again near the end of the list. The adapter
 * always reads whichever array mItems points at, so a tab click only repoints mItems, recolors the
 * tabs and redraws. Each row lets the viewer follow that user, open their page, or like and unlike
 * their tags through a TagCloud.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationActivity extends BaseActivity {
    private UserManager mUserManager;
    private ListView mListView;
    private LayoutInflater mInflater;
    private ImageManager mImageManager;
    private View mViewHeader;
    /**
     * The array the adapter reads. It starts as its own empty array, so getCount is 0 until data
     * arrives. Later it is set to one of the three tab arrays by reference, so entries appended to
     * that tab array show on the next redraw without another assignment.
     */
    private JSONArray mItems=new JSONArray();
    /**
     * Per-tab pages. These arrays are only ever appended to, and the "id" of the last element is
     * the cursor for the next page request.
     */
    private JSONArray mItemsFollowing=new JSONArray();
    private JSONArray mItemsFriend=new JSONArray();
    private JSONArray mItemsFans=new JSONArray();

    /**
     * Raw common-friends reply. It stays null until that request succeeds, and it is handed to
     * CommonFriendsActivity as text.
     */
    private JSONArray mItemsCommFriends;
    /**
     * Shown in onCreate. Only the following-tab callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog;
    private String id;
    private RecyclerView mCommonFriendsRecycler;
    private TextView mTvCommonFriendsNum;
    private View mViewCommFriends;
    private View mBtnCommFriends;
    private MyAdapter mAdapter;
    /**
     * Chooses which tab is highlighted, which array mItems tracks, and which loader the scroll
     * listener calls. It holds one of the three TAB_ constants below.
     */
    private int mTabPosition = TAB_FOLLOWING;
    private static final int TAB_FOLLOWING = 0;
    private static final int TAB_FRIEND = 1;
    private static final int TAB_FANS = 2;
    private static final String TAG = RelationActivity.class.getName();
    /**
     * In-flight flags, one per tab. Each is set before a page request and cleared on both success
     * and error, so a tab never has more than one request pending and a failed page can be retried
     * by scrolling again.
     */
    private boolean isUpdatingFollowing;
    private boolean isUpdatingFriend;
    private boolean isUpdatingFans;
    private TextView mTabFollowing;
    private TextView mTabFriend;
    private TextView mTabFans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relation);
        // The user whose relations are listed. It is sent with every list, count and
        // common-friends request, and passed on to CommonFriendsActivity.
        id = getIntent().getStringExtra("id");
        // This blocking dialog is raised before initView starts the three first-page loads. It
        // stays up until the first following page or following error arrives, because friend and
        // fan callbacks never touch it.
        mProgressDialog = ProgressDialog.show(RelationActivity.this, null, "加载中...");

        initView();
    }

    private void initView() {
        mUserManager = new UserManager(this);
        mImageManager=new ImageManager(this);

        mListView = (ListView) findViewById(R.id.listview);
        mInflater = LayoutInflater.from(this);

        // Header and footer are added before setAdapter, which older ListView versions require.
        // The footer is added as not selectable, so taps on it do nothing. Both count toward the
        // totalItemCount seen in onScroll.
        mListView.addFooterView(mInflater.inflate(R.layout.activity_noti_footer, null), null, false);
        mViewHeader = mInflater.inflate(R.layout.activity_relation_header, null);
        mListView.addHeaderView(mViewHeader);
        mItems=new JSONArray();
        mAdapter = new MyAdapter();
        // Adapter positions exclude the header, because ListView offsets them itself. Position 0
        // in MyAdapter is the first entry of mItems.
        mListView.setAdapter(mAdapter);

        //通用好友
        mCommonFriendsRecycler = (RecyclerView) mViewHeader.findViewById(R.id.common_friends_recycle);
        mTvCommonFriendsNum = (TextView) mViewHeader.findViewById(R.id.tv_commomfriend_num);
        mViewCommFriends = mViewHeader.findViewById(R.id.common_friends_layout);
        mBtnCommFriends=mViewHeader.findViewById(R.id.btn_common_friends);
        mBtnCommFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCommFriend();
            }
        });

        // This must follow the header lookups above, since it configures mCommonFriendsRecycler
        // and later writes mTvCommonFriendsNum.
        bindDataToHeader();

        mTabFollowing= (TextView) findViewById(R.id.tab_following);
        mTabFriend= (TextView) findViewById(R.id.tab_friends);
        mTabFans= (TextView) findViewById(R.id.tab_fans);
        mTabFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFollowing((TextView) v);
            }
        });
        mTabFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFriend((TextView) v);
            }
        });
        mTabFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFans((TextView) v);
            }
        });
        // Both calls use the tab TextViews found just above, so they cannot move earlier.
        initNum();
        initTabs();

        //数据
        initFollowingData();
        initFriendData();
        initFansData();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("onScroll","totalItemCount = "+ totalItemCount);
                Log.e("onScroll","firstVisibleItem = "+ firstVisibleItem);
                // totalItemCount includes the header and footer. With 20 rows loaded it is 22, so
                // a page load fires once at most ten of those lie below the screen. onScroll
                // repeats there; the isUpdating flags turn those repeats into a single request.
                if(totalItemCount>5&&firstVisibleItem+visibleItemCount>=totalItemCount-10){
                    Log.e("Load More","Load more");
                    // Only the visible tab fetches more pages. The other tabs grow only while they
                    // are the one shown.
                    switch (mTabPosition) {
                        case TAB_FOLLOWING:
                            initFollowingData();
                            break;
                        case TAB_FRIEND:
                            initFriendData();
                            break;
                        case TAB_FANS:
                            initFansData();
                            break;
                    }
                }

            }
        });
    }

    private void initNum(){
        // A single request fills all three tab titles with counts. On error the titles keep the
        // text from the layout.
        mUserManager.getContactsCount(id, new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject jsonObject) {
                // Each label is a fixed prefix plus the raw string from the reply, so a missing
                // key leaves just the prefix.
                mTabFollowing.setText("关注 · "+ (jsonObject.optString("fan")));
                mTabFriend.setText("好友 · "+(jsonObject.optString("friend")));
                mTabFans.setText("粉丝 · "+(jsonObject.optString("follow")));
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void onClickCommFriend() {
        Intent intent = new Intent(this, CommonFriendsActivity.class);
        intent.putExtra("id", id);
        // String.valueOf turns a null array into the text "null". That is what is sent if this is
        // tapped before the common-friends reply arrives.
        intent.putExtra("data", String.valueOf(mItemsCommFriends));
        startActivity(intent);
    }
    /**
     * All three tabs are reset to gray first and then only the current one is recolored, so a tab
     * switch never leaves two highlighted.
     */
    private void initTabs() {
        mTabFollowing.setTextColor(Color.parseColor("#999999"));
        mTabFriend.setTextColor(Color.parseColor("#999999"));
        mTabFans.setTextColor(Color.parseColor("#999999"));
        switch (mTabPosition) {
            case TAB_FOLLOWING:
                mTabFollowing.setTextColor(Color.parseColor("#61DDD4"));
                break;
            case TAB_FRIEND:
                mTabFriend.setTextColor(Color.parseColor("#61DDD4"));
                break;
            case TAB_FANS:
                mTabFans.setTextColor(Color.parseColor("#61DDD4"));
                break;
        }
    }
    private void initFollowingData() {
        if(!isUpdatingFollowing){
            isUpdatingFollowing=true;
            String lastUid="";
            try {
                // On an empty array the index is -1, getJSONObject throws JSONException, and the
                // catch leaves lastUid at its initial value for the first request. For example,
                // with 20 rows loaded the cursor is the "id" of the entry at index 19.
                lastUid=mItemsFollowing.getJSONObject(mItemsFollowing.length()-1).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mUserManager.getFollows(id, lastUid, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray data) {
                    // A null reply appends nothing but still runs the steps below, so the dialog
                    // closes and the flag clears.
                    if(data!=null){
                        for (int i=0;i<data.length();i++){
                            mItemsFollowing.put(data.opt(i));
                        }
                    }
                    // Only this callback repoints mItems. That is needed for the very first load,
                    // because mItems starts as a separate empty array and the following tab is
                    // selected by default. The friend and fan callbacks instead rely on the tab
                    // click having already pointed mItems at their array.
                    if(mTabPosition==TAB_FOLLOWING){
                        mItems=mItemsFollowing;
                    }
                    mAdapter.notifyDataSetChanged();
                    // This runs for every following page. After the first time the dialog is
                    // already dismissed.
                    mProgressDialog.dismiss();
                    isUpdatingFollowing=false;
                }

                @Override
                public void onError(VolleyError error) {
                    mProgressDialog.dismiss();
                    isUpdatingFollowing=false;
                }
            });
        }

    }

    private void initFriendData() {
        if(!isUpdatingFriend){
            isUpdatingFriend=true;
            String lastUid="";
            try {
                lastUid=mItemsFriend.getJSONObject(mItemsFriend.length()-1).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mUserManager.getFriends(id, lastUid, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray data) {
                    // These callbacks append and then notify the adapter, so the new rows
                    // reach the screen when their tab is shown.
                    if(data!=null){
                        for (int i=0;i<data.length();i++){
                            mItemsFriend.put(data.opt(i));
                        }
                    }
                    // The redraw happens whether or not the friends tab is shown. If another tab
                    // is current, it just rebinds that tab's rows.
                    mAdapter.notifyDataSetChanged();
                    isUpdatingFriend=false;
                }

                @Override
                public void onError(VolleyError error) {
                    // Clearing the flag lets the next scroll near the end of the list retry this
                    // page.
                    isUpdatingFriend=false;
                }
            });
        }
    }

    private void initFansData() {
        if(!isUpdatingFans){
            isUpdatingFans=true;
            String lastUid="";
            try {
                lastUid=mItemsFans.getJSONObject(mItemsFans.length()-1).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mUserManager.getFans(id, lastUid, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray data) {
                    if(data!=null){
                        for (int i=0;i<data.length();i++){
                            mItemsFans.put(data.opt(i));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    isUpdatingFans=false;
                }

                @Override
                public void onError(VolleyError error) {
                    isUpdatingFans=false;
                }
            });
        }

    }

    /**
     * Repoints mItems at the fans array without copying it and makes no request. If that array is
     * still empty, the list stays empty until the fans callback appends and notifies.
     */
    private void onClickFans(TextView v) {
        mTabPosition = TAB_FANS;
        initTabs();
        mItems=mItemsFans;
        mAdapter.notifyDataSetChanged();

    }

    private void onClickFriend(TextView v) {
        mTabPosition = TAB_FRIEND;
        initTabs();
        mItems=mItemsFriend;
        mAdapter.notifyDataSetChanged();

    }

    private void onClickFollowing(TextView v) {
        mTabPosition = TAB_FOLLOWING ;
        initTabs();
        mItems=mItemsFollowing;
        mAdapter.notifyDataSetChanged();

    }


    private void bindDataToHeader() {
        LinearLayoutManager commonFriendsLayoutManager = new LinearLayoutManager(this);
        commonFriendsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCommonFriendsRecycler.setLayoutManager(commonFriendsLayoutManager);
        // Requests the friends shared by the logged-in user and the user given by id.
        mUserManager.getCommonFriends(mUserManager.getLoginedUserMod().getId(),
                id, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int code, JSONArray data) {
                mItemsCommFriends=data;
                // handleCommonfriends turns the raw array into models. If it returns null, the
                // count text and the recycler stay as they were.
                List<ContactListItemMod> commonFriendList = mUserManager.handleCommonfriends(data);

                if (commonFriendList!=null){
                    mTvCommonFriendsNum.setText(""+commonFriendList.size());
                    mCommonFriendsRecycler.setAdapter(new MyCommonFriendsAdapter(mInflater,commonFriendList));
                }

            }

            @Override
            public void onError(VolleyError error) {
                // On failure only a toast is shown, and the header keeps its layout defaults.
                Toast.makeText(RelationActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Each method reads mItems afresh on every call, so repointing mItems and calling
     * notifyDataSetChanged is all a tab switch needs.
     */
    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public Object getItem(int position) {
            // When the position lies outside mItems, or the entry is not an object, the
            // JSONException is caught and null is returned.
            JSONObject jsonObject=null;
            try {
                jsonObject = mItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A ViewHolder is built once per inflated row and kept in its tag, so recycled rows
            // skip the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final JSONObject userMod = (JSONObject) getItem(position);
            mImageManager.displayAvatar(userMod.optString("avatar"),viewHolder.mIvAvatar);
            viewHolder.mTvUserName.setText(userMod.optString("uname"));
            // Only the string "1" selects the male icon. Any other value, including a missing key,
            // selects the female icon.
            if (userMod.optString("sex").equals("1")) {
                viewHolder.mIvSex.setImageResource(R.drawable.male);
            } else {
                viewHolder.mIvSex.setImageResource(R.drawable.female);
            }

            // The disabled style set here (white background, gray text) is not undone in the else
            // branch. Because getViewTypeCount returns 2, ListView recycles a row only into a
            // position of the same type, so that style does not carry over to a followable row.
            int relation = getItemViewType(position);
            if (relation == 0) {
                viewHolder.mBtnFollow.setEnabled(false);
                viewHolder.mBtnFollow.setText("已关注");
                viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
                viewHolder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                viewHolder.mBtnFollow.setEnabled(true);
                // The row user's id is stored on the button, and the click reads it back from the
                // view at click time rather than from a captured variable.
                viewHolder.mBtnFollow.setTag(userMod.optString("id"));
                viewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ProgressDialog progressDialog = ProgressDialog.show(RelationActivity.this,
                                null, "关注中...");
                        mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {
                            @Override
                            public void onSuccess(int code, Boolean aBoolean) {
                                if (aBoolean) {
                                    // On success the rows are rebuilt, so getItemViewType asks
                                    // mUserManager.getRelationship again for every visible row.
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // Only codes 408 and 409 get an explanatory dialog. Any other
                                    // false result just closes the progress dialog.
                                    if (code == 408) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog dialog = new AlertDialog.Builder(RelationActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();
                                        // The info dialog has no buttons. Tapping its content is
                                        // what closes it.
                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else if (code == 409) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog dialog = new AlertDialog.Builder(RelationActivity.this).create();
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
                                ToastUtils.show(RelationActivity.this, "网络抽风咯。。。");
                            }
                        });
                    }
                });
            }

            // Both counts are shown as the raw strings from the row.
            viewHolder.mTvTagNum.setText(userMod.optString("tagNum"));
            viewHolder.mTvUpNum.setText(userMod.optString("tagUpNum"));
            viewHolder.mViewItem.setTag(userMod.optString("id"));

            // Tapping the row opens UserPageActivity with this id as the "oid" extra.
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            viewHolder.mViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
                    i.putExtra("oid", (String) v.getTag());
                    startActivity(i);
                }
            });

            // A missing "tag" field is treated as an empty array, so TagCloud and the height logic
            // below still run.
            JSONArray tags = userMod.optJSONArray("tag");
            if (tags == null) {
                tags = new JSONArray();
            }
            // A new TagCloud is built on every bind, over the row's tags and its container, and
            // gets its own click listener.
            TagCloud mTagCloud =new TagCloud(getApplicationContext(),tags, viewHolder.mTagCloudContainer);
            mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {
                @Override
                public void onClickTag(JSONArray tags, int position,final TagCloud tagCloud) {
                    try {
                        final JSONObject tagData = tags.getJSONObject(position);
                        // getString throws when "isFavored" or any later key is missing. The outer
                        // catch then swallows it, and the tap does nothing.
                        final String isFavored = tagData.getString("isFavored");
                        final Context mContext = RelationActivity.this;
                        final String mUId = mUserManager.getLoginedUserMod().getId();
                        new ChatManager(mContext);
                        if (isFavored != null) {
                            // An "activity" tag on the logged-in user's own entry only shows a
                            // toast and sends no request.
                            if(tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId())
                                    &&tagData.getString("type").equals("activity")){
                                ToastUtils.show(mContext,"不好意思，活动专属标签不可以删除哦~");
                            }else if (isFavored.equals("true")) {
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
                                                                // Only reply code 200 changes anything. The new
                                                                // count is taken from content.num, isFavored is
                                                                // flipped, and tagCloud.initView redraws the tags.
                                                                // The same analytics event, addTag with type 0, is
                                                                // logged for both like and unlike.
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
                                                            // On a network error the tag keeps its old count and
                                                            // state.
                                                            Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                            Log.e("TAG", error.getMessage(), error);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        })
                                        .setNegativeButton("点错了", null).show();
                            } else {
                                try {
                                    PostManager mPostManager = new PostManager(mContext);
                                    mPostManager.upTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // This mirrors the unlike path: on code 200 the
                                                // count is updated, the tag is marked favored and
                                                // the cloud is redrawn.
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
                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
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
            // initView runs after the listener is attached, so the tags it builds can react to
            // taps.
            mTagCloud.initView();
            if(tags.length() == 0){
                // The cast requires ll_item to sit inside a LinearLayout. The row is 80dp tall
                // without tags and 115dp with at least one, leaving room for the tag cloud.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                layoutParams.height = SizeUtils.dip2px(getApplicationContext(), 80);
                viewHolder.mViewItem.setLayoutParams(layoutParams);
            }else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
                layoutParams.height = SizeUtils.dip2px(getApplicationContext(), 115);
                viewHolder.mViewItem.setLayoutParams(layoutParams);
            }
            return convertView;
        }

        // 0: already following this user (relationship 1 or 3), 1: otherwise
        @Override
        public int getItemViewType(int position) {
            // The id stays null when the row or its "id" is missing, and it is passed on to
            // getRelationship as it is.
            String id=null;
            try {
                id = mItems.getJSONObject(position).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int relation = mUserManager.getRelationship(id);
            // getView reads this same value to decide whether the follow button is enabled.
            return relation == 1 || relation == 3 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
           // Matches the two values getItemViewType can return, which gives ListView one recycle
           // pool per follow state.
           return 2;
        }
    }

    /**
     * Shows one avatar per common friend in the horizontal header strip, over the list built by
     * handleCommonfriends.
     */
    private class MyCommonFriendsAdapter extends RecyclerView.Adapter<CommonFriendsViewHolder> {

        private LayoutInflater mInflater;
        private List<ContactListItemMod> mData;

        public MyCommonFriendsAdapter(LayoutInflater inflater, List<ContactListItemMod> data) {
            mInflater = inflater;
            mData = data;
        }

        @Override
        public CommonFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated with the parent but attachToRoot set to false, so its layout
            // params come from the RecyclerView while RecyclerView does the attaching itself.
            View view = mInflater.inflate(R.layout.activity_user_page_common_friends_recycler, parent, false);
            CommonFriendsViewHolder viewHolder_cf = new CommonFriendsViewHolder(view);
            return viewHolder_cf;
        }

        @Override
        public void onBindViewHolder(CommonFriendsViewHolder holder, int position) {
            String commonFriendAvatarUrl = mData.get(position).getAvatar();
            // The friend's id is kept on the avatar, and the click reads it back from there.
            holder.commonFriendAvatar.setTag(mData.get(position).getId());
            holder.commonFriendAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = (String) v.getTag();
                    Intent mIntent = new Intent(RelationActivity.this, UserPageActivity.class);
                    mIntent.putExtra("oid",userId);
                    startActivity(mIntent);
                    // The visit is logged as visitUserPage with from=CommonFriend, after the user
                    // page has been started.
                    HashMap<String,String> map = new HashMap<>();
                    map.put("from","CommonFriend");
                    MobclickAgent.onEvent(getApplicationContext(),"visitUserPage",map);
                }
            });
            mImageManager.displayAvatar(commonFriendAvatarUrl,holder.commonFriendAvatar);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Caches the avatar ImageView of one common-friend cell.
     */
    public static class CommonFriendsViewHolder extends RecyclerView.ViewHolder {
        ImageView commonFriendAvatar;

        public CommonFriendsViewHolder(View itemView) {
            super(itemView);
            commonFriendAvatar = (ImageView) itemView.findViewById(R.id.common_friends_avatar);
        }
    }

    /**
     * Holds the views of one relation row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        public ImageView mIvAvatar;
        public TextView mTvUserName, mTvUpNum, mTvTagNum, mBtnFollow;
        public ImageView mIvSex;
        public LinearLayout mTagCloudContainer;
        public View mViewItem;

        public ViewHolder(View convertView) {
            mIvAvatar= (ImageView) convertView.findViewById(R.id.iv_avatar);
            mTvUserName= (TextView) convertView.findViewById(R.id.tv_uname);
            mIvSex= (ImageView) convertView.findViewById(R.id.iv_sex);
            mTvTagNum= (TextView) convertView.findViewById(R.id.tv_tag_num);
            mTvUpNum= (TextView) convertView.findViewById(R.id.tv_up_num);
            mBtnFollow= (TextView) convertView.findViewById(R.id.btn_follow);
            mViewItem= convertView.findViewById(R.id.ll_item);
            mTagCloudContainer = (LinearLayout) convertView.findViewById(R.id.tag_container);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rows are rebuilt when returning to this screen, so follow state and row content are
        // recomputed against current data after visiting another activity.
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }
}
