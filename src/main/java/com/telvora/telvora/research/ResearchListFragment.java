/*
 * Shows a research screen as a list of hot channels, each with up to two justified rows of post
 * images, followed by recommended channels that page in as the user scrolls. Loading runs as a
 * chain: the hot list request, then the first recommended page with cursor 0; later pages pass the
 * createdAt of the last item loaded. Both sections share the single netData array, and
 * lastHotIndex marks where the hot part ends so the adapter can pick a row layout. Starring a
 * channel, or a ToggleStarChannelEvent from the event bus, updates the isStarred field in netData
 * and redraws the list; a RefreshResearchListEvent or a swipe reloads everything from the start.
 */
package com.telvora.telvora.research;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.R;
import com.telvora.telvora.event.RefreshResearchListEvent;
import com.telvora.telvora.event.ToggleStarChannelEvent;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below persist while the fragment instance lives, so a recreated view can rebind
 * netData without a new request.
 */
public class ResearchListFragment extends Fragment {
    public static final String TAG = "ResearchListFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private ListView mListView;
    private View listFooter;
    private View progressBar;
    private TextView tipTv;
    /**
     * Number of hot items at the front of netData; positions below it use the hot layout and the
     * rest use the recommend layout.
     */
    private int lastHotIndex = 0;
    /**
     * Shared by both chained callbacks in bindDataToView and cleared only by refresh(), so one
     * failed response blocks the rest of the chain.
     */
    private boolean hasNetworkError = false;
    /**
     * isLoadingMore and isNoMore both gate the scroll trigger; after an empty page both stay true
     * until refresh() clears them.
     */
    private boolean isLoadingMore = false;
    private boolean isNoMore = false;
    private ResearchManager mResearchManager;
    /**
     * Hot items followed by recommended items; null means nothing has been loaded yet, which makes
     * bindDataToView start a fresh request.
     */
    private JSONArray netData;
    private LayoutInflater mInflater;
    /**
     * Paging cursor: the createdAt of the last recommended item loaded, with 0 asking for the
     * first page.
     */
    private long lastCreatedAt = 0;
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Tracks whether the footer is on the current ListView, so it is added once per view.
     */
    private boolean hasAddedFooterView = false;
    private ImageManager mImageManager;
    private MyResearchListAdapter mAdapter;
    /**
     * Gap between images in pixels; calcData sets it, so it is only valid after calcData has run
     * at least once.
     */
    private float picMargin;

    /**
     * Puts both parameters in the arguments bundle so the framework can restore them when it
     * recreates the fragment.
     */
    public static ResearchListFragment newInstance(String param1, String param2) {
        ResearchListFragment fragment = new ResearchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mResearchManager = new ResearchManager();
        mImageManager = new ImageManager(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept so refresh() can rebuild the adapter later with the same inflater.
        mInflater = inflater;
        View mRootView = inflater.inflate(R.layout.fragment_research_list, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.research_list);
        listFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_view_footer,
                mListView, false);
        progressBar = listFooter.findViewById(R.id.progress);
        tipTv = (TextView) listFooter.findViewById(R.id.tip_text);
        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // A new view means a new ListView with no footer and no pending load, so these flags start
        // over even though netData may still be cached.
        hasAddedFooterView = false;
        isLoadingMore = false;
        isNoMore = false;
        bindDataToView(inflater);
        return mRootView;
    }

    /**
     * Clearing netData and the cursor makes bindDataToView issue the full two-request load again
     * instead of rebinding cached data.
     */
    private void refresh() {
        netData = null;
        // The swipe spinner is stopped at once because the modal progress dialog from
        // bindDataToView shows progress during the reload.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        isLoadingMore = false;
        isNoMore = false;
        hasNetworkError = false;
        lastCreatedAt = 0;
        setNormal();
        bindDataToView(mInflater);
    }

