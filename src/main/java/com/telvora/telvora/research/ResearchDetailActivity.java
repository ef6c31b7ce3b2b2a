/*
 * Builds a research channel's detail screen: a post list whose header shows the channel's
 * description, image, activity info, prizes and a two-row preview of hot post images, with a
 * bottom toolbar holding star and join buttons. onCreate reads channelId and isStarred from the
 * intent and sets up the list with an empty placeholder adapter. It then sends two independent
 * requests: the top data fills the header and toolbar, and the first page of posts fills the
 * adapter. Scrolling near the end loads further pages keyed by the last post's id and createdAt,
 * and the scroll direction slides the toolbar out or back in. Starring or unstarring writes the
 * server's new star object into mTopData, posts a sticky ToggleStarChannelEvent and rebuilds the
 * toolbar, while audio play events reach the adapter only between onStart and onStop.
 */
package com.telvora.telvora.research;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.activity.ActivityAwardActivity;
import com.telvora.telvora.adapter.UserPageListAdapter;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.event.ToggleStarChannelEvent;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.navi.MyCameraActivity;
import com.telvora.telvora.post.PostVoiceActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the prize rows; each row's tag holds that prize's image
 * array.
 */
public class ResearchDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ResearchDetailActivity";
    /**
     * Sent with every request, and copied into the static CID when onCreate runs.
     */
    private String channelId;
    private View headerView;
    private UserPageListAdapter mAdapter;
    /**
     * Array the adapter was built from; getMoreFeed reads its last element as the paging cursor
     * and addMoreFeed appends to it in place before notifying mAdapter.
     */
    private JSONArray mPostData;
    /**
     * Content object of the top response, null until it arrives; star and unstar replace its
     * toolbar.star entry so that changeToolbarStatus can redraw from it.
     */
    private JSONObject mTopData;
    private ImageManager mImageManager;
    private ListView mListView;
    private ResearchManager mResearchManager;
    private LayoutInflater mLayoutInflater;
    /**
     * 0 or 1; set from the intent, then from the top data, then by the star and unstar callbacks.
     */
    private int isStarred = 0;
    /**
     * True while a load-more request is pending; both getMoreFeed callbacks reset it.
     */
    private boolean isUpdating = false;
    /**
     * Pixel gap between preview images; bindDataToAlbum sets it before showAblums reads it, so
     * those two must run in that order.
     */
    private float picMargin;
    private View toolbar;
    /**
     * Static copy of the channel id, overwritten by every onCreate, so it holds the most recently
     * opened channel.
     */
    public static String CID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research_detail);
        // Null if the extra is absent; it is passed to every request unchanged.
        channelId = getIntent().getStringExtra("channelId");
        CID = channelId;
        isStarred = getIntent().getIntExtra("isStarred", 0);
        toolbar = findViewById(R.id.channel_toolbar);
        mLayoutInflater = LayoutInflater.from(this);
        // Managers and the list must exist before the requests below, because their callbacks use
        // mImageManager, mListView and headerView.
        initManager();
        initListView();
        // Header request; it counts as success only with code 200 and an object under content. It
        // may finish before or after the posts request, since neither depends on the other.
        mResearchManager.getResearchDetailTop(channelId, new UserManager(this).getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.optInt("code") == 200) {
                    mTopData = jsonObject.optJSONObject("content");
                    if (mTopData != null) {
                        bindDataToHeaderView();
                        changeToolbarStatus();
                    } else {
                        ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                    }
                } else {
                    ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
            }
        });

        // First page: an empty last id and a zero timestamp are passed here, while getMoreFeed
        // passes the last loaded post's id and createdAt.
        mResearchManager.getResearchDetailPosts(channelId, new UserManager(this).getLoginedUserMod().getId(), "", 0, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.optInt("code") == 200) {
                    mPostData = jsonObject.optJSONArray("content");
                    if (mPostData != null) {
                        // Replaces the placeholder adapter, which makes mAdapter non-null.
                        bindDataToPostsView();
                    } else {
                        ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                    }
                } else {
                    ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
            }
        });
    }

    /**
     * Redraws both toolbar buttons from mTopData.toolbar and replaces their click listeners. Each
     * redraw swaps the star button's action between starChannel and unStarChannel, based on the
     * status now stored. Needs mTopData to be set; a missing star or join object leaves that
     * button as it was.
     */
    private void changeToolbarStatus() {
        JSONObject toolbarStatus = mTopData.optJSONObject("toolbar");
        if (toolbarStatus != null) {
            final JSONObject joinStatus = toolbarStatus.optJSONObject("join");
            JSONObject starStatus = toolbarStatus.optJSONObject("star");

            //设置关注状态按钮
            if (starStatus != null) {
                ImageView mLeftImageView = (ImageView) toolbar.findViewById(R.id.toolbar_left_ic);
                TextView mLeftTextView = (TextView) toolbar.findViewById(R.id.toolbar_left_title);
                final View containerLeftBtn = findViewById(R.id.toolbar_left);
                mImageManager.displayThumbImage(starStatus.optString("img"), mLeftImageView);
                mLeftTextView.setText(starStatus.optString("text"));
                final String msgLeft = starStatus.optString("msg");

                // Status 1 means already starred, so a tap unstars; any other value stars and
                // carries the entry's msg for the confirmation shown after success.
                if (starStatus.optInt("status") == 1) {
                    containerLeftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unStarChannel();
                        }
                    });
                } else {
                    containerLeftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            starChannel(msgLeft);
                        }
                    });
                }
            }

            //设置参赛按钮
            if (joinStatus != null) {
                ImageView mRightImageView = (ImageView) toolbar.findViewById(R.id.toolbar_right_ic);
                TextView mRightTextView = (TextView) toolbar.findViewById(R.id.toolbar_right_title);
                final View containerRightBtn = findViewById(R.id.toolbar_right);
                mImageManager.displayThumbImage(joinStatus.optString("img"), mRightImageView);
                mRightTextView.setText(joinStatus.optString("text"));
                final String msgRight = joinStatus.optString("msg");
                // Captured now and used when tapped; gotoPost acts only on 2 or 3.
                final int status = joinStatus.optInt("status");

                containerRightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-empty message is shown first and only its positive button
                        // continues to gotoPost; dismissing the dialog any other way opens
                        // nothing.
                        if (!msgRight.equals("")) {
                            Dialog dialog = new AlertDialog.Builder(ResearchDetailActivity.this)
                                    .setMessage(msgRight)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            gotoPost(status);
                                        }
                                    })
                                    .create();
                            dialog.show();
                        } else {
                            gotoPost(status);
                        }
                    }
                });
            }
        }
    }

    /**
     * Status 2 opens PostVoiceActivity; 3 opens MyCameraActivity with isCanBack set to true; any
     * other value does nothing.
     */
    private void gotoPost(int status) {
        if (status == 2) {
            Intent intent = new Intent(ResearchDetailActivity.this, PostVoiceActivity.class);
            startActivity(intent);
        } else if (status == 3) {
            Intent intent = new Intent(ResearchDetailActivity.this, MyCameraActivity.class);
            intent.putExtra("isCanBack", true);
            startActivity(intent);
        }
    }

    //关注知了
    private void starChannel(final String msg) {
        // A reply counts as success only with code 200 and an object under content; that object
        // becomes the new toolbar.star entry. With a non-empty msg, the local update, event and
        // redraw wait for the dialog's positive button; otherwise they happen at once.
        mResearchManager.starChannel(channelId, new UserManager(this).getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                if (jsonObject.optInt("code") != 200 || jsonObject.optJSONObject("content") == null) {
                    ToastUtils.show(ResearchDetailActivity.this, "网络错误,操作失败");
                    return;
                }
                if (!msg.equals("")) {
                    Dialog dialog = new AlertDialog.Builder(ResearchDetailActivity.this)
                            .setMessage(msg)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONObject toolbar = mTopData.optJSONObject("toolbar");
                                    try {
                                        toolbar.put("star", jsonObject.optJSONObject("content"));
                                        Log.e("debug", mTopData.optJSONObject("toolbar").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    isStarred = 1;
                                    // Posted sticky, so a subscriber that registers later still
                                    // receives this channel's latest star state.
                                    EventBus.getDefault().postSticky(new ToggleStarChannelEvent(channelId, 1));
                                    // Redraws from the stored server object, so the button's next
                                    // action follows the status the server returned.
                                    changeToolbarStatus();
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    JSONObject toolbar = mTopData.optJSONObject("toolbar");
                    try {
                        toolbar.put("star", jsonObject.optJSONObject("content"));
                        Log.e("debug", mTopData.optJSONObject("toolbar").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isStarred = 1;
                    EventBus.getDefault().postSticky(new ToggleStarChannelEvent(channelId, 1));
                    changeToolbarStatus();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(ResearchDetailActivity.this, "网络错误,操作失败");
            }
        });
    }

    //取消关注知了
    private void unStarChannel() {
        // Same flow as starChannel with no confirmation dialog: the returned content replaces
        // toolbar.star, isStarred becomes 0 and a sticky event with 0 is posted.
        mResearchManager.unStarChannel(channelId, new UserManager(this).getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.optInt("code") != 200 || jsonObject.optJSONObject("content") == null) {
                    ToastUtils.show(ResearchDetailActivity.this, "网络错误,操作失败");
                    return;
                }
                JSONObject toolbar = mTopData.optJSONObject("toolbar");
                try {
                    toolbar.put("star", jsonObject.optJSONObject("content"));
                    Log.e("debug", mTopData.optJSONObject("toolbar").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isStarred = 0;
                EventBus.getDefault().postSticky(new ToggleStarChannelEvent(channelId, 0));
                changeToolbarStatus();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(ResearchDetailActivity.this, "网络错误,操作失败");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration also delivers the last sticky event of a subscribed type at once, so
        // a play status posted while stopped still reaches the adapter on return.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so no events arrive while the activity is not visible.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread by its name. mAdapter is null until the first page
     * arrives, and until then events are dropped.
     */
    public void onEventMainThread(AudioPlayStatusEvent event) {
        if (mAdapter != null) {
            mAdapter.setPlayStatus(event);
        }
    }

    private void initManager() {
        mResearchManager = new ResearchManager();
        mImageManager = new ImageManager(this, true);
    }

    /**
     * Adds the header and footer, sets a placeholder adapter and installs the scroll listener that
     * loads more posts and hides or shows the toolbar.
     */
    private void initListView() {
        mListView = (ListView) findViewById(R.id.channel_post_list);
        // 将topview和bottomview设置给listview
        headerView = mLayoutInflater.inflate(R.layout.activity_research_detail_header_view, null);
        View footerView = mLayoutInflater.inflate(R.layout.activity_user_page_footer, null);
        // Header and footer are added before setAdapter, which older Android versions require for
        // header views.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);

        // An empty placeholder lets the header show before posts arrive; it is not kept in
        // mAdapter, so play events are ignored until the real adapter replaces it.
        mListView.setAdapter(new UserPageListAdapter(this, new JSONArray()));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible row at the last direction check; it is compared with the new one to
            // tell scroll direction.
            public int lastVisibleItemPosition;
            // True while a toolbar slide animation runs; together with scrollFlag it throttles new
            // animations.
            public boolean mIsAnim;
            private boolean scrollFlag;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the finger drags, a toolbar animation may start even if one is still
                // running.
                scrollFlag = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the header and footer. While the placeholder adapter is
                // set the count is 2, so loading more cannot start before the first page has
                // replaced it and mPostData is set. It fires once at most seven rows lie below the
                // screen. isUpdating blocks a second request while one is pending.
                if (totalItemCount > 7 && (firstVisibleItem + visibleItemCount >= totalItemCount - 7) && !isUpdating) {
                    getMoreFeed();
                }
                // Direction handling is skipped while an animation runs, unless the finger is
                // dragging.
                if (scrollFlag || !mIsAnim) {
                    // The first visible row moved down, for example from 3 to 4, so the user is
                    // scrolling toward the end and the toolbar slides out if it is showing.
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        if (toolbar.isShown()) {
                            mIsAnim = true;
                            Animation anim = AnimationUtils.loadAnimation(ResearchDetailActivity.this, R.anim.push_bottom_out);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mIsAnim = true;
                                    // Kept visible for the length of the slide, so the animation
                                    // can be seen.
                                    toolbar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mIsAnim = false;
                                    // Set to GONE once the slide finishes, so isShown turns false
                                    // and the reverse branch can bring the toolbar back.
                                    toolbar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            toolbar.startAnimation(anim);
                        }
                    }
                    // Scrolling back toward the top brings a hidden toolbar back; it stays VISIBLE
                    // after this animation.
                    if (firstVisibleItem < lastVisibleItemPosition) {
                        if (!toolbar.isShown()) {
                            mIsAnim = true;
                            Animation anim = AnimationUtils.loadAnimation(ResearchDetailActivity.this, R.anim.push_bottom_in);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mIsAnim = true;
                                    toolbar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mIsAnim = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            toolbar.startAnimation(anim);
                        }
                    }
                    // Updated only inside the guarded block, so a check skipped during an
                    // animation compares later rows against an older position.
                    if (firstVisibleItem != lastVisibleItemPosition) {
                        lastVisibleItemPosition = firstVisibleItem;
                    }
                }
            }
        });
    }

    /**
     * Pages by cursor: the last post's id and createdAt are sent with the request. On an empty
     * array, optJSONObject(-1) returns null and no request is made. Replies without an array under
     * content show a toast and add nothing.
     */
    private void getMoreFeed() {
        JSONObject lastData = mPostData.optJSONObject(mPostData.length() - 1);
        if (lastData != null) {
            isUpdating = true;
            String lastPid = lastData.optString("id");
            int lastTimeStamp = lastData.optInt("createdAt");
            mResearchManager.getResearchDetailPosts(channelId, new UserManager(this).getLoginedUserMod().getId(), lastPid, lastTimeStamp, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject.optInt("code") == 200) {
                        JSONArray moreData = jsonObject.optJSONArray("content");
                        if (moreData != null) {
                            addMoreFeed(moreData);
                        } else {
                            ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                        }
                    } else {
                        ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                    }
                    // Cleared after both success and failure handling, so the next scroll near the
                    // end can request again.
                    isUpdating = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastUtils.show(ResearchDetailActivity.this, "网络错误,请检查网络连接");
                    isUpdating = false;
                }
            });
        }
    }

    /**
     * Appends only object entries, in server order; an empty page changes nothing but still
     * notifies the adapter.
     */
    private void addMoreFeed(JSONArray moreData) {
        for (int i = 0; i < moreData.length(); i++) {
            JSONObject json = moreData.optJSONObject(i);
            if (json != null) {
                mPostData.put(json);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the header from mTopData and then redraws the toolbar. hotPosts is read below without
     * a null check, so the top data is expected to carry it.
     */
    private void bindDataToHeaderView() {
        JSONObject hotPosts = mTopData.optJSONObject("hotPosts");
        //设置desc
        String channelDesc = mTopData.optString("desc");
        TextView channelDescTv = (TextView) headerView.findViewById(R.id.channel_desc);
        channelDescTv.setText(channelDesc);

        //设置Avatar
        String imgUrl = mTopData.optString("img");
        ImageView channelImg = (ImageView) headerView.findViewById(R.id.channel_img);
        mImageManager.displayAvatar(imgUrl, channelImg);

        //设置title
        String channelName = mTopData.optString("content");
        // The title view is looked up in the activity layout, not in the header.
        TextView channelTitleTv = (TextView) findViewById(R.id.channel_title);
        channelTitleTv.setText(channelName);

        //设置活动信息
        JSONObject activityInfo = mTopData.optJSONObject("info");
        if (activityInfo != null) {
            LinearLayout infoView = (LinearLayout) headerView.findViewById(R.id.activity_info);
            TextView infoTitle = (TextView) infoView.findViewById(R.id.info_title);
            infoTitle.setText(activityInfo.optString("title"));
            JSONArray infoDetails = activityInfo.optJSONArray("details");
            if (infoDetails != null) {
                for (int i = 0; i < infoDetails.length(); i++) {
                    JSONObject info = infoDetails.optJSONObject(i);
                    if (info != null) {
                        // The first detail fills the rows already in the header layout; each later
                        // one inflates an extra row and appends it to the same container.
                        if (i == 0) {
                            TextView infoDesc = (TextView) headerView.findViewById(R.id.desc);
                            infoDesc.setText(info.optString("title"));
                            TextView infoContent = (TextView) headerView.findViewById(R.id.explain);
                            infoContent.setText(info.optString("content"));
                        } else {
                            View infoItemView = mLayoutInflater.inflate(R.layout.activity_info_item, null);
                            TextView infoDesc = (TextView) infoItemView.findViewById(R.id.desc);
                            infoDesc.setText(info.optString("title"));
                            TextView infoContent = (TextView) infoItemView.findViewById(R.id.explain);
                            infoContent.setText(info.optString("content"));
                            infoView.addView(infoItemView);
                        }
                    }
                }
            }
            // The info section is made visible only when the top data has an info object.
            infoView.setVisibility(View.VISIBLE);
        }

        //设置活动奖品
        JSONObject activityPrize = mTopData.optJSONObject("prizes");
        if (activityPrize != null) {
            LinearLayout prizeView = (LinearLayout) headerView.findViewById(R.id.activity_prize);
            TextView prizeTitle = (TextView) prizeView.findViewById(R.id.prize_title);
            prizeTitle.setText(activityPrize.optString("title"));
            JSONArray prizeDetails = activityPrize.optJSONArray("details");
            if (prizeDetails != null) {
                for (int i = 0; i < prizeDetails.length(); i++) {
                    JSONObject prize = prizeDetails.optJSONObject(i);
                    if (prize != null) {
                        // The first prize fills the prize_item row already in the header, and
                        // later prizes are inflated and appended. Each row's tag gets its imgs
                        // array for onClick.
                        if (i == 0) {
                            final JSONArray prizeImgs = prize.optJSONArray("imgs");
                            View prizeViewLayout = headerView.findViewById(R.id.prize_item);
                            prizeViewLayout.setTag(prizeImgs);
                            prizeViewLayout.setOnClickListener(this);
                            String prizeImgUrl = prize.optString("img");
                            ImageView prizeImg = (ImageView) headerView.findViewById(R.id.prize_img);
                            mImageManager.displayThumbImage(prizeImgUrl, prizeImg);
                            String prizeName = prize.optString("title");
                            TextView prizeNameTv = (TextView) headerView.findViewById(R.id.prize_name);
                            prizeNameTv.setText(prizeName);
                            String prizeNum = prize.optString("count");
                            TextView prizeNumTv = (TextView) headerView.findViewById(R.id.prize_num);
                            prizeNumTv.setText(prizeNum);
                            String prizeDesc = prize.optString("desc");
                            TextView prizeDescTv = (TextView) headerView.findViewById(R.id.prize_desc);
                            prizeDescTv.setText(prizeDesc);
                        } else {
                            View prizeItemView = mLayoutInflater.inflate(R.layout.activity_prize_item, null);
                            final JSONArray prizeImgs = prize.optJSONArray("imgs");
                            prizeItemView.setTag(prizeImgs);
                            prizeItemView.setOnClickListener(this);
                            String prizeImgUrl = prize.optString("img");
                            ImageView prizeImg = (ImageView) prizeItemView.findViewById(R.id.prize_img);
                            mImageManager.displayThumbImage(prizeImgUrl, prizeImg);
                            String prizeName = prize.optString("title");
                            TextView prizeNameTv = (TextView) prizeItemView.findViewById(R.id.prize_name);
                            prizeNameTv.setText(prizeName);
                            String prizeNum = prize.optString("count");
                            TextView prizeNumTv = (TextView) prizeItemView.findViewById(R.id.prize_num);
                            prizeNumTv.setText(prizeNum);
                            String prizeDesc = prize.optString("desc");
                            TextView prizeDescTv = (TextView) prizeItemView.findViewById(R.id.prize_desc);
                            prizeDescTv.setText(prizeDesc);
                            prizeView.addView(prizeItemView);
                        }
                    }
                }
            }
            prizeView.setVisibility(View.VISIBLE);
        }

        //设置头部标题
        String headerTitle = hotPosts.optString("countDesc");
        TextView headerTitleTv = (TextView) headerView.findViewById(R.id.header_title);
        headerTitleTv.setText(headerTitle);

        //设置图片容器
        final View imgContainer = headerView.findViewById(R.id.posts_img_container);
        bindDataToAlbum(hotPosts, imgContainer);

        View scanMoreView = headerView.findViewById(R.id.posts_more);
        scanMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToChannelAblum();
            }
        });

        // Overwrites the intent's value with the server's; the toolbar is then redrawn from the
        // same data.
        isStarred = mTopData.optInt("isStarred");
        changeToolbarStatus();
    }

    /**
     * Packs hot post images into justified rows of the same height for the preview. Each row adds
     * images until the height that fills the available width drops to maxRowHeight or below.
     * Example at density 3: width 1080 minus 120 gives 960, max 336, margin 9. An 800x600 image
     * alone gives 720. Adding 600x800 gives ratio 2.083, width 951 and height 456. Adding
     * 1000x1000 gives ratio 3.083, width 942 and height 305, which fits, so the row closes with
     * three images. JSON errors end the whole method with no preview.
     */
    private void bindDataToAlbum(JSONObject data, View container) {
        try {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float maxRowHeight = SizeUtils.dip2px(this, 112);
            picMargin = SizeUtils.dip2px(this, 3);
            ArrayList<HashMap<String, Object>> imgsList;

            JSONArray posts = data.optJSONArray("posts");
            Log.e("posts", posts.toString());
            JSONArray postImgs = new JSONArray();
            for (int i = 0; i < posts.length(); i++) {
                String desc = posts.optJSONObject(i).optString("desc");
                String playTime = "";
                if(posts.optJSONObject(i).optString("postType").equals("Voice")){
                    // For voice posts, voice.length is read in seconds and formatted as mm:ss for
                    // the overlay.
                    int time = posts.optJSONObject(i).optJSONObject("voice").optInt("length");
                    playTime = calcPlayTime(time);
                }
                JSONArray imgArray = posts.optJSONObject(i).optJSONArray("img");
                if (imgArray != null) {
                    JSONObject imageObject = imgArray.optJSONObject(0);
                    // calcPlayTime never returns an empty string, so every voice post's first
                    // image gets desc and playTime; showAblums adds its overlay based on desc
                    // being non-empty.
                    if (!playTime.equals("")) {
                        imageObject.put("desc", desc);
                        imageObject.put("playTime", playTime);
                    }
                    // Stored at the post's index, so postImgs has one entry per post.
                    postImgs.put(i, imageObject);
                }else {
                    Log.e("posts item " + i, posts.optJSONObject(i).optString("id"));
                    // An empty object marks a post without images; the packing loops skip entries
                    // with no keys.
                    postImgs.put(i, new JSONObject());
                }
            }
            imgsList = new ArrayList<HashMap<String, Object>>();
            int itemNum = postImgs.length();
            float leftWidth;
            int lastPosition = -1;
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = postImgs.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }
                // Reset for each row: 40dp of the screen width is reserved, and each extra image
                // in the row later removes one picMargin.
                leftWidth = screenWidth - SizeUtils.dip2px(this, 40);
                int height = item.getInt("h");
                int width = item.getInt("w");
                float ratio = (float) width / height;
                float rowHeight = leftWidth / ratio;
                // Each added image adds its width-to-height ratio to the sum; row height is the
                // available width divided by the summed ratio, so it falls as images are added.
                while (rowHeight > maxRowHeight) {
                    i++;
                    if (i >= itemNum) {
                        break;
                    }
                    item = postImgs.getJSONObject(i);
                    // Empty entries are passed over without changing the ratio or the width.
                    if (item.length() == 0) {
                        continue;
                    }
                    height = item.getInt("h");
                    width = item.getInt("w");
                    ratio += (float) width / height;
                    leftWidth -= picMargin;
                    rowHeight = leftWidth / ratio;
                }
                // Still too tall here only when the inner loop ran past the end. Stepping i back
                // to the last index keeps the copy loop in bounds, and the final row then takes
                // all remaining images at a height above maxRowHeight.
                if (rowHeight > maxRowHeight) {
                    i--;
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Truncated to whole pixels; showAblums derives each image's width from this
                // value.
                map.put("rowHeight", (int) rowHeight);
                JSONArray imgs = new JSONArray();
                // Copies every non-empty entry after the previous row's end up to i, which gives
                // this row's images in order.
                for (int j = lastPosition + 1; j <= i; j++) {
                    item = postImgs.getJSONObject(j);
                    if (item.length() == 0) {
                        continue;
                    }
                    imgs.put(item);
                }
                lastPosition = i;
                map.put("imgs", imgs);
                imgsList.add(map);
                // The preview stops after two rows even if more images remain.
                if (imgsList.size() == 2)
                    break;
            }
            showAblums(imgsList, posts, container);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one horizontal row per packed entry, each rowHeight plus picMargin tall. Each image is
     * sized to rowHeight times its width-to-height ratio, and every image but the first in a row
     * gets picMargin on its left. imgPosition counts images placed across all rows from 0 and is
     * used as each image's tag.
     */
    private void showAblums(ArrayList<HashMap<String, Object>> imgsList, final JSONArray posts, View ablumContainer) {
        final LinearLayout imgContainer = (LinearLayout) ablumContainer;
        int rowHeight;
        int listItemHeight;
        JSONArray imgs;
        int imgPosition = 0;
        for (int position = 0; position < imgsList.size(); position++) {
            rowHeight = (Integer) imgsList.get(position).get("rowHeight");
            listItemHeight = rowHeight + (int) picMargin;
            imgs = (JSONArray) imgsList.get(position).get("imgs");
            Log.e(TAG, " " + position + " " + imgs.toString());

            LinearLayout wrapper = new LinearLayout(this);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    listItemHeight);
            wrapper.setLayoutParams(alp);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < imgs.length(); i++) {
                try {
                    JSONObject item = imgs.getJSONObject(i);
                    int picHeight = item.getInt("h");
                    int picWidth = item.getInt("w");
                    final String imageUrl = item.getString("f");
                    // Example: a row height of 305 and an 800x600 image give a width of 406
                    // pixels.
                    final int imageViewWidth = (int) (rowHeight * ((float) picWidth / picHeight));
                    RelativeLayout container = new RelativeLayout(this);
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                            imageViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (i == 0) {
                        rlp.setMargins(0, 0, 0, (int) picMargin);
                    } else {
                        rlp.setMargins((int) picMargin, 0, 0, (int) picMargin);
                    }
                    container.setLayoutParams(rlp);

                    ImageView iv = new ImageView(this);
                    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(vp);
                    iv.setTag(imgPosition + "");
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String position = (String) v.getTag();
                            Intent intent = new Intent(ResearchDetailActivity.this, MyHereFeedDetailActivity.class);
                            try {
                                // The tag is parsed back to the image's index. The full posts
                                // array, that index and type 4 are sent to
                                // MyHereFeedDetailActivity; if parsing fails, the activity still
                                // opens but without these extras.
                                int p = Integer.valueOf(position);
                                intent.putExtra("feedData", posts.toString());
                                intent.putExtra("position", p);
                                intent.putExtra("type", 4);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    });
                    mImageManager.displayThumbImage(imageUrl, iv, imageViewWidth);
                    Log.e(TAG, "img = " + imageUrl);
                    container.addView(iv);

                    // Only voice images carry desc, so only they get the text and play time
                    // overlay.
                    if (!item.optString("desc").equals("")) {
                        String desc = item.getString("desc");
                        String playTime = item.getString("playTime");
                        TextView tvDesc = new TextView(this);
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        // Offsets and text sizes scale with the image width against a base of
                        // 1080. For a 406-pixel image: right margin 16, desc text 40 px, play time
                        // text 27 px, bottom margin 35 (integer division).
                        rllp.rightMargin = imageViewWidth * 44 / 1080;
                        tvDesc.setLayoutParams(rllp);
                        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth / 10);
                        tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
                        tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                        tvDesc.setMaxLines(1);
                        tvDesc.setText(desc);
                        TextView tvPlayTime = new TextView(this);
                        RelativeLayout.LayoutParams rllpTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        rllpTime.rightMargin = imageViewWidth * 44 / 1080;
                        rllpTime.bottomMargin = imageViewWidth * 95 / 1080;
                        tvPlayTime.setLayoutParams(rllpTime);
                        tvPlayTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth * 72 / 1080);
                        tvPlayTime.setTextColor(Color.parseColor("#FFFFFF"));
                        tvPlayTime.setText(playTime);
                        container.addView(tvDesc);
                        container.addView(tvPlayTime);
                    }
                    wrapper.addView(container);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                imgPosition++;
            }
            imgContainer.addView(wrapper);

        }
    }

    //进入知了小站相册
    private void goToChannelAblum() {
        Intent intent = new Intent(ResearchDetailActivity.this, ResearchAlbumActivity.class);
        intent.putExtra("uid", new UserManager(this).getLoginedUserMod().getId());
        intent.putExtra("channelId", channelId);
        startActivity(intent);
    }

    //计算声音的播放时长
    private String calcPlayTime(int time) {
        String result = "00:00";
        int minutes = time / 60;
        int seconds = time % 60;
        String minutesStr;
        String secondsStr;
        if (minutes < 10) {
            minutesStr = "0" + minutes;
        } else {
            minutesStr = "" + minutes;
        }
        if (seconds < 10) {
            secondsStr = "0" + seconds;
        } else {
            secondsStr = "" + seconds;
        }
        if (!minutesStr.equals("") && !secondsStr.equals("")) {
            result = minutesStr + ":" + secondsStr;
        }
        return result;
    }

    /**
     * After this, mAdapter is non-null, so play status events and load-more appends reach it.
     */
    private void bindDataToPostsView() {
        mAdapter = new UserPageListAdapter(this, mPostData);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Registered only on prize rows, whose tag is a JSONArray; its JSON text is passed as mData to
     * the award screen.
     */
    @Override
    public void onClick(View v) {
        String prizeImgStr = v.getTag().toString();
        Intent mIntent = new Intent(this, ActivityAwardActivity.class);
        mIntent.putExtra("mData", prizeImgStr);
        startActivity(mIntent);
    }

    /**
     * Has the public single-View signature that the android:onClick layout attribute needs; it
     * only finishes the activity.
     */
    public void onClickBack(View view) {
        finish();
    }
}
