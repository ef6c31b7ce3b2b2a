/*
 * Shows one campaign page. It fetches the campaign's detail JSON by id, then builds a ListView
 * whose header holds the cover image and three tabs (info, feed, rank), and whose rows come from
 * one adapter that switches on mTabPosition. The detail response drives everything: its onSuccess
 * builds the list and header, the top bar, the toolbar and the three tabs, in that order, and the
 * tab and toolbar builders do nothing while mData is null. The feed tab loads posts from the
 * server in pages and packs the first image of each post into justified rows of equal height. The
 * rank tab lists the user's own posts followed by the top posts. Toolbar buttons open the camera
 * to join or toggle a star, and share buttons pass a scaled bitmap to the share screen.
 */
package com.telvora.telvora.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ActivityListItemMod;
import com.telvora.telvora.navi.MyCameraActivity;
import com.telvora.telvora.research.ResearchDetailActivity;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields set from server responses. mData, the detail JSON, must be present
 * before the info cards, toolbar and tab loaders do any work.
 */
public class ActivityMainActivity extends Activity{
    public static final String TAG = "ActivityMainActivity";
    private ProgressDialog mProgressDialog;
    private LayoutInflater mInflater;
    private TextView mTvTitle;
    private View mTabInfoView;
    private View mToolBar;
    private ActivityListItemMod mActivityListItemMod;
    private JSONObject mData;
    /**
     * Toolbar status codes taken from the detail JSON. A left status of 1 enables the camera
     * button and colours it. A right status of 0 sends star and 1 sends unStar, and the server's
     * reply replaces the value.
     */
    private int statusL, statusR;
    private ActivityManager mActivityManager;
    private ImageManager mImageManager;
    private View headerView;
    /**
     * Shared by every instance. It holds the id of an activity opened with full data or joined
     * with the join button, and is cleared in onDestroy.
     */
    public static String AID = "";
    private View mTabInfo, mTabFeed, mTabRank;
    private int mTabPosition = 0;
    private MyAdapter mListAdapter;
    private ListView mListView;
    private UserManager mUserManager;
    /**
     * msgL and msgR hold the toolbar messages. When a message is not blank, a confirmation dialog
     * shows it before the button's action runs.
     */
    private String mUserId, msgL, msgR;
    /**
     * The scroll distance, in pixels, over which the title overlay fades from transparent to
     * opaque.
     */
    private int marginHeight;
    private View barOverlay;
    private RecyclerView mParticipantsRecycler, mUserStarsRecycler;
    /**
     * Holds the rank rows: the myPost array first, with every topPost entry appended after it.
     */
    private JSONArray mRankItems;
    /**
     * The number of own posts at the head of mRankItems, which is also the index of the first top
     * post. It stays -1 until rank data arrives.
     */
    private int mTopPoint = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_main);
        mActivityManager = new ActivityManager(this);
        mImageManager = new ImageManager(this);
        mUserManager = new UserManager(this);
        // Read once here. The rank adapter later compares each row's uid against it to choose the
        // share button label.
        mUserId = mUserManager.getLoginedUserMod().getId();
        mInflater = LayoutInflater.from(this);
        // Inflated once with no parent. This same view is returned as the single row of the info
        // tab, so the info cards fill it in place.
        mTabInfoView = mInflater.inflate(R.layout.activity_activity_main_info, null);
        String data = getIntent().getStringExtra("data");
        // There are two entry routes. A full "data" item gives every field at once and also sets
        // AID. A bare "aid" gives only the id, and the name, image, count and time are filled in
        // when the detail arrives.
        if(!StringUtils.isBlank(data)){
            mActivityListItemMod = ActivityListItemMod.fromJson(data);
            AID = mActivityListItemMod.getId();
        }else{
            if(!StringUtils.isBlank(getIntent().getStringExtra("aid"))){
                mActivityListItemMod = new ActivityListItemMod();
                mActivityListItemMod.setId(getIntent().getStringExtra("aid"));
            }else{
                ToastUtils.show(this, "网络错误！");
                finish();
                return ;
            }
        }

        // Dismissed by both the success and the error callback, so the user is not left blocked
        // after a failed request.
        mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
        // All UI building waits for this response. Until it arrives, mListView, mListAdapter,
        // mToolBar and mTvTitle are null, so click handlers that touch them depend on the detail
        // having loaded.
        mActivityManager.getActivityDetail(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject data) {
                mData = data;
                // A missing key throws on the first absent field and skips the setters after it,
                // but the UI building below still runs with whatever was set.
                try {
                    mActivityListItemMod.setImg(mData.getString("img"));
                    mActivityListItemMod.setName(mData.getString("name"));
                    mActivityListItemMod.setPicNum(mData.getString("picNum"));
                    mActivityListItemMod.setrTime(mData.getString("rTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Must run first: it creates mListView and mListAdapter, which initToolBar (scroll
                // listener) and the tab loaders use.
                initListAndHeaderView();

                initTopBar();

                initToolBar();

                initTabInfo();
                initTabFeed();
                initTabRank();

                mProgressDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(getApplicationContext(), "网络错误！");
                mProgressDialog.dismiss();
            }
        });

        // Runs at once, before the detail response arrives, so the status bar is tinted even while
        // loading.
        setStatusBarColor();
    }

    /**
     * On API 19 and above it first makes the status bar translucent, so the tint view drawn by
     * SystemBarTintManager shows through behind it.
     */
    private void setStatusBarColor(){
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);//通知栏所需颜色
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Refetches the rank list on each call, including every tab click. It does nothing before the
     * detail loads. On error the list keeps its previous rows.
     */
    private void initTabRank() {
        if(mData != null){
            if(mRankItems == null) mRankItems = new JSONArray();
            mActivityManager.getRank(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), new ResponseListener<JSONObject>() {
                @Override
                public void onSuccess(int code, JSONObject data) {
                    try {
                        // Example: with 2 own posts and 10 top posts the array grows to 12 rows
                        // and mTopPoint becomes 2. The adapter then puts section headings on rows
                        // 0 and 2.
                        mRankItems = data.getJSONArray("myPost");
                        mTopPoint = mRankItems.length();
                        for(int i=0; i<data.getJSONArray("topPost").length(); i++){
                            mRankItems.put(data.getJSONArray("topPost").getJSONObject(i));
                        }
                        Log.v("mRankItems2", mRankItems.length()+"");
                        mListAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    /**
     * The layout values are in pixels and read in initFeedList. isUpdating blocks overlapping page
     * requests. isNoMore is set when a page comes back empty. isShowedNoMore keeps the "no more"
     * toast to one showing per activity.
     */
    private int screenWidth;
    private float maxRowHeight, picMargin;
    private String imgUrlPre = APIManager.IMG_DOMAIN, imgUrlSuf = APIManager.IMAGE_SUF;
    private boolean isUpdating = false;
    /**
     * detailPosition comes from an optional intent extra and indexes feedData. getData turns it
     * into detailRow, a ListView position that counts the header.
     */
    private int detailPosition = -1;  // 要显示的照片在所有数据里的位置
    private int detailRow = -1;  // 要显示的照片所在的行数
    private boolean isNoMore = false;
    private boolean isShowedNoMore = false;
    /**
     * Always requests the first page (null cursor id, createdAt 0) and replaces feedData. Clicking
     * the feed tab therefore restarts paging and clears isNoMore.
     */
    private void initTabFeed() {
        if(mData != null){
            // Gives the adapter an empty list to count if the feed tab shows before the first page
            // arrives. Without it getCount would hit a null list.
            if(mPostImgData == null) mPostImgData = new ArrayList<HashMap<String, Object>>();
            mActivityManager.getPostList(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), null, 0L, new ResponseListener<JSONArray>() {
                @Override
                public void onSuccess(int code, JSONArray data) {
                    feedData = data;
                    isNoMore = false;
                    initFeedList();
                    mListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    /*
    Feed列表
    */
    private JSONArray feedData;
    /**
     * Parallel to feedData: index i holds the first image of post i, tagged with "position" = i,
     * so a tapped image can open at its post.
     */
    private JSONArray netData;
    private DisplayImageOptions options;
    private APIManager apiManager;
    private String uId;
    /**
     * One map per list row, rebuilt from netData by getData.
     */
    private List<HashMap<String, Object>> mPostImgData;  // mPostImgData.get( i ).get("imgs")  = JSONArray of img objects
                                                         // mPostImgData.get( i ).get("rowHeight")  = Int, row height
    private void initFeedList() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        maxRowHeight = getResources().getDimension(R.dimen.max_row_height);
        picMargin = getResources().getDimension(R.dimen.feed_pic_margin);

        String detailPositionStr = getIntent().getStringExtra("detailPosition");
        if(detailPositionStr != null){
            detailPosition = Integer.parseInt(detailPositionStr);
        }

        // 初始化
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        apiManager = APIManager.getInstance();

        uId = new UserManager(getApplicationContext()).getLoginedUserMod().getId();
        mPostImgData = new ArrayList<HashMap<String, Object>>();

        // 挑选出此刻应该显示的照片放到mPostImgData指定的位置
        if(feedData != null) {
            netData = new JSONArray();
            try {
                JSONObject tempJSON;
                JSONObject imgJSON;
                // Only the first image of each post is shown. A post whose "img" array is empty
                // throws here, and the catch below then abandons the whole build.
                for(int i=0; i<feedData.length(); i++){
                    tempJSON = feedData.getJSONObject(i);
                    imgJSON = tempJSON.getJSONArray("img").getJSONObject(0);
                    imgJSON.put("position", i);
                    netData.put(i, imgJSON);
                }

                getData();
                // Keeps detailRow within the list before scrolling. An unset -1 becomes 0, the
                // header. A value one past the row count is kept, because row positions are
                // shifted by one for the header.
                if(detailRow > mPostImgData.size()) {
                    detailRow = mPostImgData.size()-1;
                }
                if (detailRow < 0){
                    detailRow = 0;
                }
                // Example: if the target post falls in the third row built, getData set detailRow
                // to 3, and ListView position 3 is adapter row 2 once the header is counted.
                mListView.setSelection(detailRow);
                mListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    /*
            *调用接口获取数据
            */
    private void getMoreFeedList() {
        String pid;
        long createdAt;
        try {
            JSONObject lastPost = feedData.getJSONObject(feedData.length() - 1);
            pid = lastPost.getString("id");
            createdAt = lastPost.getLong("createdAt");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Set before the request so that the many onScroll calls made while it is in flight do not
        // start duplicates. The finally block and onError both clear it.
        isUpdating = true;
        mActivityManager.getPostList(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), pid, createdAt, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int code, JSONArray data) {
                try {
                    JSONArray moreFeedData = data;
                    try {
                        // An empty page sets isNoMore, which stops paging and controls which
                        // toast the scroll listener shows.
                        if (moreFeedData.length() == 0) {  // 没有更多内容
                            isNoMore = true;
                        } else {
                            // New posts are written after the old ones at the same indices in both
                            // arrays, so "position" stays a valid feedData index. Example: after
                            // 20 posts, a page of 10 fills indices 20 to 29.
                            int lastSize = feedData.length();
                            JSONObject tempFeed;
                            JSONObject imageObject;
                            for (int i = 0; i < moreFeedData.length(); i++) {
                                tempFeed = moreFeedData.getJSONObject(i);
                                imageObject = tempFeed.getJSONArray("img").getJSONObject(0);
                                imageObject.put("position", lastSize + i);
                                netData.put(lastSize + i, imageObject);
                                feedData.put(lastSize + i, tempFeed);
                            }
                            // Rebuilds every row from the start, not only new ones. The previous
                            // last row, which may have ended short for lack of items, can then
                            // take in the first new images.
                            getData();
                            mListAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityMainActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    isUpdating = false;
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(ActivityMainActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
                isUpdating = false;
            }
        });

    }


    /*
    * 根据feedData, 包含所有Feed, 计算每个Feed显示的行高
    * 放入List<HashMap<String, Object>> mPostImgData
    * key "rowHeight"=Integer, "imgs"=JSONArray of img objects
    */
    private void getData(){
        mPostImgData.clear();
        try {
            JSONArray posts = netData;
            int itemNum = posts.length();

            // The index of the last item in the previous row, so each row covers lastPosition+1
            // through i.
            int lastPosition = -1;  // row从哪个下标开始的

            int height, width;
            float leftWidth, ratio, rowHeight;
            for(int i=0; i<itemNum; i++){

                JSONObject item = posts.getJSONObject(i);

                // Empty image objects take up an index but are never placed in a row.
                if(item.length() == 0) continue;

                leftWidth = screenWidth;

                height = item.getInt("h");
                width = item.getInt("w");

                ratio = (float)width / (float)height;
                rowHeight = leftWidth/ratio;
                // Example: screen 1080, max 400, margin 10. A 4:3 image gives 1080/1.333 = 810.
                // Adding a square gives 1070/2.333 ≈ 459. Adding a 3:4 image gives 1060/3.083 ≈
                // 344, which fits, so the row holds three images. The short-circuit means a first
                // image that already fits never advances i.
                while(rowHeight > maxRowHeight && ++i < itemNum){
                    item = posts.getJSONObject(i);
                    // Inside the while loop, continue goes back to the condition, so ++i moves
                    // past the empty item.
                    if(item.length() == 0) continue;
                    height = item.getInt("h");
                    width = item.getInt("w");
                    ratio += (float)width / (float)height;
                    leftWidth -= picMargin;
                    rowHeight = leftWidth/ratio;
                }

                // Still too tall means the loop stopped because ++i reached itemNum. Stepping i
                // back makes it the last real index, so the final row takes all the remaining
                // images at a height above the maximum.
                if(rowHeight > maxRowHeight){
                    i--;
                }

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("rowHeight", (int)rowHeight);

                JSONArray imgs = new JSONArray();
                for(int j=lastPosition+1; j<=i; j++){
                    item = posts.getJSONObject(j);
                    if(item.length() != 0) {
                        imgs.put(item);
                    }
                    // Records the row this post lands in as the current row count plus one, which
                    // shifts past the ListView header.
                    if(j == detailPosition) {
                        detailRow = mPostImgData.size()+1;
                    }

                }

                lastPosition = i;

                map.put("imgs", imgs);
                mPostImgData.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each card catches its own JSONException, so a missing key empties only that card and the
     * others are still built.
     */
    private void initTabInfo(){
        initInfoCard();
        initAwardCard();
        initPostsCard();
        initParticipantsCard();
        initStarUsersCard();
    }

    /**
     * Views are appended to the container, never cleared, so this expects one call per detail
     * load. The section is made visible only when the users list is not empty; otherwise it keeps
     * the visibility set in the layout.
     */
    private void initStarUsersCard(){
        if(mTabInfoView != null && mData != null){
            mTabInfoView.findViewById(R.id.star_user_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityMainActivity.this, ActivityUserListActivity.class);
                    intent.putExtra("type", ActivityUserListActivity.TYPE_STAR);
                    intent.putExtra("aid", mActivityListItemMod.getId());
                    startActivity(intent);
                }
            });
            TextView mTv = (TextView) mTabInfoView.findViewById(R.id.tv_star_num);
            try {
                mTv.setText(mData.getJSONObject("stars").getString("title") + " · " + mData.getJSONObject("stars").getString("count"));
                JSONArray jsonArray = mData.getJSONObject("stars").getJSONArray("users");
                LinearLayout contaniner = (LinearLayout) mTabInfoView.findViewById(R.id.star_contaniner);
                if(jsonArray.length()>0){
                    mTabInfoView.findViewById(R.id.star_user_layout).setVisibility(View.VISIBLE);
                }
                for(int i=0; i<jsonArray.length(); i++){
                    View view = mInflater.inflate(R.layout.activity_user_page_common_friends_recycler, null);
                    ImageView avatar = (ImageView) view.findViewById(R.id.common_friends_avatar);
                    // The avatar's tag carries the user id, and the click handler reads it back to
                    // open that user's page and log the visit with its source.
                    avatar.setTag(jsonArray.getJSONObject(i).getString("id"));
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String userId = (String) v.getTag();
                            Intent mIntent = new Intent(ActivityMainActivity.this, UserPageActivity.class);
                            mIntent.putExtra("oid", userId);
                            mIntent.putExtra("isCanBack", "true");
                            startActivity(mIntent);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("from", "Activity_Star_user");
                            MobclickAgent.onEvent(ActivityMainActivity.this.getApplicationContext(), "visitUserPage", map);
                        }
                    });
                    mImageManager.displayThumbImageUIL(jsonArray.getJSONObject(i).getString("avatar"), avatar);
                    contaniner.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like the star card but reads the "participants" object and sends TYPE_PART to the user
     * list screen.
     */
    private void initParticipantsCard(){
        if(mTabInfoView != null && mData != null){
            mTabInfoView.findViewById(R.id.participants_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityMainActivity.this, ActivityUserListActivity.class);
                    intent.putExtra("type", ActivityUserListActivity.TYPE_PART);
                    intent.putExtra("aid", mActivityListItemMod.getId());
                    startActivity(intent);
                }
            });
            TextView mTv = (TextView) mTabInfoView.findViewById(R.id.tv_participants_num);
            try {
                mTv.setText(mData.getJSONObject("participants").getString("title") + " · " + mData.getJSONObject("participants").getString("count"));
                JSONArray jsonArray = mData.getJSONObject("participants").getJSONArray("users");
                LinearLayout contaniner = (LinearLayout) mTabInfoView.findViewById(R.id.part_contaniner);
                if(jsonArray.length()>0){
                    mTabInfoView.findViewById(R.id.participants_layout).setVisibility(View.VISIBLE);
                }
                for(int i=0; i<jsonArray.length(); i++){
                    View view = mInflater.inflate(R.layout.activity_user_page_common_friends_recycler,null);
                    ImageView avatar = (ImageView) view.findViewById(R.id.common_friends_avatar);
                    avatar.setTag(jsonArray.getJSONObject(i).getString("id"));
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String userId = (String) v.getTag();
                            Intent mIntent = new Intent(ActivityMainActivity.this, UserPageActivity.class);
                            mIntent.putExtra("oid", userId);
                            mIntent.putExtra("isCanBack", "true");
                            startActivity(mIntent);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("from", "Activity_part_user");
                            MobclickAgent.onEvent(ActivityMainActivity.this.getApplicationContext(), "visitUserPage", map);
                        }
                    });
                    mImageManager.displayThumbImageUIL(jsonArray.getJSONObject(i).getString("avatar"), avatar);
                    contaniner.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the posts of followed users. The count goes in the title, and each post row opens the
     * post detail and has a share button.
     */
    private void initPostsCard(){
        if(mTabInfoView != null && mData != null){
            mTabInfoView.findViewById(R.id.posts_layout_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityMainActivity.this, ActivityPostsActivity.class);
                    intent.putExtra("aid", mActivityListItemMod.getId());
                    startActivity(intent);
                }
            });
            TextView mTv = (TextView) mTabInfoView.findViewById(R.id.tv_posts_title);
            try {
                mTv.setText("我关注的人的作品 · " + mData.getJSONObject("followPosts").getString("count"));
                LinearLayout mList = (LinearLayout) mTabInfoView.findViewById(R.id.post_list);
                JSONArray jsonArray = mData.getJSONObject("followPosts").getJSONArray("posts");
                if(jsonArray.length()>0){
                    mTabInfoView.findViewById(R.id.posts_layout).setVisibility(View.VISIBLE);
                }
                for(int i=0; i<jsonArray.length(); i++){
                    View view = mInflater.inflate(R.layout.activity_activity_main_post_item, null);
                    view.setTag(jsonArray.getJSONObject(i));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(ActivityMainActivity.this, MyHereFeedDetailActivity.class);
                            try {
                                String pid = ((JSONObject) v.getTag()).getString("pid");
                                // Opens the detail screen with a one-item feed array that holds
                                // only the post id, rather than the full post.
                                JSONArray feedData = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", pid);
                                feedData.put(jsonObject);
                                i.putExtra("type", 3);
                                i.putExtra("feedData", feedData.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                        }
                    });
                    String uname = jsonArray.getJSONObject(i).getString("uname");
                    // A non-blank remark saved for the author replaces the server-supplied user
                    // name.
                    if(!StringUtils.isBlank(mUserManager.getRemark(jsonArray.getJSONObject(i).getString("uid")))){
                        uname = mUserManager.getRemark(jsonArray.getJSONObject(i).getString("uid"));
                    }
                    ((TextView) view.findViewById(R.id.tv_post_username)).setText(uname);
                    ((TextView) view.findViewById(R.id.tv_post_desc)).setText(jsonArray.getJSONObject(i).getString("rank"));
                    ((TextView) view.findViewById(R.id.tv_post_date)).setText(timeToStr(jsonArray.getJSONObject(i).getLong("createdAt")));
                    mImageManager.displayThumbImageUIL(jsonArray.getJSONObject(i).getJSONObject("img").getString("f"), (ImageView) view.findViewById(R.id.iv_img));
                    mImageManager.displayThumbImageUIL(jsonArray.getJSONObject(i).getString("feelAvatar"), (ImageView) view.findViewById(R.id.iv_avatar));

                    // doShare reads the DataHolder from the button's tag, so the post image view,
                    // post id and author name are attached here. The share is made with isSelf
                    // false and type 2.
                    view.findViewById(R.id.btn_post_share).setTag(new DataHolder((ImageView) view.findViewById(R.id.iv_img), jsonArray.getJSONObject(i).getString("pid"), jsonArray.getJSONObject(i).getString("uname")));
                    view.findViewById(R.id.btn_post_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doShare(v, false, 2);
                        }
                    });

                    mList.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each prize row keeps its whole JSON object as its tag and passes it as a string to the award
     * screen when tapped.
     */
    private void initAwardCard(){
        if(mTabInfoView != null && mData != null) {
            LinearLayout mList = (LinearLayout) mTabInfoView.findViewById(R.id.award_list);
            try {
                for(int i=0; i<mData.getJSONArray("prize").length(); i++){
                    View view = mInflater.inflate(R.layout.activity_activity_main_award_item,null);
                    view.setTag(mData.getJSONArray("prize").getJSONObject(i));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ActivityMainActivity.this, ActivityAwardActivity.class);
                            intent.putExtra("mData", v.getTag().toString());
                            Log.v(TAG, v.getTag().toString());
                            startActivity(intent);
                        }
                    });
                    ((TextView) view.findViewById(R.id.tv_award_name)).setText(mData.getJSONArray("prize").getJSONObject(i).getString("title"));
                    ((TextView) view.findViewById(R.id.tv_award_desc)).setText(mData.getJSONArray("prize").getJSONObject(i).getString("desc"));
                    ((TextView) view.findViewById(R.id.tv_award_count)).setText(mData.getJSONArray("prize").getJSONObject(i).getString("count"));
                    mImageManager.displayThumbImageUIL(mData.getJSONArray("prize").getJSONObject(i).getString("img"),((ImageView) view.findViewById(R.id.iv_award_img)));
                    mList.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the description, time and judge method, plus one row per requirement. Tapping the
     * judge section passes the whole "info" object on as a string.
     */
    private void initInfoCard(){
        if(mTabInfoView != null&& mData != null){
            mTabInfoView.findViewById(R.id.judge_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityMainActivity.this, ActivityInfoActivity.class);
                    try {
                        intent.putExtra("mData", mData.getJSONObject("info").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            });
            TextView mTvDesc = (TextView) mTabInfoView.findViewById(R.id.tv_desc);
            TextView mTvDate = (TextView) mTabInfoView.findViewById(R.id.tv_date);
            TextView mTvJM = (TextView) mTabInfoView.findViewById(R.id.tv_judge_method);

            try {
                mTvDesc.setText(mData.getJSONObject("info").getString("desc"));
                mTvDate.setText(mData.getJSONObject("info").getString("time"));
                mTvJM.setText(mData.getJSONObject("info").getString("judgeMethod"));

                LinearLayout mRequire = (LinearLayout) mTabInfoView.findViewById(R.id.requirment);
                for(int i=0; i<mData.getJSONObject("info").getJSONArray("requirement").length(); i++){
                    View view = mInflater.inflate(R.layout.activity_activity_main_info_requir_item,null);
                    // Stores the requirement's JSON text as the tag, which is passed on unparsed
                    // to the requirement screen.
                    view.setTag(mData.getJSONObject("info").getJSONArray("requirement").get(i).toString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ActivityMainActivity.this, ActivityInfoRequireActivity.class);
                            intent.putExtra("mData", (String) v.getTag());
                            startActivity(intent);
                        }
                    });
                    ((TextView) view.findViewById(R.id.tv_info)).setText(mData.getJSONObject("info").getJSONArray("requirement").getJSONObject(i).getString("name"));
                    boolean check = mData.getJSONObject("info").getJSONArray("requirement").getJSONObject(i).getBoolean("check");
                    // Only a true check sets the ticked icon. Other rows keep the icon from the
                    // row layout.
                    if(check) ((ImageView)view.findViewById(R.id.iv_check)).setImageResource(R.drawable.ic_check_box_checked);
                    mRequire.addView(view);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Reads the left and right button settings from the detail JSON. Only the left button's
     * background changes with status. The scroll listener for title fading and feed paging is
     * installed here too, so it exists only once the detail has loaded.
     */
    private void initToolBar(){
        if(mData != null){
            mToolBar = findViewById(R.id.toolbar);
            try {
                statusL = mData.getJSONObject("toolbar").getJSONObject("left").getInt("status");
                msgL = mData.getJSONObject("toolbar").getJSONObject("left").getString("msg");
                mImageManager.displayThumbImageUIL(mData.getJSONObject("toolbar").getJSONObject("left").getString("img"), (ImageView)mToolBar.findViewById(R.id.toolbar_left_ic));
                ((TextView) mToolBar.findViewById(R.id.toolbar_left_title)).setText(mData.getJSONObject("toolbar").getJSONObject("left").getString("text"));
                if(statusL == 1){
                    mToolBar.findViewById(R.id.toolbar_left).setBackgroundColor(Color.parseColor("#61DDD4"));
                }else{
                    mToolBar.findViewById(R.id.toolbar_left).setBackgroundColor(Color.parseColor("#B2B2B2"));
                }
                statusR = mData.getJSONObject("toolbar").getJSONObject("right").getInt("status");
                msgR = mData.getJSONObject("toolbar").getJSONObject("right").getString("msg");
                mImageManager.displayThumbImageUIL(mData.getJSONObject("toolbar").getJSONObject("right").getString("img"), (ImageView)mToolBar.findViewById(R.id.toolbar_right_ic));
                ((TextView) mToolBar.findViewById(R.id.toolbar_right_title)).setText(mData.getJSONObject("toolbar").getJSONObject("right").getString("text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if(view.getFirstVisiblePosition() == 0) {
                        View v = mListView.getChildAt(0);
                        // The alpha is how far the header has scrolled up divided by marginHeight,
                        // capped at 1. Example: marginHeight 300 and header top at -150 give 0.5.
                        // It is updated only while the header is the first visible row.
                        float alpha = (float) (v == null ? 0 : -v.getTop()) / marginHeight;
                        if(alpha > 1) alpha = 1;
                        barOverlay.setAlpha(alpha);
                        mTvTitle.setAlpha(alpha);
                    }



                    // load more
                    if(mTabPosition == 1){
                        int count = view.getCount();
                        // Paging starts once the last visible position is within 5 rows of the
                        // end (the count includes the header row), and stops after an empty page.
                        // isUpdating stops a second request while one is still in flight.
                        if (!isUpdating && !isNoMore && view.getLastVisiblePosition() >= count - 5) {
                            if (feedData != null)
                                getMoreFeedList();
                        }
                        // toast
                        if (totalItemCount > 1 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (!isShowedNoMore && isNoMore) {
                                ToastUtils.show(ActivityMainActivity.this, "没有更多内容啦...");
                                isShowedNoMore = true;
                            }
                            if (!isNoMore) {
                                ToastUtils.show(ActivityMainActivity.this, "正在加载更多内容...");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets up the top bar title and overlay that the scroll listener fades, and the header height
     * that scales the fade.
     */
    private void initTopBar(){
        mTvTitle= (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText(mActivityListItemMod.getName());
        marginHeight = (int) getResources().getDimension(R.dimen.user_page_header_height);
        barOverlay = findViewById(R.id.bar_overlay);
    }

    private void initListAndHeaderView(){
        headerView = mInflater.inflate(R.layout.activity_activity_main_header, null);

        mListView = (ListView) findViewById(R.id.listview);

        mListAdapter = new MyAdapter();

        // The header is added before the adapter is set, as older ListView versions require for
        // addHeaderView.
        mListView.addHeaderView(headerView);

        mListView.setAdapter(mListAdapter);

        //header
        mTabFeed = headerView.findViewById(R.id.tab_feed);
        mTabInfo = headerView.findViewById(R.id.tab_info);
        mTabRank = headerView.findViewById(R.id.tab_rank);

        ((TextView)headerView.findViewById(R.id.tv_title_name)).setText(mActivityListItemMod.getName());
        ((TextView)headerView.findViewById(R.id.tv_img_num)).setText(mActivityListItemMod.getPicNum());
        ((TextView)headerView.findViewById(R.id.tv_date)).setText(mActivityListItemMod.getrTime());
        mImageManager.displayThumbImageUIL(mActivityListItemMod.getImg(), (ImageView) headerView.findViewById(R.id.iv_bg));
    }

    public void onClickBack(View view){
        finish();
    }
    /**
     * Shares the campaign's cover image as the user's own share (type 1), with the campaign id and
     * an empty name. It returns quietly if the header has not been built yet.
     */
    public void onClickShare(View view){
// 分享按钮
        if(headerView == null) return;
        ImageView img = (ImageView) headerView.findViewById(R.id.iv_bg);
        img.setTag(new DataHolder(img, mActivityListItemMod.getId(), ""));
        doShare(img, true, 1);
    }
    public void onClickLeft(View view){
        // The join post goes to this campaign and no channel; PostActivity clears AID after each post.
        AID = mActivityListItemMod.getId();
        ResearchDetailActivity.CID = null;
        // With a message, the camera opens only from the dialog's OK button, and only when statusL
        // is 1. Without a message it opens directly under the same rule. Request code 1 comes back
        // to onActivityResult.
        if(!StringUtils.isBlank(msgL)){
            View dialogView = mInflater.inflate(R.layout.dialog_activity_alert_info, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setView(dialogView);
            TextView info = (TextView) dialogView.findViewById(R.id.tv_info);
            info.setText(msgL);
            View sendBtn = dialogView.findViewById(R.id.btn_ok);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(statusL == 1){
                        Intent intent = new Intent(ActivityMainActivity.this, MyCameraActivity.class);
                        intent.putExtra("isCanBack", true);
                        startActivityForResult(intent, 1);
                    }
                }
            });
            dialog.show();
        }else{
            if(statusL == 1){
                Intent intent = new Intent(ActivityMainActivity.this, MyCameraActivity.class);
                intent.putExtra("isCanBack", true);
                startActivityForResult(intent, 1);
            }
        }
    }
    /**
     * Does nothing before the detail loads. A non-blank right message asks for confirmation first,
     * and doRight runs only from the OK button.
     */
    public void onClickRight(View view){
        if(mData == null) return;
        if(!StringUtils.isBlank(msgR)){
            View dialogView = mInflater.inflate(R.layout.dialog_activity_alert_info, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setView(dialogView);
            TextView info = (TextView) dialogView.findViewById(R.id.tv_info);
            info.setText(msgR);
            View sendBtn = dialogView.findViewById(R.id.btn_ok);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doRight();
                }
            });
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }else{
            doRight();
        }
    }

    /**
     * Only statuses 0 and 1 send a request: 0 stars and 1 unstars. Each reply carries the new
     * status, message, icon and label, so the next tap toggles back.
     */
    private void doRight() {
        mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
        if(statusR ==0) {
            mActivityManager.star(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), new ResponseListener<JSONObject>() {
                @Override
                public void onSuccess(int code, JSONObject obj) {
                    try {
                        statusR = obj.getInt("status");
                        msgR = obj.getString("msg");
                        mImageManager.displayThumbImageUIL(obj.getString("img"), (ImageView) mToolBar.findViewById(R.id.toolbar_right_ic));
                        ((TextView) mToolBar.findViewById(R.id.toolbar_right_title)).setText(obj.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    ToastUtils.show(getApplicationContext(), "网络错误！");
                    mProgressDialog.dismiss();
                }
            });
        }else if(statusR ==1){
            mActivityManager.unStar(mActivityListItemMod.getId(), mUserManager.getLoginedUserMod().getId(), new ResponseListener<JSONObject>() {
                @Override
                public void onSuccess(int code, JSONObject obj) {
                    try {
                        statusR = obj.getInt("status");
                        msgR = obj.getString("msg");
                        mImageManager.displayThumbImageUIL(obj.getString("img"), (ImageView) mToolBar.findViewById(R.id.toolbar_right_ic));
                        ((TextView) mToolBar.findViewById(R.id.toolbar_right_title)).setText(obj.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    ToastUtils.show(getApplicationContext(), "网络错误！");
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * The tab click handlers set mTabPosition, recolour the titles and indicator bars, and notify
     * the adapter, which switches both its row count and its view type on that field. The feed and
     * rank handlers then refetch their data.
     */
    public void onClickInfo(View view){
        mTabPosition = 0;
        ((TextView)mTabInfo.findViewById(R.id.info_title)).setTextColor(getResources().getColor(R.color.qing));
        ((TextView)mTabFeed.findViewById(R.id.feed_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        ((TextView)mTabRank.findViewById(R.id.rank_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        mTabInfo.findViewById(R.id.info_bar).setVisibility(View.VISIBLE);
        mTabFeed.findViewById(R.id.feed_bar).setVisibility(View.GONE);
        mTabRank.findViewById(R.id.rank_bar).setVisibility(View.GONE);
        mListAdapter.notifyDataSetChanged();
    }
    public void onClickFeed(View view){
        mTabPosition = 1;
        ((TextView)mTabInfo.findViewById(R.id.info_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        ((TextView)mTabFeed.findViewById(R.id.feed_title)).setTextColor(getResources().getColor(R.color.qing));
        ((TextView)mTabRank.findViewById(R.id.rank_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        mTabInfo.findViewById(R.id.info_bar).setVisibility(View.GONE);
        mTabFeed.findViewById(R.id.feed_bar).setVisibility(View.VISIBLE);
        mTabRank.findViewById(R.id.rank_bar).setVisibility(View.GONE);
        mListAdapter.notifyDataSetChanged();
        initTabFeed();
    }
    public void onClickRank(View view){
        mTabPosition = 2;
        ((TextView)mTabInfo.findViewById(R.id.info_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        ((TextView)mTabFeed.findViewById(R.id.feed_title)).setTextColor(getResources().getColor(R.color.noti_text_gray));
        ((TextView)mTabRank.findViewById(R.id.rank_title)).setTextColor(getResources().getColor(R.color.qing));
        mTabInfo.findViewById(R.id.info_bar).setVisibility(View.GONE);
        mTabFeed.findViewById(R.id.feed_bar).setVisibility(View.GONE);
        mTabRank.findViewById(R.id.rank_bar).setVisibility(View.VISIBLE);
        mListAdapter.notifyDataSetChanged();
        initTabRank();
    }

    /**
     * The view's tag must be a DataHolder. The bitmap is taken from its image view, scaled to 320
     * pixels wide at the same aspect ratio, compressed to JPEG at quality 85, and passed as bytes.
     * Example: a 1080x720 image becomes 320x213.
     */
    public void doShare(View v, boolean isSelf, int type){
        try {
            Intent intent = new Intent(this, ShareActivity.class);

            DataHolder dataHolder = (DataHolder) v.getTag();
            ImageView imageView = dataHolder.mImageView;
            String id = dataHolder.mId;
            Bitmap bmp = ((BitmapDrawable)(imageView).getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int w = 320;
            double dw = bmp.getWidth();
            double dh = bmp.getHeight();
            double ratio = dh/dw;
            int h = (int) (w * ratio);
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);

            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] bitmapByte = baos.toByteArray();
            Log.d("size", "size = "+bitmapByte.length);

            intent.putExtra("bmp",bitmapByte);
            intent.putExtra("id", id);
            intent.putExtra("uid", mUserId);
            intent.putExtra("uname", dataHolder.mName);
            intent.putExtra("type", type);
            intent.putExtra("aname", mActivityListItemMod.getName());
            intent.putExtra("isSelf",isSelf);

            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            ToastUtils.show(this, "分享失败，请等待图片加载完成再试~");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from the camera flow shows the publish-success toast. Every other
        // result is ignored.
        if(resultCode == 1){
            ToastUtils.show(this, "发布成功！");
        }
    }

    /**
     * createTime is in seconds, since the current time is divided by 1000. Buckets: under a
     * minute, minutes, hours, days up to 30, then whole 30-day months. Example: 45 days gives
     * "1月前" and 30 days gives "30天前". A time in the future gives negative minutes, which falls in
     * the first bucket.
     */
    public String timeToStr(long createTime){
        String time = "";
        long minutes = (System.currentTimeMillis()/1000 - createTime)/60;
        if(minutes < 1){
            time = "刚刚";
        }else{
            long hours = minutes/60;
            if(hours < 1){
                time = minutes+"分钟前";
            }else{
                long days = hours/24;
                if(days < 1){
                    time = hours + "小时前";
                }else if(days < 31){
                    time = days + "天前";
                }else if(days > 30){
                    time = days/30+"月前";
                }
            }
        }

        return time;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AID is static and shared by every instance, so destroying any instance clears it for all
        // of them.
        AID = "";
    }

    /**
     * One adapter serves all three tabs. The view type equals mTabPosition, so the ListView
     * recycles views only within one tab, and getViewTypeCount returns 3 to match.
     */
    private class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return (mTabPosition ==0) ? 1 : (mTabPosition == 1 ? mPostImgData.size() : mRankItems.length());
        }

        @Override
        public Object getItem(int position) {
            Object o = null;
            if(mTabPosition ==0){
                o = null;
            }else if(mTabPosition == 1){
                o = mPostImgData.get(position);
            }else{
                try {
                    o = mRankItems.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
        @Override
        public int getItemViewType(int position) {
            return mTabPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(getItemViewType(position) == 0) {
                // Until the campaign name is known, an empty View stands in for the info tab.
                view = StringUtils.isBlank(mActivityListItemMod.getName())? new View(ActivityMainActivity.this) : mTabInfoView;
            }else if(getItemViewType(position) == 1) {
                // Feed rows are built fresh on each call and convertView is ignored, so recycling
                // never mixes rows of different lengths.
                int rowHeight = (int) mPostImgData.get(position).get("rowHeight");

                // Adds one picMargin for the bottom margin that each image container reserves.
                int listItemHeight = rowHeight + (int) picMargin;
                Log.v("ActivityMainActivity", position + " rowHeight = " + rowHeight+" listItemHeight="+listItemHeight);


                JSONArray imgs = (JSONArray) mPostImgData.get(position).get("imgs");
                LinearLayout layout = new LinearLayout(ActivityMainActivity.this);
                view = layout;

                AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listItemHeight);

                layout.setLayoutParams(alp);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                // 每个ImageView
                for(int i=0; i<imgs.length(); i++){
                    try {
                        JSONObject item = imgs.getJSONObject(i);
                        int picHeight = item.getInt("h");
                        int picWidth = item.getInt("w");
                        String imageUrl = imgUrlPre + item.getString("f") + imgUrlSuf;
                        String detailIndex = item.getString("position");
                        // Each image's width is rowHeight times its aspect ratio. Because
                        // rowHeight came from the screen width left after margins, the widths plus
                        // margins sum to about the screen width. Example: 344 x (1.333, 1, 0.75) ≈
                        // 458 + 344 + 258, plus 20 of margin, is about 1080.
                        int imageViewWidth = (int) ((float)rowHeight * ((float) picWidth /(float)picHeight));


                        RelativeLayout container = new RelativeLayout(ActivityMainActivity.this);
                        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(imageViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Only the first image has no left margin, so the gaps between images
                        // match the one picMargin per extra image that getData subtracted.
                        if(i==0){
                            rlp.setMargins(0, 0, 0, (int)picMargin);
                        }else{
                            rlp.setMargins((int)picMargin, 0, 0, (int)picMargin);
                        }
                        container.setLayoutParams(rlp);



                        ImageView iv = new ImageView(ActivityMainActivity.this);
                        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        iv.setLayoutParams(vp);

                        // Holds the post's index in feedData. The click handler passes the whole
                        // feedData and that index, so the detail screen opens at this post.
                        iv.setTag(detailIndex);
                        iv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final String position = (String) v.getTag();
                                Intent i = new Intent(ActivityMainActivity.this, MyHereFeedDetailActivity.class);
                                try {
                                    i.putExtra("feedData", feedData.toString());
                                    i.putExtra("position", Integer.valueOf(position));
                                    i.putExtra("type", 3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                startActivity(i);
                            }
                        });

                        mImageManager.displayImageWithBg(imageUrl, iv, position);

                        container.addView(iv);
                        layout.addView(container);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (getItemViewType(position) == 2){
                // Rank rows do reuse convertView, so every bind must reset all fields, including
                // the heading bar's visibility and the button label.
                PostViewHolder viewHolder;

                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.activity_activity_main_post_item, null);
                    viewHolder = new PostViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (PostViewHolder) convertView.getTag();
                }

                try {
                    String uname = mRankItems.getJSONObject(position).getString("uname");
                    if(!StringUtils.isBlank(mUserManager.getRemark(mRankItems.getJSONObject(position).getString("uid")))){
                        uname = mUserManager.getRemark(mRankItems.getJSONObject(position).getString("uid"));
                    }
                    viewHolder.mUname.setText(uname);
                    viewHolder.mRank.setText(mRankItems.getJSONObject(position).getString("rank"));
                    viewHolder.mDate.setText(timeToStr(mRankItems.getJSONObject(position).getLong("createdAt")));
                    mImageManager.displayThumbImageUIL(mRankItems.getJSONObject(position).getJSONObject("img").getString("f"), viewHolder.mImg);
                    mImageManager.displayThumbImageUIL(mRankItems.getJSONObject(position).getString("feelAvatar"), viewHolder.mAvatar);
                    // Row 0 is headed as the user's own posts only when there are any (mTopPoint >
                    // 0). The row at mTopPoint is headed as the ranking. Example: with mTopPoint
                    // 0, row 0 shows only the ranking heading.
                    if(position ==0 && position<mTopPoint){
                        viewHolder.mBar.setVisibility(View.VISIBLE);
                        ((TextView) viewHolder.mBar.findViewById(R.id.rank_top_title)).setText("我的作品");
                    } else if(position == mTopPoint){
                        viewHolder.mBar.setVisibility(View.VISIBLE);
                        ((TextView) viewHolder.mBar.findViewById(R.id.rank_top_title)).setText("排行榜");
                    }else{
                        viewHolder.mBar.setVisibility(View.GONE);
                    }
                    // The label decides the share mode later: the click handler compares the text
                    // against "拉票" to pick isSelf. Changing either string would change the
                    // behaviour.
                    if(mRankItems.getJSONObject(position).getString("uid").equals(mUserId)){
                        ((TextView) viewHolder.mBtn).setText("拉票");
                    }else{
                        ((TextView) viewHolder.mBtn).setText("帮TA拉票");
                    }
                    viewHolder.mBtn.setTag(new DataHolder(viewHolder.mImg, mRankItems.getJSONObject(position).getString("pid"), mRankItems.getJSONObject(position).getString("uname")));
                    viewHolder.mBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(((TextView)v).getText().toString().trim().equals("拉票")){
                                doShare(v, true, 2);
                            }else{
                                doShare(v, false, 2);
                            }
                        }
                    });
                    // The row's tag is its rank JSON. A tap opens the detail screen with only that
                    // post's pid.
                    viewHolder.mView.findViewById(R.id.item).setTag(mRankItems.getJSONObject(position));
                    viewHolder.mView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("time1", System.currentTimeMillis()+"");
                            Intent i = new Intent(ActivityMainActivity.this, MyHereFeedDetailActivity.class);
                            try {
                                String pid = ((JSONObject) v.getTag()).getString("pid");
                                JSONArray feedData = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", pid);
                                feedData.put(jsonObject);
                                i.putExtra("type", 3);
                                i.putExtra("feedData", feedData.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                            Log.e("time2", System.currentTimeMillis()+"");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view = convertView;
            }else{
                view = new View(ActivityMainActivity.this);
            }
            return view;
        }
    }

    /**
     * Set as a view tag to tie an image view to the post or campaign id and the author name that
     * doShare reads.
     */
    public class DataHolder{
        public ImageView mImageView;
        public String mId;
        public String mName;

        public DataHolder(ImageView imageView, String id, String name) {
            mImageView = imageView;
            mId = id;
            mName = name;
        }
    }

    /**
     * Used in the rank tab as a ListView convertView tag holding the looked-up child views. Its
     * RecyclerView base only stores itemView.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder{
            public TextView mUname,mRank,mDate;
            public ImageView mImg, mAvatar;
            public View mBtn;
            public View mBar;
            public View mView;
            public PostViewHolder(View itemView) {
                super(itemView);
                mView = itemView;
                mAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
                mImg = (ImageView) itemView.findViewById(R.id.iv_img);
                mUname = (TextView) itemView.findViewById(R.id.tv_post_username);
                mRank = (TextView) itemView.findViewById(R.id.tv_post_desc);
                mDate = (TextView) itemView.findViewById(R.id.tv_post_date);
                mBar = itemView.findViewById(R.id.rank_top_layout);
                mBtn = itemView.findViewById(R.id.btn_post_share);
            }
    }

    public static class AvatarViewHolder extends RecyclerView.ViewHolder{
            public ImageView mAvatar;
            public AvatarViewHolder(View itemView) {
                super(itemView);
                mAvatar = (ImageView) itemView.findViewById(R.id.common_friends_avatar);
            }
    }

    /**
     * Binds a JSONArray of users to avatar rows. Each avatar is tagged with its user id and, when
     * tapped, opens that user's page and logs the visit.
     */
    private class UserStarsAdapter extends RecyclerView.Adapter<AvatarViewHolder>{
        private LayoutInflater mInflater;
        private JSONArray mData;

        public UserStarsAdapter(LayoutInflater mInflater, JSONArray mData) {
            this.mInflater = mInflater;
            this.mData = mData;
        }

        @Override
        public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.activity_user_page_common_friends_recycler, parent, false);
            AvatarViewHolder holder = new AvatarViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(AvatarViewHolder holder, int position) {
            try {
                holder.mAvatar.setTag(mData.getJSONObject(position).getString("id"));
                holder.mAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = (String) v.getTag();
                        Intent mIntent = new Intent(ActivityMainActivity.this, UserPageActivity.class);
                        mIntent.putExtra("oid", userId);
                        mIntent.putExtra("isCanBack", "true");
                        startActivity(mIntent);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Activity_Paticipants");
                        MobclickAgent.onEvent(ActivityMainActivity.this.getApplicationContext(), "visitUserPage", map);
                    }
                });
                mImageManager.displayThumbImageUIL(mData.getJSONObject(position).getString("avatar"), holder.mAvatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mData.length();
        }
    }

    /**
     * Does the same binding as UserStarsAdapter, with the same analytics source label.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<AvatarViewHolder>{
        private LayoutInflater mInflater;
        private JSONArray mData;

        public ParticipantsAdapter(LayoutInflater mInflater, JSONArray mData) {
            this.mInflater = mInflater;
            this.mData = mData;
        }

        @Override
        public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.activity_user_page_common_friends_recycler, parent, false);
            AvatarViewHolder holder = new AvatarViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(AvatarViewHolder holder, int position) {
            try {
                holder.mAvatar.setTag(mData.getJSONObject(position).getString("id"));
                holder.mAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = (String) v.getTag();
                        Intent mIntent = new Intent(ActivityMainActivity.this, UserPageActivity.class);
                        mIntent.putExtra("oid", userId);
                        mIntent.putExtra("isCanBack", "true");
                        startActivity(mIntent);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Activity_Paticipants");
                        MobclickAgent.onEvent(ActivityMainActivity.this.getApplicationContext(), "visitUserPage", map);
                    }
                });
                mImageManager.displayThumbImageUIL(mData.getJSONObject(position).getString("avatar"), holder.mAvatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mData.length();
        }
    }
}