    /**
     * With no data, loads the hot list, then the first recommended page, and binds only after both
     * succeed; with cached data it binds right away.
     */
    private void bindDataToView(final LayoutInflater inflater) {
        if (netData == null) {
            netData = new JSONArray();
            // The dialog stays up until the second response succeeds or an error path calls
            // showNetworkError.
            mProgressDialog = ProgressDialog.show(getActivity(), null, "加载数据中...");
            mResearchManager.getResearchList(new UserManager(getActivity()).getLoginedUserMod()
                    .getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Only code 200 with a recommend array under content counts as success;
                    // anything else sets the error flag and ends the chain.
                    if (jsonObject.optInt("code") == 200) {
                        JSONArray hotData = jsonObject.optJSONObject("content")
                                .optJSONArray("recommend");
                        if (hotData != null) {
                            for (int i=0;i<hotData.length();i++) {
                                netData.put(hotData.optJSONObject(i));
                            }
                            // Example: 4 hot items put here make lastHotIndex 4, so positions 0 to
                            // 3 are hot rows and 4 onward are recommended rows.
                            lastHotIndex = hotData.length();
                        }else {
                            hasNetworkError = true;
                        }
                    }else {
                        hasNetworkError = true;
                    }

                    if (hasNetworkError) {
                        showNetworkError();
                    }else {
                        // The second request runs only after the hot items are in netData, which
                        // keeps hot items ahead of recommended ones.
                        mResearchManager.getResearchRecommendList(new UserManager(getActivity()).getLoginedUserMod().getId(), 0, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                if (jsonObject.optInt("code") == 200 ) {
                                    JSONArray recommendData = jsonObject.optJSONArray("content");
                                    if (recommendData != null) {
                                        for (int i=0;i<recommendData.length();i++) {
                                            netData.put(recommendData.optJSONObject(i));
                                        }
                                        if (recommendData.length() > 0) {
                                            // The last item's createdAt becomes the cursor for the
                                            // next page; an empty first page leaves the cursor at
                                            // 0.
                                            lastCreatedAt = recommendData.optJSONObject(recommendData.length() - 1).optLong("createdAt");
                                        }
                                    }else {
                                        hasNetworkError = true;
                                    }

                                }else {
                                    hasNetworkError = true;
                                }
                                if (hasNetworkError) {
                                    showNetworkError();
                                }else {
                                    mProgressDialog.dismiss();
                                    // The footer is added before setAdapter, since older Android
                                    // versions reject addFooterView after an adapter is set.
                                    if (!hasAddedFooterView) {
                                        mListView.addFooterView(listFooter);
                                        hasAddedFooterView = true;
                                    }
                                    mAdapter = new MyResearchListAdapter(inflater, netData);
                                    mListView.setAdapter(mAdapter);
                                    setLoadMore();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                showNetworkError();
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showNetworkError();
                }
            });
        }else {
            // Cached path: same binding steps as a successful load, without network calls or the
            // progress dialog.
            if (!hasAddedFooterView){
                mListView.addFooterView(listFooter);
                hasAddedFooterView = true;
            }
            mAdapter = new MyResearchListAdapter(inflater, netData);
            mListView.setAdapter(mAdapter);
            setLoadMore();
        }
    }

    /**
     * Installs a scroll listener that asks for the next page when scrolling stops with the footer
     * in view.
     */
    private void setLoadMore() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when idle, when the footer is reached, and when no load is running
                // and more pages may exist, so one stop triggers one request.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == mAdapter.getCount() - 1 && !isLoadingMore && !isNoMore) {
                    ///下拉到空闲是，且最后一个item的数等于数据的总数时，进行更新
                    getMoreFeedData();

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // One is subtracted for the last visible position and one more for the footer.
                // Example: 10 items plus footer, first visible 6, 5 visible gives 6+5-1-1 = 9,
                // which equals getCount()-1 when the footer (position 10) is showing.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });
    }

    private void setLoading() {
        progressBar.setVisibility(View.VISIBLE);
        tipTv.setText("正在加载更多...");
    }

