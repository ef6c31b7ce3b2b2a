/*
 * Profile page built on one ListView: a header view holds the profile, relation counts, common
 * friends and tags, and the rows are the user's posts from a JSONArray that the adapter shares.
 * onCreate decides whether the page is the user's own, wires the top bar and the list, then starts
 * requests whose callbacks fill the header and append posts; scrolling fades the top bar in and
 * loads further pages. Follow, unfollow and the rule screen change the relation that UserManager
 * reports, after which the follow button and counts are redrawn. While started, the activity
 * receives audio play events from EventBus and hands them to the adapter.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.adapter.UserPageListAdapter;
import com.telvora.telvora.chat.ChattingActivity;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's page: header (background, avatar, name, sex, school, relation counts, common friends,
 * profile tags) over the user's posts, paged by the last post. Extras: "oid" (the user; none or
 * the logged-in id means the own page) and "isCanBack" ("true" shows the back button).
 * The own page offers editing; another user's page offers follow, chat and the relation rules.
 */
public class UserPageActivity extends BaseActivity {
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int REQUEST_REMOVE_POST = 2;
    private static final int REQUEST_RULE = 3;
    private static final int REQUEST_UPDATE_ITEM = 100;

    private UserManager mUserManager;
    private ImageManager mImageManager;
    private LayoutInflater mInflater;
    private String mOid;
    /**
     * True when the page shows the logged-in user; set once in onCreate and read by the bar, the
     * header and the choice of requests.
     */
    private boolean isSelf;

    private ListView mListView;
    private UserPageListAdapter mAdapter;
    /**
     * The post rows; the adapter holds this same array, so appending to it and calling
     * notifyDataSetChanged shows new rows, while replacing the array requires updateData.
     */
    private JSONArray mPostData = new JSONArray();
    /**
     * isUpdating blocks a second page request while one is pending; isNoMore stops paging after an
     * empty page until reloadPosts clears it.
     */
    private boolean isUpdating;
    private boolean isNoMore;

    private View mBarOverlay;
    private TextView mTvTitle;
    /**
     * Header height in pixels, the scroll distance over which the top bar goes from transparent to
     * opaque.
     */
    private int mHeaderHeight;

    private ImageView mIvBg;
    private ImageView mIvAvatar;
    private ImageView mIvSex;
    private TextView mTvUname;
    private TextView mTvSchool;
    private TextView mTvFollowNum;
    private TextView mTvFriendNum;
    private TextView mTvFanNum;
    private View mViewCommonFriends;
    private TextView mTvCommonNum;
    private RecyclerView mCommonFriendsRecycler;
    private LinearLayout mTagContainer;
    private TextView mBtnFollow;

