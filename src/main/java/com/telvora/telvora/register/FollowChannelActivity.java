/*
 * Shows a list of recommended channels and lets the user star (follow) them one at a time or all
 * at once from a toolbar. The list is built from one shared JSONArray, mData, which is loaded once
 * in bindDataToView. The star callbacks and the ToggleStarChannelEvent handler change it in place,
 * and checkToolbarStatus then rebuilds the toolbar from it. Each row shows a title, the follow
 * state and up to two rows of thumbnails. calcData packs the thumbnails into rows of equal height,
 * and getView then builds the image views from those rows. A scroll listener slides the toolbar
 * out when the list scrolls toward later items and back in when it scrolls toward earlier ones.
 */
package com.telvora.telvora.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.event.ToggleStarChannelEvent;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.research.ResearchDetailActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowChannelActivity extends BaseActivity {

    public static final String TAG = FollowChannelActivity.class.getName();

    private ImageManager mImageManager;

    private ListView mListView;

    private MyResearchListAdapter mAdapter;

    /**
     * Channel array taken from the response's "content" field, and null until a load succeeds. The
     * adapter is given this same reference, so changes made here appear after
     * notifyDataSetChanged.
     */
    private JSONArray mData;

    private ProgressDialog mProgressDialog;

    private ResearchManager mResearchManager;

    /**
     * Id of the logged-in user, read once in onCreate and sent with the channel list and star-all
     * requests.
     */
    private String loginedId;

    /**
     * Gap between thumbnails in pixels (3dp). It is written by calcData each time it runs, and
     * getView reads it for row height and spacing after calling calcData.
     */
    private float picMargin;

    /**
     * Index of the row whose title was last tapped. onEventMainThread checks only this row against
     * an incoming event, and it stays 0 until a title is tapped.
     */
    private int lastClickedChannelPosition;

    private View toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_channel);

        loginedId = new UserManager(this).getLoginedUserMod().getId();
        mResearchManager = new ResearchManager();
        mImageManager = new ImageManager(this, true);
        mListView = (ListView)findViewById(R.id.recomm_research_list);
        // mData is still null at this point, so this always takes the network branch and shows the
        // progress dialog.
        bindDataToView(LayoutInflater.from(this));

        toolbar = findViewById(R.id.toolbar_star);
        // Hides the toolbar when the first visible index grows and shows it again when the index
        // shrinks, animating each change.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // scrollFlag is true only while the user's finger drags the list, and mIsAnim is true
            // while a toolbar animation is running.
            private boolean scrollFlag = false;// 标记是否滑动
            private int lastVisibleItemPosition;// 标记上次滑动位置
            public boolean mIsAnim;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    scrollFlag = true;
                } else {
                    scrollFlag = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs while dragging, or during a fling only if no animation is running. This
                // stops a fling from restarting an animation that is already in progress.
                if (scrollFlag || !mIsAnim) {
                    // The isShown check keeps the hide animation from starting again on every
                    // scroll step while the toolbar is sliding out or already gone.
                    if (firstVisibleItem > lastVisibleItemPosition && toolbar.isShown()) {// 上滑
                        Log.d("dc", "上滑");
                        mIsAnim = true;
                        Animation anim = AnimationUtils.loadAnimation(FollowChannelActivity.this, R.anim.push_bottom_out);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                mIsAnim = true;
                                toolbar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // GONE is set only when the animation ends, so the slide-out stays
                                // visible, and only then does isShown turn false so the show
                                // branch can run.
                                mIsAnim = false;
                                toolbar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        toolbar.startAnimation(anim);
                    }
                    // The show branch needs the toolbar to be hidden. The start listener makes it
                    // visible at once so the slide-in can be seen.
                    if (firstVisibleItem < lastVisibleItemPosition&& !toolbar.isShown()) {// 下滑
                        Log.d("dc", "下滑");
                        mIsAnim = true;
                        Animation anim = AnimationUtils.loadAnimation(FollowChannelActivity.this, R.anim.push_bottom_in);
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
                    // The position updates only inside the guarded block, so a step skipped during
                    // an animation is still compared on a later step.
                    if (firstVisibleItem != lastVisibleItemPosition) {
                        lastVisibleItemPosition = firstVisibleItem;
                    }
                }
            }
        });
    }

    /**
     * Collects the ids of channels whose isStarred is 0, which also covers a missing key because
     * optInt falls back to 0. If any are found, the toolbar offers to star them all; otherwise it
     * shows the all-starred state. Does nothing while mData is null.
     */
    private void checkToolbarStatus() {
        if (mData != null) {
            final JSONArray channelIds = new JSONArray();
            for (int i = 0; i < mData.length(); i++) {
                JSONObject channel = mData.optJSONObject(i);
                if (channel != null) {
                    int isStarred = channel.optInt("isStarred");
                    if (isStarred == 0) {
                        String channelId = channel.optString("id");
                        channelIds.put(channelId);
                    }
                }
            }
            Log.e(TAG, channelIds.toString());
            // Example: three channels with isStarred 1, 0 and 0 give two ids, so star-all is
            // offered for just those two.
            if (channelIds.length() > 0) {
                // can star all
                setToolBarCanStarAll(channelIds);
            } else {
                setToolBarAllStarred();
            }
        }
    }

    /**
     * The click handler keeps the id list from the time of this call. Each later
     * checkToolbarStatus rebinds it with a fresh list. On failure mData is left as it was and a
     * toast is shown.
     */
    private void setToolBarCanStarAll(final JSONArray channelIds) {
        ImageView toolbarIv = (ImageView)toolbar.findViewById(R.id.toolbar_img);
        TextView toolbarTv = (TextView)toolbar.findViewById(R.id.toolbar_desc);
        toolbarIv.setImageResource(R.drawable.star_gray);
        toolbarTv.setText("全部关注");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The response body is not read. Any success marks every channel that is still
                // unstarred as starred locally, then switches to the all-starred toolbar.
                mResearchManager.starChannels(loginedId, channelIds,new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // set star status
                        for (int i = 0; i < mData.length(); i++) {
                            JSONObject channel = mData.optJSONObject(i);
                            if (channel != null) {
                                int isStarred = channel.optInt("isStarred");
                                if (isStarred == 0) {
                                    try {
                                        channel.put("isStarred", 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        setToolBarAllStarred();
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtils.show(FollowChannelActivity.this, "网络错误,操作失败");
                    }
                });
            }
        });
    }

    /**
     * Swaps in an empty click listener, so tapping the toolbar in this state sends no request.
     */
    private void setToolBarAllStarred() {
        ImageView toolbarIv = (ImageView)toolbar.findViewById(R.id.toolbar_img);
        TextView toolbarTv = (TextView)toolbar.findViewById(R.id.toolbar_desc);
        toolbarIv.setImageResource(R.drawable.star);
        toolbarTv.setText("已全部关注");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Binds straight from mData when it is already loaded. Otherwise it shows a progress dialog
     * and fetches the channels. The list is bound only when the response has code 200 and a
     * "content" array.
     */
    private void bindDataToView(final LayoutInflater inflater) {

        if (mData == null) {
            mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
            mResearchManager.getRecommendChannels(loginedId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("code") == 200) {
                        mData = response.optJSONArray("content");

                        if (mData != null) {
                            // The toolbar is made visible before checkToolbarStatus, so a later
                            // scroll can hide it.
                            toolbar.setVisibility(View.VISIBLE);
                            checkToolbarStatus();
                            mAdapter = new MyResearchListAdapter(inflater, mData);
                            mListView.setAdapter(mAdapter);
                        } else {
                            ToastUtils.show(FollowChannelActivity.this, "网络错误,请检查网络连接");
                        }
                    } else {
                        ToastUtils.show(FollowChannelActivity.this, "网络错误,请检查网络连接");
                    }

                    // Dismissed after both the success path and the toast paths, so the dialog
                    // never stays open after a response.
                    mProgressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastUtils.show(FollowChannelActivity.this, "网络错误,请检查网络连接");
                    mProgressDialog.dismiss();
                }
            });
        } else {
            toolbar.setVisibility(View.VISIBLE);
            checkToolbarStatus();
            mAdapter = new MyResearchListAdapter(inflater, mData);
            mListView.setAdapter(mAdapter);
        }

    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickSave(View view) {

        // Opens MyHereDetailActivity and finishes this screen, so Back does not return here.
        Intent intent = new Intent(this, MyHereDetailActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Expects the tag that getView puts on the follow button: {"channelInfo": row object,
     * "position": row index}. The server call comes first, and the local flag changes only when
     * the user presses the dialog's positive button.
     */
    private void starChannel(View v) {

        JSONObject clickChannel = (JSONObject)v.getTag();
        final JSONObject channel = clickChannel.optJSONObject("channelInfo");
        String channelId = channel.optString("id");
        // The row index is needed to write the updated object back into mData at the same place.
        final int position = clickChannel.optInt("position");

        mResearchManager.starChannel(channelId,
                new UserManager(this).getLoginedUserMod().getId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog has only a positive button. The local isStarred, the list and
                        // the toolbar update only from its click handler.
                        Dialog dialog = new AlertDialog.Builder(FollowChannelActivity.this)
                                .setMessage("关注后,你将在首页看到精选作品")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        try {
                                            channel.putOpt("isStarred", 1);
                                            mData.put(position, channel);
                                            mAdapter.notifyDataSetChanged();
                                            // Called after the row changes, so starring the last
                                            // unstarred channel moves the toolbar to the
                                            // all-starred state.
                                            checkToolbarStatus();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).create();
                        dialog.show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(FollowChannelActivity.this, "网络错误,操作失败");
            }
        });
    }

    /**
     * Keeps the child views of an inflated row, so findViewById runs once per row view and not on
     * every rebind.
     */
    static class ResearchListViewHolder {
        TextView titleTv;
        TextView titleTagTv;
        TextView followBtnTv;
        TextView followedTv;
        TextView postDescTv;
        LinearLayout itemTitleContainer;
        LinearLayout imgContainerLl;
    }

    /**
     * Serves rows from the JSONArray it was built with, and uses each row's index as its item id.
     */
    private class MyResearchListAdapter extends BaseAdapter {

        private JSONArray mData;

        private LayoutInflater mLayoutInflater;

        public MyResearchListAdapter(LayoutInflater inflater, JSONArray data) {
            mLayoutInflater = inflater;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.length();
        }

        @Override
        public Object getItem(int i) {
            return mData.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Row views are reused, so every optional view is set to GONE and the image container is
         * emptied before binding. Otherwise a recycled row would still show the previous channel's
         * title, follow state and thumbnails.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ResearchListViewHolder holder;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.fragment_research_list_post, viewGroup, false);
                holder = new ResearchListViewHolder();
                holder.titleTv = (TextView)view.findViewById(R.id.title);
                holder.titleTagTv = (TextView)view.findViewById(R.id.title_tag);
                holder.followBtnTv = (TextView)view.findViewById(R.id.follow_btn);
                holder.followedTv = (TextView)view.findViewById(R.id.followed);
                holder.postDescTv = (TextView)view.findViewById(R.id.post_desc);
                holder.itemTitleContainer = (LinearLayout)view.findViewById(R.id.item_title_container);
                holder.imgContainerLl = (LinearLayout)view.findViewById(R.id.img_container);

                view.setTag(holder);
            } else {
                holder = (ResearchListViewHolder) view.getTag();
            }

            final JSONObject itemData = (JSONObject) getItem(position);

            holder.titleTv.setVisibility(View.GONE);
            holder.followBtnTv.setVisibility(View.GONE);
            holder.followedTv.setVisibility(View.GONE);
            holder.postDescTv.setVisibility(View.GONE);
            holder.imgContainerLl.removeAllViews();

            String title = itemData.optString("title");
            if (!title.equals("")) {
                holder.titleTv.setVisibility(View.VISIBLE);
                holder.titleTv.setText(title);
            }

            String titleTag = itemData.optString("content");
            holder.titleTagTv.setText(titleTag);

            // isStarred is read once per bind and used both to pick follow or followed and as the
            // extra sent to ResearchDetailActivity.
            final int isStarred = itemData.optInt("isStarred");
            if (isStarred == 0) {
                holder.followBtnTv.setVisibility(View.VISIBLE);

                // The row index goes into the tag together with the channel, because starChannel
                // has no other way to find the row.
                JSONObject channelInfo = new JSONObject();
                try {
                    channelInfo.put("channelInfo", itemData);
                    channelInfo.put("position", position);
                    holder.followBtnTv.setTag(channelInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.followBtnTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        starChannel(view);
                    }
                });
            } else {
                holder.followedTv.setVisibility(View.VISIBLE);
            }

            // Tapping the title area opens the channel detail with its id and star state. It also
            // records the position that onEventMainThread later checks.
            final String mChannelId = itemData.optString("id");
            holder.itemTitleContainer.setTag(mChannelId);
            holder.itemTitleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String channelId = (String) view.getTag();

                    Intent mIntent = new Intent(FollowChannelActivity.this, ResearchDetailActivity.class);
                    mIntent.putExtra("channelId", channelId);
                    mIntent.putExtra("isStarred", isStarred);
                    startActivity(mIntent);
                    lastClickedChannelPosition = position;
                }
            });

            String postDesc = itemData.optString("desc");
            if (!postDesc.equals("")) {
                holder.postDescTv.setVisibility(View.VISIBLE);
                holder.postDescTv.setText(postDesc);
            }

            // Each entry holds "rowHeight" and "imgs" for one thumbnail row, with at most two
            // entries. calcData also sets picMargin before the loop reads it.
            List<HashMap<String, Object>> imgsList = calcData(itemData);
            Log.e(TAG, "imgsList = " + imgsList.size());
            LinearLayout imgContainer = holder.imgContainerLl;
            int imgPosition = 0;
            for(int pos = 0; pos < imgsList.size(); pos++) {
                int rowHeight = (int) imgsList.get(pos).get("rowHeight");
                // Each image has a bottom margin of picMargin, so the row is made that much
                // taller. Example: rowHeight 300 with picMargin 9 gives 309.
                int listItemHeight = rowHeight + (int) picMargin;
                JSONArray imgs = (JSONArray) imgsList.get(pos).get("imgs");
                Log.e(TAG, " " + pos + " " + imgs.toString());

                LinearLayout wrapper = new LinearLayout(FollowChannelActivity.this);
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listItemHeight);
                wrapper.setLayoutParams(alp);
                wrapper.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < imgs.length(); i++) {
                    try {
                        JSONObject item = imgs.getJSONObject(i);
                        int picHeight = item.getInt("h");
                        int picWidth = item.getInt("w");
                        String imageUrl = item.getString("f");

                        // 按行高和图片宽高比计算图片宽度
                        int imageViewWidth = (int) (rowHeight * ((float) picWidth / picHeight));
                        RelativeLayout container = new RelativeLayout(FollowChannelActivity.this);
                        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(imageViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Only the first image in a row has no left gap. Each later one gets
                        // picMargin, which matches the one gap per extra image that calcData takes
                        // off the row width.
                        if (i == 0) {
                            rlp.setMargins(0,0,0, (int)picMargin);
                        } else {
                            rlp.setMargins((int)picMargin,0,0, (int) picMargin);
                        }
                        container.setLayoutParams(rlp);

                        ImageView iv = new ImageView(FollowChannelActivity.this);
                        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        iv.setLayoutParams(vp);
                        // imgPosition counts across both rows of this channel. It is passed as the
                        // start position together with the whole posts array.
                        iv.setTag(imgPosition + "");
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String position = (String) view.getTag();
                                Intent intent = new Intent(FollowChannelActivity.this, MyHereFeedDetailActivity.class);
                                try {
                                    int p = Integer.valueOf(position);
                                    // If parsing the tag or reading "posts" throws, the exception
                                    // is only printed and the activity still starts, without these
                                    // extras.
                                    intent.putExtra("feedData", itemData.optJSONArray("posts").toString());
                                    intent.putExtra("position", p);
                                    intent.putExtra("type", 4);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                FollowChannelActivity.this.startActivity(intent);
                            }
                        });

                        mImageManager.displayThumbImage(imageUrl, iv, imageViewWidth);
                        Log.e(TAG, "img = " + imageUrl);
                        container.addView(iv);

                        // Only images to which calcData added a "desc" (voice posts with a
                        // non-empty description) get the overlay of text and play time.
                        if (!item.optString("desc").equals("")) {  // 有音频描述
                            String desc = item.getString("desc");
                            String playTime = item.getString("playTime");
                            TextView tvDesc = new TextView(FollowChannelActivity.this);
                            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            // Margins and text sizes scale with the image width. Example: a width
                            // of 540 gives a right margin of 540×44/1080 = 22, a bottom margin of
                            // 47, play-time text of 36px and description text of 54px.
                            rllp.rightMargin = ((imageViewWidth * 44) / 1080);
                            tvDesc.setLayoutParams(rllp);
                            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth / 10);
                            tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
                            tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                            tvDesc.setMaxLines(1);
                            tvDesc.setText(desc);

                            TextView tvPlayTime = new TextView(FollowChannelActivity.this);
                            RelativeLayout.LayoutParams rllpTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rllpTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            rllpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            rllpTime.rightMargin = ((imageViewWidth * 44) / 1080);
                            rllpTime.bottomMargin = ((imageViewWidth * 95) / 1080);
                            tvPlayTime.setLayoutParams(rllpTime);
                            tvPlayTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, (imageViewWidth * 72/ 1080));
                            tvPlayTime.setTextColor(Color.parseColor("#FFFFFF"));
                            tvPlayTime.setText(playTime);

                            container.addView(tvDesc);
                            container.addView(tvPlayTime);
                        }

                        wrapper.addView(container);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Incremented outside the try, so a failed image still uses up an index and
                    // the images after it keep their positions.
                    imgPosition ++;
                }
                imgContainer.addView(wrapper);
            }
            return view;
        }
    }

    /**
     * Works in two passes. The first gathers the first image of each post. The second packs those
     * images into rows of equal height: row height is the usable width divided by the sum of the
     * width/height ratios, and images are added until the height falls to 112dp or below. It stops
     * after two rows. A JSONException ends the work early and returns the rows built so far.
     */
    private List<HashMap<String, Object>> calcData(JSONObject data) {
        List<HashMap<String, Object>> imgsList = new ArrayList<>();
        try {
            final int screenWidth = getResources().getDisplayMetrics().widthPixels; // 屏幕宽度（像素）
            float maxRowHeight = SizeUtils.dip2px(this, 112); //112dp转为具体px
            picMargin = SizeUtils.dip2px(this, 3);//图片间隔3dp
            JSONArray posts = data.optJSONArray("posts");
            Log.e("posts", posts.toString());
            JSONArray postImgs = new JSONArray();
            for(int i=0;i<posts.length();i++){
                String desc = posts.optJSONObject(i).optString("desc");
                String playTime = "";
                // Only voice posts get a play time, formatted from the voice length by
                // calcPlayTime.
                if(posts.optJSONObject(i).optString("postType").equals("Voice")){
                    int time = posts.optJSONObject(i).optJSONObject("voice").optInt("length");
                    playTime = calcPlayTime(time);//格式化音频播放时间
                }
                JSONArray imgArray =  posts.optJSONObject(i).optJSONArray("img");
                // A post with no first image adds nothing to postImgs. Its id is logged and it is
                // skipped.
                if(imgArray != null && imgArray.optJSONObject(0) != null){  // each post uses its first img
                    JSONObject imageObject = imgArray.optJSONObject(0);
                    // desc and playTime are added only when a play time exists, which makes this
                    // the voice-overlay marker that getView checks.
                    if(!playTime.equals("")){
                        imageObject.put("desc",desc);
                        imageObject.put("playTime",playTime);
                    }
                    postImgs.put(imageObject);
                } else {
                    Log.e("posts item " + i, posts.optJSONObject(i).optString("id"));
                }
            }
            int itemNum = postImgs.length();

            int lastPosition =-1;// 上次处理到的位置
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = postImgs.getJSONObject(i);
                if(item.length() == 0){ continue; }
                // Usable width is the screen width minus 40dp for the side padding, and it is
                // recomputed at the start of each row.
                float leftWidth = screenWidth - SizeUtils.dip2px(this, 40);//减去左右各20dp
                int height =  item.getInt("h");
                int width = item.getInt("w");
                float ratio = (float) width / height;
                float rowHeight = leftWidth / ratio;
                // Each added image adds its ratio to the total and takes one gap off the width.
                // Example: width 1000, gap 9, max 336, ratios 1.0, 1.5 and 0.75 give 1000, then
                // 991/2.5 = 396.4, then 982/3.25 ≈ 302, so the row holds three images at height
                // 302.
                while (rowHeight > maxRowHeight && (++i) < itemNum) {
                    item = postImgs.getJSONObject(i);
                    if(item.length() == 0){ continue; }
                    height = item.getInt("h");
                    width = item.getInt("w");
                    ratio = ratio + (float) width / height;
                    leftWidth = leftWidth -  picMargin ;//减去各个图片之间的边距
                    rowHeight = leftWidth / ratio;
                }
                // A height still above the max here means the images ran out and ++i went past the
                // end. Stepping back one keeps the last image in this row at the taller height.
                // Example: a lone image with ratio 1 on width 1000 makes a row 1000 tall.
                if (rowHeight > maxRowHeight) {
                    i = i - 1;
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("rowHeight", (int) rowHeight);

                JSONArray imgs = new JSONArray();
                for (int j = lastPosition + 1; j <= i; j++) {
                    item = postImgs.getJSONObject(j);
                    if(item.length() == 0){ continue; }
                    imgs.put(item);
                }
                // The next row begins right after this index, because the outer loop's i++ moves
                // past it.
                lastPosition = i;
                map.put("imgs", imgs);
                imgsList.add(map);

                // 最多显示两行
                if (imgsList.size() == 2) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imgsList;
    }

    //格式化音频播放时间
    private String calcPlayTime(int time) {
        String result = "00:00";
        int minutes = time / 60;
        int seconds = time % 60;
        String minutesStr = (minutes < 10) ? ("0" + minutes) : ("" + minutes);
        String secondsStr = (seconds < 10) ? ("0" + seconds) : ("" + seconds);
        if(!minutesStr.equals("") && !secondsStr.equals("")){
            result = minutesStr+":"+secondsStr;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration delivers the latest ToggleStarChannelEvent, including one posted
        // while this activity was stopped.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so events reach this screen only while it is
        // started.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Applies a star change only when the event's channel id matches the row at
     * lastClickedChannelPosition; any other event changes nothing in the list.
     */
    public void onEventMainThread(ToggleStarChannelEvent event) {
        Log.e(TAG, "invoke onevent");
        // mData can still be null here if the first load has not finished or has failed.
        JSONObject itemData = mData == null ? null : mData.optJSONObject(lastClickedChannelPosition);
        if (itemData != null && itemData.optString("id").equals(event.channelId)) {
            if (itemData.optInt("isStarred") != event.isStarred) {
                try {
                    itemData.putOpt("isStarred", event.isStarred);
                    mData.put(lastClickedChannelPosition, itemData);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The sticky event is removed so the next onStart does not deliver it again. The toolbar
        // is then rechecked in every case.
        EventBus.getDefault().removeStickyEvent(event);
        checkToolbarStatus();
    }
}