    private void setNoMore() {
        progressBar.setVisibility(View.GONE);
        tipTv.setText("已经全部加载完毕");
    }

    private void setNormal() {
        progressBar.setVisibility(View.GONE);
        tipTv.setText("已经滑动到底了");
    }

    /**
     * Holds the views of a hot row, inflated once and reused through the view's tag.
     */
    static class ResearchHotViewHolder {
        TextView titleTv;
        TextView titleTagTv;
        TextView followBtnTv;
        TextView followedTv;
        TextView postDescTv;
        LinearLayout itemTitleContainer;
        LinearLayout imgContainerLl;
    }

    /**
     * Holds the views of a recommended row; container is the clickable area that opens the channel
     * detail.
     */
    static class ResearchRecommendViewHolder {
        View container;
        TextView titleTv;
        ImageView channelImgIv;
        TextView channelNameTv;
        TextView channelDescTv;
        ImageView channelIcon;
    }

    /**
     * Dismisses the dialog only when it is showing, so repeated error calls are harmless.
     */
    private void showNetworkError() {
        ToastUtils.show(getActivity(), "网络错误,请检查网络连接");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 下拉到最后一个item时 加载更多数据
     */
    private void getMoreFeedData() {
        // Set before the request so scroll events during the load do not start a second one.
        isLoadingMore = true;
        setLoading();
        mResearchManager.getResearchRecommendList(new UserManager(getActivity()).getLoginedUserMod().getId(), lastCreatedAt, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.optInt("code") == 200 ) {
                    JSONArray moreDataArray = jsonObject.optJSONArray("content");
                    // An empty page marks the end of the list, and isLoadingMore stays true along
                    // with isNoMore.
                    if (moreDataArray.length() == 0) {
                        isNoMore = true;
                        setNoMore();
                    } else {
                        // addMoreData also moves lastCreatedAt forward, so the next scroll asks
                        // for the page after these items.
                        mAdapter.addMoreData(moreDataArray);
                        isLoadingMore = false;
                        setNormal();
                    }
                }else {
                    // On failure the flag is cleared so a later scroll can retry with the same
                    // cursor.
                    ToastUtils.show(getActivity(), "网络错误,加载失败");
                    isLoadingMore = false;
                    setNormal();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(getActivity(), "网络错误,加载失败");
                isLoadingMore = false;
                setNormal();
            }
        });
    }

    /**
     * The view's tag, set in getView, carries the channel JSON and its list position; the local
     * data changes only after the user confirms the dialog.
     */
    private void starChannel(View v) {
        JSONObject clickChannel = (JSONObject) v.getTag();
        final JSONObject channel = clickChannel.optJSONObject("channelInfo");
        String channelId = channel.optString("id");
        final int position = clickChannel.optInt("position");
        mResearchManager.starChannel(channelId, new UserManager(getActivity()).getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject.optInt("code") != 200) {
                    ToastUtils.show(getActivity(), "网络错误,操作失败");
                    return;
                }
                // The dialog appears only after the server returns code 200; a failed call shows a
                // message and changes nothing locally.
                final Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("关注后,你将在首页看到精选作品")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    channel.putOpt("isStarred", 1);
                                    // Writes the same channel object back at its position, which
                                    // now has isStarred 1, so the row redraws with the followed
                                    // label.
                                    netData.put(position, channel);
                                    mAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .create();
                dialog.show();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.show(getActivity(), "网络错误,操作失败");
            }
        });
    }

    /**
     * Formats seconds as zero-padded minutes and seconds; for example 125 gives 2 minutes and 5
     * seconds, shown as 02:05, and 600 gives 10:00.
     */
    private String calcPlayTime(int time) {
        String result = "00:00";
        int minutes = time / 60;
        int seconds = time % 60;
        String minutesStr = "";
        String secondsStr = "";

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
     * Builds up to two justified rows from the first image of each post. Each row takes images
     * until the row height that fills the available width drops to 112dp or less; the result lists
     * rowHeight and imgs for each row.
     */
    private List<HashMap<String, Object>> calcData(JSONObject data) {
        List<HashMap<String, Object>> imgsList = new ArrayList<>();
        try {
            // Also sets picMargin, which getView reads after this call to size the row wrappers
            // and gaps.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float maxRowHeight = SizeUtils.dip2px(getActivity(), 112);
            picMargin = SizeUtils.dip2px(getActivity(), 3);
            JSONArray posts = data.optJSONArray("posts");
            JSONArray postImgs = new JSONArray();

            // First pass: one entry per post, keeping indexes aligned with posts; posts without
            // images get an empty object that the row pass skips.
            for (int i = 0;i<posts.length();i++) {
                String desc = posts.optJSONObject(i).optString("desc");
                String playTime = "";
                // For voice posts the length in seconds is formatted and, together with the post
                // text, stored on the image object so getView can overlay them.
                if (posts.optJSONObject(i).optString("postType").equals("Voice")) {
                    int time = posts.optJSONObject(i).optJSONObject("voice").optInt("length");
                    playTime = calcPlayTime(time);
                }
                JSONArray imgArray = posts.optJSONObject(i).optJSONArray("img");
                if (imgArray != null) {
                    JSONObject imageObject = imgArray.optJSONObject(0);
                    if (!playTime.equals("")) {
                        imageObject.put("desc", desc);
                        imageObject.put("playTime", playTime);
                    }
                    // Index i is set directly so entry i always belongs to post i.
                    postImgs.put(i, imageObject);
                } else {
                    postImgs.put(i, new JSONObject());
                    Log.e("posts item "+ i, posts.optJSONObject(i).optString("id"));
                }
            }
            int itemNum = postImgs.length();
            int lastPosition = -1;
            for (int i = 0;i<itemNum;i++) {
                JSONObject item = postImgs.getJSONObject(i);
                if (item.length() != 0) {
                    // Width left for images after 40dp of side space; each extra image in the row
                    // takes picMargin more.
                    float leftWidth = screenWidth - SizeUtils.dip2px(getActivity(), 40);
                    int height = item.getInt("h");
                    int width = item.getInt("w");
                    float ratio = (float)width / height;
                    float rowHeight = leftWidth / ratio;
                    // Images are added while the row is too tall. Example with leftWidth 960, max
                    // 336, picMargin 9: one 4:3 image gives ratio 1.333 and height 720; a 1:1
                    // image gives 2.333 and 951/2.333 = 407; another 4:3 gives 3.667 and 942/3.667
                    // = 257, which ends the row.
                    while (rowHeight > maxRowHeight) {
                        if (++i < itemNum){
                            item = postImgs.getJSONObject(i);
                            // An empty placeholder leaves the ratio unchanged, and the next loop
                            // pass moves i on to the following entry.
                            if (item.length() == 0) {
                                continue;
                            }
                        }else {
                            break;
                        }
                        height = item.getInt("h");
                        width = item.getInt("w");
                        ratio += (float)width / height;
                        leftWidth -= picMargin;
                        rowHeight = leftWidth / ratio;
                    }
                    // If the posts ran out while the row was still too tall, i has passed the end,
                    // so it is moved back to the last real index.
                    if (rowHeight > maxRowHeight) {
                        i--;
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("rowHeight", (int)rowHeight);
                    JSONArray imgs = new JSONArray();
                    // Copies the non-empty entries after the previous row's end up to i;
                    // lastPosition then marks where the next row begins.
                    for (int j=lastPosition + 1;j<=i;j++) {
                        item = postImgs.getJSONObject(j);
                        if (item.length() != 0) {
                            imgs.put(item);
                        }
                    }
                    lastPosition = i;
                    map.put("imgs", imgs);
                    imgsList.add(map);
                    // Stops after two rows, so at most two rows of images appear per hot item.
                    if (imgsList.size() == 2) {
                        return imgsList;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imgsList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers a star event posted while the fragment was stopped as soon
        // as it starts again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Matches the channel by id and changes only items whose isStarred differs from the event,
     * then redraws the list.
     */
    public void onEventMainThread(ToggleStarChannelEvent event) {
        for (int i = 0; i < netData.length(); i++) {
            JSONObject itemData = netData.optJSONObject(i);
            if (itemData.optString("id").equals(event.channelId) && itemData.optInt("isStarred") != event.isStarred) {
                try {
                    itemData.putOpt("isStarred", event.isStarred);
                    netData.put(i ,itemData);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The sticky event is removed so the next onStart does not apply it again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(RefreshResearchListEvent event) {
        // A refresh or load already running, shown by the swipe gesture or the progress dialog,
        // is not started again.
        if (!swipeRefreshLayout.isRefreshing()
                && (mProgressDialog == null || !mProgressDialog.isShowing())){
            refresh();
        }
    }

    /**
     * Uses the same JSONArray as netData, so edits made through netData and appends made by
     * addMoreData show up without building a new adapter.
     */
    private class MyResearchListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private JSONArray mData;

        public MyResearchListAdapter(LayoutInflater LayoutInflater, JSONArray data) {
            mLayoutInflater = LayoutInflater;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.length();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Layout 0 is the hot row for positions before lastHotIndex, layout 1 the recommended
            // row; these match the two cases in getView.
            return position < lastHotIndex ? 0 : 1;
        }

        @Override
        public Object getItem(int position) {
            return mData.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResearchHotViewHolder hotHolder;
            ResearchRecommendViewHolder recommendHolder;
            final JSONObject itemData = (JSONObject) getItem(position);
            // Read once at bind time; click handlers use this value, which is current because star
            // changes call notifyDataSetChanged.
            final int isStarred = itemData.optInt("isStarred");
            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.fragment_research_list_post, parent, false);
                        hotHolder = new ResearchHotViewHolder();
                        hotHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
                        hotHolder.titleTagTv = (TextView) convertView.findViewById(R.id.title_tag);
                        hotHolder.followBtnTv = (TextView) convertView.findViewById(R.id.follow_btn);
                        hotHolder.followedTv = (TextView) convertView.findViewById(R.id.followed);
                        hotHolder.postDescTv = (TextView) convertView.findViewById(R.id.post_desc);
                        hotHolder.itemTitleContainer = (LinearLayout) convertView.findViewById(R.id.item_title_container);
                        hotHolder.imgContainerLl = (LinearLayout) convertView.findViewById(R.id.img_container);
                        convertView.setTag(hotHolder);
                    }else {
                        hotHolder = (ResearchHotViewHolder) convertView.getTag();
                    }

                    // Views that may be hidden are reset and the image container emptied first,
                    // since a recycled view still holds the previous item's state.
                    hotHolder.titleTv.setVisibility(View.GONE);
                    hotHolder.followBtnTv.setVisibility(View.GONE);
                    hotHolder.followedTv.setVisibility(View.GONE);
                    hotHolder.postDescTv.setVisibility(View.GONE);
                    hotHolder.imgContainerLl.removeAllViews();
                    String title = itemData.optString("title");
                    if (!title.equals("")) {
                        hotHolder.titleTv.setVisibility(View.VISIBLE);
                        hotHolder.titleTv.setText(title);
                    }
                    String titleTag = itemData.optString("content");
                    hotHolder.titleTagTv.setText(titleTag);
                    // Unstarred channels get a follow button whose tag carries the channel and its
                    // position for starChannel.
                    if (isStarred == 0) {
                        hotHolder.followBtnTv.setVisibility(View.VISIBLE);
                        JSONObject channelInfo = new JSONObject();
                        try {
                            channelInfo.put("channelInfo", itemData);
                            channelInfo.put("position", position);
                            hotHolder.followBtnTv.setTag(channelInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        hotHolder.followBtnTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                starChannel(v);
                            }
                        });
                    }else {
                        hotHolder.followedTv.setVisibility(View.VISIBLE);
                    }
                    String mChannelId = itemData.optString("id");
                    // The channel id goes in the tag so the shared listener reads it from the
                    // clicked view.
                    hotHolder.itemTitleContainer.setTag(mChannelId);
                    hotHolder.itemTitleContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String channelId = (String) v.getTag();
                            Intent mIntent = new Intent(getActivity(), ResearchDetailActivity.class);
                            mIntent.putExtra("channelId", channelId);
                            mIntent.putExtra("isStarred", isStarred);
                            getActivity().startActivity(mIntent);
                        }
                    });

                    String postDesc = itemData.optString("desc");
                    if (!postDesc.equals("")) {
                        hotHolder.postDescTv.setVisibility(View.VISIBLE);
                        hotHolder.postDescTv.setText(postDesc);
                    }
                    // Called before picMargin is read below, because calcData sets it.
                    List<HashMap<String, Object>> imgsList = calcData(itemData);
                    Log.e(TAG, "imgsList = "+ imgsList.size());
                    LinearLayout imgContainer = hotHolder.imgContainerLl;
                    // Counts images across every row of this item and is passed with the whole
                    // posts array to the detail screen as the start position.
                    int imgPosition = 0;
                    for (int pos = 0;pos < imgsList.size();pos++) {
                        final int rowHeight = (int) imgsList.get(pos).get("rowHeight");
                        // Each row wrapper is rowHeight plus picMargin tall; the extra space holds
                        // the bottom margin under every image.
                        int listItemHeight = rowHeight + (int)picMargin;
                        final JSONArray imgs = (JSONArray) imgsList.get(pos).get("imgs");

                        Log.e(TAG, " " + pos +" "+ imgs.toString());
                        LinearLayout wrapper = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                listItemHeight);
                        wrapper.setLayoutParams(alp);
                        wrapper.setOrientation(LinearLayout.HORIZONTAL);
                        int i = 0;
                        while (i < imgs.length()){
                            try {
                                JSONObject item = imgs.getJSONObject(i);
                                int picHeight = item.getInt("h");
                                int picWidth = item.getInt("w");

                                String imageUrl = item.getString("f");
                                // Width keeps the image's aspect ratio at the row height; for
                                // example a 4:3 image in a 257px row is 342px wide.
                                final int imageViewWidth = (int) (rowHeight * ((float)picWidth / picHeight));
                                RelativeLayout container = new RelativeLayout(getActivity());
                                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                                        imageViewWidth,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                // The first image has no left margin, so gaps appear only between
                                // images.
                                if (i == 0) {
                                    rlp.setMargins(0,0,0,(int)picMargin);
                                } else {
                                    rlp.setMargins((int)picMargin, 0, 0, (int)picMargin);
                                }
                                container.setLayoutParams(rlp);
                                ImageView iv = new ImageView(getActivity());
                                LinearLayout.LayoutParams vp =
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                iv.setLayoutParams(vp);
                                iv.setTag(imgPosition + "");
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String position = (String) v.getTag();
                                        Intent intent = new Intent(getActivity(), MyHereFeedDetailActivity.class);
                                        try {
                                            int p = Integer.valueOf(position);
                                            intent.putExtra("feedData", itemData.optJSONArray("posts").toString());
                                            intent.putExtra("position", p);
                                            intent.putExtra("type", 4);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        startActivity(intent);
                                    }
                                });
                                mImageManager.displayThumbImage(imageUrl, iv, imageViewWidth);
                                Log.e(TAG, "img = " + imageUrl);
                                container.addView(iv);
                                if (!item.optString("desc").equals("")) {
                                    String desc = item.getString("desc");
                                    String playTime = item.getString("playTime");
                                    TextView tvDesc = new TextView(getActivity());
                                    RelativeLayout.LayoutParams rllp =
                                            new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rllp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                    rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                    // Overlay sizes scale with the image width; for a 540px image
                                    // the right margin is 22px and the description text is 54px.
                                    rllp.rightMargin = imageViewWidth * 44 / 1080;
                                    tvDesc.setLayoutParams(rllp);
                                    tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth / 10);
                                    tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
                                    tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                                    tvDesc.setMaxLines(1);
                                    tvDesc.setText(desc);

                                    TextView tvPlayTime = new TextView(getActivity());
                                    RelativeLayout.LayoutParams rllpTime =
                                            new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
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
                            i++;
                            imgPosition ++;
                        }
                        imgContainer.addView(wrapper);
                    }

                    break;
                case 1:
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.channel_list_item, parent, false);
                        recommendHolder = new ResearchRecommendViewHolder();
                        recommendHolder.container = convertView.findViewById(R.id.container);
                        recommendHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
                        recommendHolder.channelImgIv = (ImageView) convertView.findViewById(R.id.channel_img);
                        recommendHolder.channelNameTv = (TextView) convertView.findViewById(R.id.channel_name);
                        recommendHolder.channelDescTv = (TextView) convertView.findViewById(R.id.channel_desc);
                        recommendHolder.channelIcon = (ImageView) convertView.findViewById(R.id.channel_icon);
                        convertView.setTag(recommendHolder);
                    }else {
                        recommendHolder = (ResearchRecommendViewHolder) convertView.getTag();
                    }

                    recommendHolder.titleTv.setVisibility(View.GONE);
                    String recommendTitle = itemData.optString("title");
                    if (!recommendTitle.equals("")) {
                        recommendHolder.titleTv.setText(recommendTitle);
                        recommendHolder.titleTv.setVisibility(View.VISIBLE);
                    }
                    String url = itemData.optString("img");
                    // The image view's current width is passed, which may be 0 before the first
                    // layout pass.
                    mImageManager.displayThumbImage(url, recommendHolder.channelImgIv, recommendHolder.channelImgIv.getWidth());
                    String channelName = itemData.optString("content");
                    recommendHolder.channelNameTv.setText(channelName);
                    String channelDesc = itemData.optString("desc");
                    recommendHolder.channelDescTv.setText(channelDesc);
                    // A join status of 3 shows the camera icon; any other value shows the audio
                    // icon.
                    int postStatus = itemData.optJSONObject("join").optInt("status");
                    if (postStatus != 3) {
                        recommendHolder.channelIcon.setImageResource(R.drawable.audio_icon);
                    } else {
                        recommendHolder.channelIcon.setImageResource(R.drawable.camera_icon);
                    }

                    final String channelId = itemData.optString("id");
                    // The tag stores the id and star state so the click handler needs nothing from
                    // the adapter position.
                    JSONObject viewTag = new JSONObject();
                    try {
                        viewTag.put("channelId", channelId);
                        viewTag.put("isStarred", isStarred);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recommendHolder.container.setTag(viewTag);
                    recommendHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject viewTag = (JSONObject) v.getTag();
                            String CID = viewTag.optString("channelId");
                            int starred = viewTag.optInt("isStarred");
                            Intent mIntent = new Intent(getActivity(), ResearchDetailActivity.class);
                            mIntent.putExtra("channelId", CID);
                            mIntent.putExtra("isStarred", starred);
                            getActivity().startActivity(mIntent);
                        }
                    });
                    break;
            }
            return convertView;
        }

        /**
         * Appends a page and moves lastCreatedAt to its last item; getMoreFeedData calls it only
         * with a non-empty page, so the last index is valid.
         */
        public void addMoreData(JSONArray moreData) {
            for (int i=0;i<moreData.length();i++) {
                JSONObject channelInfo = moreData.optJSONObject(i);
                mData.put(channelInfo);
            }
            lastCreatedAt = moreData.optJSONObject(moreData.length() - 1).optLong("createdAt");
            notifyDataSetChanged();
        }
    }

}