    /**
     * Starts as an empty array, so the adapter and onClickCommonFriends work before any answer
     * arrives.
     */
    private JSONArray mCommonFriends = new JSONArray();
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);
        mUserManager = new UserManager(this);
        mImageManager = new ImageManager(this);
        mInflater = LayoutInflater.from(this);

        String selfId = mUserManager.getLoginedUserMod().getId();
        mOid = getIntent().getStringExtra("oid");
        if (StringUtils.isEmpty(mOid)) {
            mOid = selfId;
        }
        // Must be set before initTopBar, whose button visibility depends on it.
        isSelf = mOid.equals(selfId);

        initTopBar();
        // The header views are bound here, before the requests whose callbacks write to them.
        initList();

        loadHomePage();
        loadCounts();
        // Common friends exist only between two different users, so the own page skips this
        // request.
        if (!isSelf) {
            loadCommonFriends();
        }
        getMorePosts();
    }

    private void initTopBar() {
        mBarOverlay = findViewById(R.id.bar_overlay);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // getDimension converts the dimension to pixels; the cast drops the fraction.
        mHeaderHeight = (int) getResources().getDimension(R.dimen.user_page_header_height);
        // Both start invisible and fade in as the list scrolls.
        mBarOverlay.setAlpha(0);
        mTvTitle.setAlpha(0);
        findViewById(R.id.btn_back).setVisibility(
                "true".equals(getIntent().getStringExtra("isCanBack")) ? View.VISIBLE : View.GONE);
        // Own page: edit button only; another user's page: the rules button and the bottom bar
        // with follow and chat.
        findViewById(R.id.btn_edit).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_rules).setVisibility(isSelf ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottom_bar).setVisibility(isSelf ? View.GONE : View.VISIBLE);
        mBtnFollow = (TextView) findViewById(R.id.btn_follow);
        updateFollowButton();
    }

    private void initList() {
        mListView = (ListView) findViewById(R.id.listview);
        View header = mInflater.inflate(R.layout.activity_user_page_header, mListView, false);
        mIvBg = (ImageView) header.findViewById(R.id.iv_bg);
        mIvAvatar = (ImageView) header.findViewById(R.id.iv_avatar);
        mIvSex = (ImageView) header.findViewById(R.id.iv_sex);
        mTvUname = (TextView) header.findViewById(R.id.tv_uname);
        mTvSchool = (TextView) header.findViewById(R.id.tv_school);
        mTvFollowNum = (TextView) header.findViewById(R.id.tv_follow_num);
        mTvFriendNum = (TextView) header.findViewById(R.id.tv_friend_num);
        mTvFanNum = (TextView) header.findViewById(R.id.tv_fan_num);
        mViewCommonFriends = header.findViewById(R.id.common_friends_layout);
        mTvCommonNum = (TextView) header.findViewById(R.id.tv_common_num);
        mCommonFriendsRecycler = (RecyclerView) header.findViewById(R.id.common_friends_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCommonFriendsRecycler.setLayoutManager(layoutManager);
        mTagContainer = (LinearLayout) header.findViewById(R.id.tag_container);
        // Added as not selectable; it counts as list position 0, so post rows start at position 1
        // and totalItemCount includes it.
        mListView.addHeaderView(header, null, false);

        mAdapter = new UserPageListAdapter(this, mPostData);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top bar fades in as the header scrolls away.
                if (view.getFirstVisiblePosition() == 0) {
                    View v = view.getChildAt(0);
                    // Child 0 is the header, and its top goes negative as it scrolls up: with
                    // mHeaderHeight 300 px and the header 150 px above the top, alpha is 150/300 =
                    // 0.5; at 450 px it would be 1.5 and is capped to 1.
                    float alpha = (float) (v == null ? 0 : -v.getTop()) / mHeaderHeight;
                    if (alpha > 1) alpha = 1;
                    mBarOverlay.setAlpha(alpha);
                    mTvTitle.setAlpha(alpha);
                } else {
                    mBarOverlay.setAlpha(1);
                    mTvTitle.setAlpha(1);
                }
                // Loads the next page when the last visible row is within the final three
                // positions: with the header and 20 posts, totalItemCount is 21, so loading starts
                // at position 18. The length check stops an empty list, where the header alone
                // always passes the position test, from requesting again on every scroll; the
                // first page is requested by onCreate.
                if (!isUpdating && !isNoMore && mPostData.length() > 0
                        && view.getLastVisiblePosition() >= totalItemCount - 3) {
                    getMorePosts();
                }
            }
        });
    }

    /**
     * The own page is drawn from the stored user at once, then from the server.
     */
    private void loadHomePage() {
        if (isSelf) {
            try {
                bindHeader(new JSONObject(new Gson().toJson(mUserManager.getLoginedUserMod())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for every page; a null content leaves the header as it was, so the own page keeps
        // the stored values.
        mUserManager.getHomePageInfo(mOid, new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject content) {
                if (content != null) {
                    bindHeader(content);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(UserPageActivity.this, "网络错误,请检查网络连接");
            }
        });
    }

    /**
     * Reads the profile fields uname, avatar, bgImage, sex ("1" male), education[0].univ_name
     * and tag[]. The local remark, when set, replaces the name.
     */
    private void bindHeader(JSONObject user) {
        String name = mUserManager.getRemark(mOid);
        // The remark is ignored on the own page, and also when it is blank, so the server's uname
        // shows instead.
        if (isSelf || StringUtils.isBlank(name)) {
            name = user.optString("uname");
        }
        mTvUname.setText(name);
        // The top-bar title mirrors the name and becomes visible as the header scrolls away.
        mTvTitle.setText(name);
        mImageManager.displayAvatar(user.optString("avatar"), mIvAvatar);
        String bgImage = user.optString("bgImage");
        // A blank or missing background falls back to the bundled feedbg image.
        if (StringUtils.isBlank(bgImage)) {
            mIvBg.setImageResource(R.drawable.feedbg);
        } else {
            mImageManager.displayThumbImage(bgImage, mIvBg);
        }
        // Any value other than "1", including a missing sex, shows the female icon.
        mIvSex.setImageResource("1".equals(user.optString("sex")) ? R.drawable.male : R.drawable.female);

        JSONArray education = user.optJSONArray("education");
        if (education != null && education.length() > 0) {
            // Only the first education entry is shown.
            mTvSchool.setText(education.optJSONObject(0).optString("univ_name"));
        } else {
            // The empty text differs by page: the own page invites the user to add one.
            mTvSchool.setText(isSelf ? "添加教育经历" : "暂无教育经历");
        }

        JSONArray tags = user.optJSONArray("tag");
        // Without a tag array, the container keeps whatever an earlier bind drew.
        if (tags != null) {
            new TagCloud(this, tags, mTagContainer).initView();
        }
    }

    private void loadCounts() {
        mUserManager.getContactsCount(mOid, new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject content) {
                if (content != null) {
                    // read as RelationActivity reads them: "fan" = followed by this user, "follow" = its followers
                    mTvFollowNum.setText(content.optString("fan"));
                    mTvFriendNum.setText(content.optString("friend"));
                    mTvFanNum.setText(content.optString("follow"));
                }
            }

            // A failure leaves the previous counts in place.
            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    private void loadCommonFriends() {
        mUserManager.getCommonFriends(mUserManager.getLoginedUserMod().getId(), mOid,
                new ResponseListener<JSONArray>() {
                    @Override
                    public void onSuccess(int code, JSONArray data) {
                        // An empty answer leaves the section as laid out and mCommonFriends empty.
                        if (data == null || data.length() == 0) {
                            return;
                        }
                        // Stored in the field that the adapter and onClickCommonFriends read,
                        // before the adapter is attached.
                        mCommonFriends = data;
                        mViewCommonFriends.setVisibility(View.VISIBLE);
                        mTvCommonNum.setText("" + data.length());
                        mCommonFriendsRecycler.setAdapter(new CommonFriendsAdapter());
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                });
    }

    /**
     * Pages by the last post held: its createdAt as timestamp and its id as lastPid. An empty or
     * 600 (null) answer means there are no more posts.
     */
    private void getMorePosts() {
        String timestamp = "";
        String lastPid = "";
        // The first page sends both values as empty strings; later pages send those of the last
        // post held, so after 20 posts they come from the 20th post.
        if (mPostData.length() > 0) {
            JSONObject lastPost = mPostData.optJSONObject(mPostData.length() - 1);
            timestamp = lastPost.optString("createdAt");
            lastPid = lastPost.optString("id");
        }
        // Set before the request, so the scroll listener cannot start a second one meanwhile.
        isUpdating = true;
        mUserManager.getPostList(mOid, timestamp, lastPid, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int code, JSONArray posts) {
                isUpdating = false;
                if (posts == null || posts.length() == 0) {
                    isNoMore = true;
                    return;
                }
                for (int i = 0; i < posts.length(); i++) {
                    // Appended to the shared array, so the adapter sees the new posts after
                    // notifyDataSetChanged.
                    mPostData.put(posts.opt(i));
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error) {
                isUpdating = false;
                // isNoMore stays false, so scrolling near the end retries the same page.
                ToastUtils.show(UserPageActivity.this, "网络错误,无法加载更多内容");
            }
        });
    }

    private void reloadPosts() {
        // A new array, so updateData must hand it to the adapter; clearing isNoMore lets paging
        // start again from the first page.
        mPostData = new JSONArray();
        isNoMore = false;
        mAdapter.updateData(mPostData);
        getMorePosts();
    }

    /**
     * Relationship 1 (following) and 3 (friends) show the followed state; tapping it offers to
     * unfollow.
     */
    private void updateFollowButton() {
        // Asks UserManager on each call, so the button follows whatever the manager reports after
        // a follow, an unfollow or a rule change.
        int relation = mUserManager.getRelationship(mOid);
        if (relation == 3) {
            mBtnFollow.setText("互相关注");
        } else if (relation == 1) {
            mBtnFollow.setText("已关注");
        } else {
            mBtnFollow.setText("关注");
        }
    }

    public void onClickFollow(View v) {
        int relation = mUserManager.getRelationship(mOid);
        // When already following (1 or 3), a confirmation is shown before unfollowing; every other
        // relation follows at once.
        if (relation == 1 || relation == 3) {
            new AlertDialog.Builder(this).setMessage("确定不再关注TA吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unFollow();
                        }
                    })
                    .setNegativeButton("取消", null).show();
        } else {
            follow();
        }
    }

    private void follow() {
        mProgressDialog = ProgressDialog.show(this, null, "关注中...");
        mUserManager.follow(mOid, new ResponseListener<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean ok) {
                mProgressDialog.dismiss();
                // Redraws the button from UserManager and reloads the counts, since the follower
                // numbers change.
                if (ok) {
                    updateFollowButton();
                    loadCounts();
                } else if (code == 408) {
                    showInfo("由于对方的设置，你暂时无法关注Ta");
                } else if (code == 409) {
                    showInfo("关注前请先将Ta解除黑名单");
                }
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
                ToastUtils.show(UserPageActivity.this, "网络抽风咯。。。");
            }
        });
    }

    private void unFollow() {
        mProgressDialog = ProgressDialog.show(this, null, "取消关注中...");
        mUserManager.unFollow(mOid, new ResponseListener<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean ok) {
                mProgressDialog.dismiss();
                if (ok) {
                    updateFollowButton();
                    loadCounts();
                } else {
                    ToastUtils.show(UserPageActivity.this, "取消关注失败");
                }
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
                ToastUtils.show(UserPageActivity.this, "网络抽风咯。。。");
            }
        });
    }

    private void showInfo(String text) {
        // Inflated without a parent, since the dialog supplies the frame.
        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
        ((TextView) dialogView.findViewById(R.id.info)).setText(text);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        dialog.show();
        // Tapping anywhere on the message closes the dialog.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void onClickChat(View v) {
        Intent intent = new Intent(this, ChattingActivity.class);
        intent.putExtra("oid", mOid);
        startActivity(intent);
    }

    /**
     * Fetches the current special relation ({star, blockFeed, blockChat, black}) and opens the
     * rules screen with it.
     */
    public void onClickRules(View v) {
        mProgressDialog = ProgressDialog.show(this, null, "加载中...");
        mUserManager.getSpecialRelation(mOid, mUserManager.getLoginedUserMod().getId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressDialog.dismiss();
                        // Needs both code 200 and a content object; the whole status object is
                        // passed as a string extra.
                        JSONObject status = response.optJSONObject("content");
                        if (response.optInt("code") == 200 && status != null) {
                            Intent intent = new Intent(UserPageActivity.this, RuleActivity.class);
                            intent.putExtra("otherId", mOid);
                            intent.putExtra("status", status.toString());
                            // Answered in onActivityResult when RuleActivity returns
                            // STATUS_CHANGED.
                            startActivityForResult(intent, REQUEST_RULE);
                        } else {
                            ToastUtils.show(UserPageActivity.this, "网络错误,请检查网络连接");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressDialog.dismiss();
                        ToastUtils.show(UserPageActivity.this, "网络错误,请检查网络连接");
                    }
                });
    }

    public void onClickEdit(View v) {
        startActivity(new Intent(this, UserEditActivity.class));
    }

    public void onClickRelation(View v) {
        Intent intent = new Intent(this, RelationActivity.class);
        intent.putExtra("id", mOid);
        startActivity(intent);
    }

    public void onClickCommonFriends(View v) {
        Intent intent = new Intent(this, CommonFriendsActivity.class);
        intent.putExtra("id", mOid);
        // The list already loaded is passed as a JSON string; it is "[]" when there are no common
        // friends or they have not arrived yet.
        intent.putExtra("data", mCommonFriends.toString());
        startActivity(intent);
    }

    public void onClickAlbum(View v) {
        Intent intent = new Intent(this, UserAlbumActivity.class);
        intent.putExtra("uid", mOid);
        startActivity(intent);
    }

    public void onClickSchool(View v) {
        Intent intent = new Intent(this, SchoolListActivity.class);
        intent.putExtra("id", mOid);
        startActivity(intent);
    }

    public void onClickBack(View v) {
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from editing, the schools or the relation lists: the stored user and the contact
        // lists may have changed.
        if (isSelf) {
            try {
                bindHeader(new JSONObject(new Gson().toJson(mUserManager.getLoginedUserMod())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The relation may have changed on a screen opened from here, so the button is read again.
        updateFollowButton();
        // Redraws the post rows from the data held, without fetching.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REMOVE_POST && data != null) {
            // The removed post's row position comes back from ConfirmRemoveActivity.
            int position = data.getIntExtra("position", -1);
            JSONArray old = mAdapter.getData();
            // A missing extra (-1) or an out-of-range position leaves the list unchanged.
            if (position > -1 && position < old.length()) {
                // Builds a copy without that index: with posts 0 to 4 and position 2, rest holds
                // posts 0, 1, 3 and 4.
                JSONArray rest = new JSONArray();
                for (int i = 0; i < old.length(); i++) {
                    if (i != position) {
                        rest.put(old.opt(i));
                    }
                }
                mPostData = rest;
                mAdapter.updateData(mPostData);
            }
        } else if (requestCode == REQUEST_UPDATE_ITEM) {
            // Any result for this request reloads from the first page, whatever the result code.
            reloadPosts();
        } else if (requestCode == REQUEST_RULE && resultCode == RuleActivity.STATUS_CHANGED) {
            // Star and blacklist reload the contact lists, which decide the follow button.
            updateFollowButton();
            // Counts are reloaded because follow state and counts move together.
            loadCounts();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // registerSticky also delivers the last sticky event at once, so the play state is current
        // after returning; it pairs with unregister in onStop.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each AudioPlayStatusEvent while the activity is
     * registered.
     */
    public void onEventMainThread(AudioPlayStatusEvent event) {
        mAdapter.setPlayStatus(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MobclickAgent calls in onResume and onPause pair up to bracket each visible period
        // for analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Avatars of the common friends; a tap opens that user's page.
     */
    private class CommonFriendsAdapter extends RecyclerView.Adapter<RelationActivity.CommonFriendsViewHolder> {
        @Override
        public RelationActivity.CommonFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RelationActivity.CommonFriendsViewHolder(
                    mInflater.inflate(R.layout.activity_user_page_common_friends_recycler, parent, false));
        }

        @Override
        public void onBindViewHolder(RelationActivity.CommonFriendsViewHolder holder, int position) {
            JSONObject friend = mCommonFriends.optJSONObject(position);
            // The id is stored as the view's tag, so the click handler reads the id of the friend
            // most recently bound to this recycled holder.
            holder.commonFriendAvatar.setTag(friend.optString("id"));
            holder.commonFriendAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens another user's page with the back button shown, then logs the visit as
                    // a visitUserPage event with the CommonFriend source.
                    Intent intent = new Intent(UserPageActivity.this, UserPageActivity.class);
                    intent.putExtra("oid", (String) v.getTag());
                    intent.putExtra("isCanBack", "true");
                    startActivity(intent);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("from", "CommonFriend");
                    MobclickAgent.onEvent(getApplicationContext(), "visitUserPage", map);
                }
            });
            mImageManager.displayAvatar(friend.optString("avatar"), holder.commonFriendAvatar);
        }

        @Override
        public int getItemCount() {
            // The item count follows mCommonFriends, which is filled before this adapter is
            // attached.
            return mCommonFriends.length();
        }
    }
}
