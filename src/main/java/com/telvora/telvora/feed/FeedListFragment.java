/*
 * Shows a feed of posts in a vertical RecyclerView, loaded from the API's "Feed"/"getFeedList"
 * call into the static JSONArray feedData. Each load removes tags whose "num" is "0" and records
 * lastFollowJson as the paging cursor. It then builds one tag view per item into tagCache and
 * attaches a FeedListAdapter that reads feedData and tagCache by the same index. Scrolling near
 * the end requests the next page with that cursor; new items are appended and their tag views
 * built on a background thread, whose Handler message refreshes the adapter. EventBus events,
 * handled between onStart and onStop, trigger refresh, paging, scrolling, tag updates and play
 * status changes, while scrolling also slides the title bar out and back.
 */
package com.telvora.telvora.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.ChoosePostChannelActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.adapter.FeedListAdapter;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.event.GetMoreEvent;
import com.telvora.telvora.event.PositionEvent;
import com.telvora.telvora.event.RefreshFeedListEvent;
import com.telvora.telvora.event.UpdateCacheEvent;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeedListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedListFragment extends Fragment {

    /**
     * Paging cursor: its "id" and "createdAt" are sent as pid and timestamp to fetch the next
     * page. getLastFollowJson resets it after every load and append.
     */
    private JSONObject lastFollowJson;

    public static int currentPosition = -1;
    /**
     * Read in onResume to force a full reload; a successful getFeedList clears it.
     */
    public static boolean needRefresh = false;

    /**
     * Paging starts when the visible window reaches this many items from the end. For example,
     * with 30 items, 5 visible children and first visible position 20, 5 + 20 = 25 >= 30 - 5, so
     * the next page is requested.
     */
    private static final int LOAD_MORE_DATA_BEFORE = 5;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private String uId;
    private View mRootView;
    private RecyclerView feedRecyclerView;    //留言展示区
    private InputMethodManager manager;       //软键盘管理类


    /**
     * Static, so the data outlives this fragment instance; initViews reuses it when non-empty
     * instead of fetching again.
     */
    public static JSONArray feedData;

    /**
     * True from the start of getMoreFeedList until the new page's tag views are built or the
     * request fails. While true, paging and clickRefresh do nothing.
     */
    private boolean isLoading = false;       // 防止加载多次

    /**
     * Counts title-bar taps inside a one-second window; clickBar treats a second tap in that
     * window as a double tap.
     */
    private int barClickCount = 0;

    private View mTitleBar;
    private boolean mIsTitleHide = false;
    /**
     * True while a hide or show animation runs, so onScrolled never starts a second animation over
     * the first.
     */
    private boolean mIsAnim = false;
    /**
     * Running sum of every dy reported to the scroll listener, used as the list's vertical offset;
     * it is not reset when loadData installs a new adapter.
     */
    private int mY = 0;
    /**
     * Kept so loadData can remove the old listener before adding a new one. Without that, each
     * reload would stack listeners, and every scroll would fire paging and title animations
     * several times.
     */
    private RecyclerView.OnScrollListener mScrollListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FeedListFragment.
     */
    public static FeedListFragment newInstance(String param1, String param2) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // onCreate reads these arguments back into mParam1 and mParam2.
        fragment.setArguments(args);
        return fragment;
    }

    public FeedListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The logged-in user's id is sent as "uid" with every feed request and passed to each
        // TagCloud.
        uId = new UserManager(getActivity()).getLoginedUserMod().getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mRootView != null){
            // Returning the already inflated view keeps the list, adapter and scroll listener when
            // the view is recreated, so initViews runs once per fragment instance.
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_feed_list, container, false);
            initViews(mRootView);
            return mRootView;
        }
    }
    private void initViews(View rootView) {
        feedRecyclerView = (RecyclerView) rootView.findViewById(R.id.feed_recycle);
        LinearLayoutManager feedLayoutManager = new LinearLayoutManager(getActivity());
        feedLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        feedRecyclerView.setLayoutManager(feedLayoutManager);
        // Must be set before getFeedList below, which sends its request through apiManager.
        apiManager = APIManager.getInstance();

        // Data left by an earlier instance is shown without a network call; otherwise the first
        // page is fetched behind a progress dialog.
        if(feedData != null && feedData.length() != 0){
            getLastFollowJson(); // a new fragment has no paging cursor yet
            cacheTag(true, 0); // nor any tag views
            loadData(0);
        } else {
            getFeedList();
        }

        //下拉刷新
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the progress dialog from getFeedList shows
                // loading instead, and clickRefresh may ignore the pull if a load is already
                // running.
                refreshLayout.setRefreshing(false);
                if(mIsTitleHide){
                    mTitleBar.setVisibility(View.VISIBLE);
                    mIsTitleHide = false;
                }
                clickRefresh();
            }
        });

        mTitleBar = rootView.findViewById(R.id.title_bar);
        mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBar();
            }
        });

        // Despite the button's id, a tap opens the channel chooser for writing a new post, not a
        // refresh.
        rootView.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNewPost();
            }
        });

    }

    private void clickNewPost() {
        Intent intent = new Intent(getActivity(), ChoosePostChannelActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the first page, sending only uid with no pid or timestamp, and on success replaces
     * feedData wholesale. isSwipeRefreshing stays true while the request is in flight and is
     * cleared on every outcome, including the exceptions caught below.
     */
    private void getFeedList() {
        try {
            isSwipeRefreshing = true;

            JSONObject para = new JSONObject();
            para.put("uid", uId);
            String controller = "Feed";
            String method = "getFeedList";
            String p = para.toString();

            // Modal loading dialog; the success, non-200, JSON failure and network error branches
            // each dismiss it.
            mProgressDialog = ProgressDialog.show(getActivity(), null, "正在加载...");

            apiManager.sendRequest(controller, method, p,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only code 200 replaces the list; any other code leaves the
                                // current feed and adapter as they were.
                                if(response.getInt("code") == 200) {
                                    // Because the whole array is replaced, cacheTag below runs
                                    // with reload=true so tagCache is rebuilt from index 0 and
                                    // stays index-aligned with feedData.
                                    feedData = response.getJSONArray("content");
                                    filterZeroTag();
                                    getLastFollowJson();
                                    // Tag views are built on the main thread before the adapter
                                    // is attached, so it never reads tagCache while it changes.
                                    cacheTag(true, 0);
                                    // Builds a fresh adapter over the new data and scrolls to the
                                    // top.
                                    loadData(0);
                                    needRefresh = false;

                                    mHandler.sendEmptyMessage(0);
                                    mProgressDialog.dismiss();

                                    isSwipeRefreshing = false;
                                } else {
                                    mProgressDialog.dismiss();
                                    isSwipeRefreshing = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mProgressDialog.dismiss();
                                isSwipeRefreshing = false;
                            }
                        }
                        // 网络错误
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure, falls back to the feed stored in the "feed"
                    // preferences, if any, so the list is not left empty.
                    displayCachedFeedData(0);
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "网络错误,请检查网络连接",
                            Toast.LENGTH_SHORT).show();
                    Log.e("TAG", error.getMessage(), error);

                    isSwipeRefreshing = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            isSwipeRefreshing = false;
        }

    }

    /**
     * For each item, replaces "tag" with a new array holding only tags whose "num" string is not
     * "0". For example, nums "3","0","1" keep two tags. An item with no tag array gets an empty
     * one, so cacheTag's getJSONArray("tag") always finds an array. The pass runs over the whole
     * array, so after paging, items already filtered are filtered again with no change. A
     * JSONException ends the pass, leaving later items unfiltered.
     */
    private void filterZeroTag() {
        try {
            JSONArray tags;
            JSONObject tag;
            for (int i = 0; i < feedData.length(); i++) {
                tags =  feedData.getJSONObject(i).optJSONArray("tag");
                JSONArray newTags=new JSONArray();
                if(tags!=null){
                    for(int j=0;j<tags.length();j++){
                        tag=tags.getJSONObject(j);
                        if(!tag.getString("num").equals("0")){
                            newTags.put(tag);
                        }
                    }
                }
                feedData.getJSONObject(i).put("tag",newTags);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans from the end for the last item whose "type" is "follow". For types [follow, post,
     * follow, post] it picks index 2, and break leaves i at 2, so the fallback is skipped. If none
     * match, the loop ends with i == -1 and the last item becomes the cursor, which needs feedData
     * to be non-empty.
     */
    private void getLastFollowJson() {
        try {
            JSONObject tempObject;
            int i = 0;
            for(i = feedData.length() - 1; i >= 0; i --){
                tempObject = feedData.getJSONObject(i);
                if(!tempObject.isNull("type") && tempObject.getString("type").equals("follow")){
                    lastFollowJson = tempObject;
                    break;
                }
            }
            if(i == -1){
                lastFollowJson = feedData.getJSONObject(feedData.length() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a non-empty feed, creates a new adapter over feedData and tagCache, swaps in a new
     * scroll listener and scrolls to index clamped into [0, length-1]. For example, 40 with 30
     * items scrolls to 29. An empty feed only shows a toast and keeps any previous adapter.
     */
    private void loadData(int index) {
        if (feedData.length() > 0) {
            adapter = new FeedListAdapter(getActivity(), feedData, tagCache);
            feedRecyclerView.setAdapter(adapter);
            if (mScrollListener != null) {
                feedRecyclerView.removeOnScrollListener(mScrollListener);
            }
            mScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    mY = mY + dy;
                    Log.e("onScrolled", "dx = " + dx + ",dy = " +dy);

                    if(!mIsAnim){
                        int mDy = 20;
                        // Hides the bar when scrolling down by more than 20px in one callback
                        // after passing 200px in total. The show branch uses integer mDy / 10 = 2,
                        // so any upward scroll by more than 2px brings the bar back.
                        if (dy > mDy && mY > 200 && !mIsTitleHide) {

                            mIsAnim = true;

                            Animation anim = AnimationUtils.loadAnimation(
                                    getActivity(), R.anim.push_top_in);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mIsAnim = true;
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mIsAnim = false;
                                    // GONE is applied only at the end so the slide-out animation
                                    // is visible first.
                                    mTitleBar.setVisibility(View.GONE);
                                    mIsTitleHide = true;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            mTitleBar.startAnimation(anim);

                        } else if(dy < -mDy / 10 && mIsTitleHide){
                            mIsAnim = true;
                            Animation anim = AnimationUtils.loadAnimation(
                                    getActivity(), R.anim.push_top_out);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mIsAnim = true;
                                    // Made visible at the start so the slide-in animation has
                                    // something to show.
                                    mTitleBar.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mIsAnim = false;
                                    mIsTitleHide = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            mTitleBar.startAnimation(anim);
                        }
                    }

                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    //可见的条目数
                    int visibleItemCount = mLayoutManager.getChildCount();
                    //总共的条目数
                    int totalItemCount = mLayoutManager.getItemCount();
                    //第一个加载的条目位置
                    int lastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
                    // lastVisibleItems above is really the first visible position. At the very top
                    // (first item fully visible and offset 0), the bar is forced visible whatever
                    // the animation flags say.
                    int firstComplete = mLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if(firstComplete == 0 && mY == 0){
                        mTitleBar.setVisibility(View.VISIBLE);
                        mIsTitleHide = false;
                    }

                    // The isLoading check keeps a burst of scroll callbacks near the end from
                    // sending more than one page request.
                    if ((visibleItemCount + lastVisibleItems) >= totalItemCount - LOAD_MORE_DATA_BEFORE && !isLoading) {
                        getMoreFeedList(lastFollowJson);
                    }

                }
            };
            feedRecyclerView.addOnScrollListener(mScrollListener);

            LinearLayoutManager llm = (LinearLayoutManager) feedRecyclerView.getLayoutManager();


            if (index >= feedData.length()) {
                index = feedData.length() - 1;
            } else if (index < 0) {
                index = 0;
            }
            llm.scrollToPosition(index);



        } else {
            Toast.makeText(getActivity(), "没有数据...", Toast.LENGTH_SHORT).show();
        }
    }

    // 滚动到底部加载更多
    public void getMoreFeedList(JSONObject jsonData) {
        // Set before the request so further scroll callbacks skip paging right away.
        isLoading = true;
        try {
            JSONObject para = new JSONObject();
            // A null cursor or one without "id" or "createdAt" throws here; the outer catch then
            // clears isLoading.
            String pid = jsonData.getString("id");
            String timeStamp = jsonData.getString("createdAt");

            para.put("uid", uId);
            para.put("pid", pid);
            para.put("timestamp", timeStamp);

            String controller = "Feed";
            String method = "getFeedList";

            String p = para.toString();

            apiManager.sendRequest(controller, method, p,new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getInt("code") == 200) {
                                    // Length before appending equals the index of the first new
                                    // item. With 20 items and 10 arriving, count is 20 and
                                    // cacheTag builds views for indexes 20 to 29, appending them
                                    // to tagCache in order.
                                    final int count = feedData.length();
                                    JSONArray moreFeedData = response.getJSONArray("content");
                                    for (int i = 0; i < moreFeedData.length(); i++) {
                                        feedData.put(moreFeedData.getJSONObject(i));
                                    }
                                    filterZeroTag();
                                    getLastFollowJson();
                                    // The adapter is notified once now and again after the
                                    // background thread has built the new tag views.
                                    mHandler.sendEmptyMessage(0);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cacheTag(false, count);
                                            mHandler.sendEmptyMessage(0);
                                            // isLoading stays true until this thread finishes, so
                                            // no further page is requested before tagCache has
                                            // caught up with feedData.
                                            isLoading = false;
                                        }
                                    }).start();

                                    // Another screen's static pager adapter, if one exists, is
                                    // told that the shared data changed.
                                    if(MyHereFeedDetailActivity.mPageAdapter != null){
                                        MyHereFeedDetailActivity.mPageAdapter.notifyDataSetChanged();
                                    }


                                } else {
                                    // A non-200 response releases the paging lock without changing
                                    // the list.
                                    isLoading = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                isLoading = false;
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getActivity(), "网络错误,无法加载更多内容",
                                    Toast.LENGTH_SHORT).show();
                            Log.e("TAG", error.getMessage(), error);
                            isLoading = false;
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            isLoading = false;
        }
    }

    /**
     * One LinearLayout per feedData item, at the same index; the adapter receives this list. Full
     * reloads clear and rebuild it, and paging appends from the old length, which keeps the
     * indexes aligned.
     */
    private List<View> tagCache = new ArrayList<>();

    /**
     * reload=true clears the cache first. Views are built for items from start to the end of
     * feedData.
     */
    private void cacheTag(boolean reload, int start) {
        if(reload)
            tagCache.clear();
        for (int i = start; i < feedData.length(); i ++) {
            try {
                final JSONObject data = feedData.getJSONObject(i);
                JSONArray tagJsonArray = data.getJSONArray("tag");

                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // Each container carries a TagWraper with all-null fields as its view tag.
                linearLayout.setTag(new TagWraper(null, null, null, null, null));

                // TagCloud gets the item's tags, the user id, the whole post and the container,
                // and initView is called at once.
                TagCloud tagCloud = new TagCloud(getActivity(), tagJsonArray, uId, data, linearLayout);
                tagCloud.initView();
                tagCache.add(linearLayout);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(i % 10 == 1){
            }
        }
    }

    /**
     * An empty stored string means nothing was saved, and nothing changes. If parsing fails, the
     * exception is thrown before feedData is assigned, so the current data stays.
     */
    private void displayCachedFeedData(final int position) {
        // 从缓存中取出数据;
        SharedPreferences feedCache = getActivity().getSharedPreferences("feed", 0);
        String feedDataStr = feedCache.getString("feedData", "");
        if (!feedDataStr.equals("")) {
            try {
                feedData = new JSONArray(feedDataStr);
                // Tag views are rebuilt before loadData so the new adapter receives a tagCache
                // that matches the cached data.
                cacheTag(true, 0);
                Log.v("displayCachedFeedData", "displayCachedFeedData");
                mHandler.sendEmptyMessage(0);
                loadData(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on the main thread, so messages sent from the background tag-building thread are
     * handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // the adapter only exists once a non-empty feed was loaded
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A message also ends the refreshing state, besides notifying the adapter.
            if(isSwipeRefreshing){
                isSwipeRefreshing = false;
            }
        }
    };

    private APIManager apiManager;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog mProgressDialog;

    /**
     * True while a getFeedList request is in flight; clickRefresh ignores calls during that time.
     */
    private boolean isSwipeRefreshing = false;
    /**
     * Ignored while a page or a full load is pending. Otherwise it shows the title bar, hides the
     * keyboard if the flag is set, reloads the first page and records a "clickFeedRefresh"
     * analytics event.
     */
    public void clickRefresh(){
        if(!isLoading && !isSwipeRefreshing) {
            isSwipeRefreshing = true;

            mTitleBar.setVisibility(View.VISIBLE);
            mIsTitleHide = false;

            if (isShowingInput)
                hideInput();
            getFeedList();
            MobclickAgent.onEvent(getActivity(), "clickFeedRefresh");
        }
    }

    private FeedListAdapter adapter;

    private boolean isShowingInput = false;
    /**
     * Hides the soft keyboard 50ms later, using the window token of the currently focused view.
     */
    private void hideInput() {
        if (getActivity().getCurrentFocus().getWindowToken() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 50);
        }
    }

    /**
     * The first tap opens a one-second window. A second tap inside it scrolls to the top and
     * refreshes. The count is not reset on that second tap, so a third tap in the same window
     * refreshes again; for example, taps at 0ms and 600ms refresh, and a tap at 1200ms starts a
     * new window.
     */
    public void clickBar() {
        if (barClickCount == 0) {
            barClickCount ++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    barClickCount = 0;
                }
            }, 1000);
        } else if (barClickCount == 1){
            feedRecyclerView.scrollToPosition(0);
            clickRefresh();
        }
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread, so UI and adapter calls here
     * are allowed.
     */
    public void onEventMainThread(RefreshFeedListEvent event) {
        clickRefresh();
    }

    /**
     * Requests the next page from the current cursor unless one is already pending.
     */
    public void onEventMainThread(GetMoreEvent event) {
        if (!isLoading) {
            getMoreFeedList(lastFollowJson);
        }
    }

    /**
     * Replaces one item's tags and rebuilds only its cached view. mPosition must be a valid index
     * into both feedData and tagCache; the item there must be the same post (a detail opened from
     * another list posts its own index).
     */
    public void onEventMainThread(UpdateCacheEvent event) {
        try {
            Log.v("Tag", "position:" + event.mPosition + " Data:" + event.mPostData.toString());
            if (!feedData.getJSONObject(event.mPosition).getString("id").equals(event.mPostData.getString("id"))) {
                return;
            }
            feedData.getJSONObject(event.mPosition).put("tag", event.mPostData.getJSONArray("tag"));
            // Rebuilds only that item's view in place, then refreshes the list.
            updateCacheTag(event.mPosition);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final int REMOVE_POST = 2;
    public static final int UPDATE_ITEM = 100;
    public static final int REMOVE_COMMENT = 8;
    public static final int RULE_REQUEST = 11;




    /**
     * Scrolls one position past the index carried by the event.
     */
    public void onEventMainThread(PositionEvent event) {
        feedRecyclerView.scrollToPosition(event.position + 1);
    }

    public void onEventMainThread(AudioPlayStatusEvent event) {
        adapter.setPlayStatus(event);
    }


    /**
     * Reuses the container already at index i: its children are removed and a new TagCloud fills
     * it. The adapter's reference to that same view then shows the new tags, and tagCache keeps
     * its size and order.
     */
    private void updateCacheTag(int i) {

        try {
            final JSONObject data = feedData.getJSONObject(i);
            JSONArray tagJsonArray = data.getJSONArray("tag");

            LinearLayout linearLayout = (LinearLayout) tagCache.get(i);
            linearLayout.removeAllViews();

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TagCloud tagCloud = new TagCloud(getActivity(), tagJsonArray, uId, data, linearLayout);
            tagCloud.initView();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending refresh request is carried out each time the fragment resumes.
        if(needRefresh)
            getFeedList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration also delivers any sticky event posted before this point.
        // Unregistering in onStop means events are handled only while the fragment is started.
        EventBus.getDefault().registerSticky(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
