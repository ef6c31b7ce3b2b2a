package com.telvora.telvora.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.event.GetMoreEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Post detail pager: one FeedItemDetailFragment per post.
 * Extras: "type" (1 = the home feed itself, FeedListFragment.feedData; 3, 4 and 5 = the list in
 * the String extra "feedData", for 5 often just [{"id":pid}]), "position" (start page) and
 * "addComment" (open the comment input on the first page shown).
 * For type 1 it asks the feed for more posts near the end and, on leaving, returns RESULT_OK with
 * the current "position" (the main screen posts it as PositionEvent).
 */
public class MyHereFeedDetailActivity extends BaseActivity {
    public static final int TYPE_FEED = 1;
    private static final int LOAD_MORE_BEFORE = 3;

    /**
     * The pager adapter of the detail screen in front; FeedListFragment tells it when the feed grew.
     */
    public static PagerAdapter mPageAdapter;

    public JSONArray feedData;
    public boolean addComment;

    private int mType;
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter mAdapter;
    private FeedItemDetailFragment mCurrentFragment;
    private int mMoreRequestedAt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_here_feed_detail);

        Intent intent = getIntent();
        mType = intent.getIntExtra("type", TYPE_FEED);
        addComment = intent.getBooleanExtra("addComment", false);
        if (mType == TYPE_FEED) {
            feedData = FeedListFragment.feedData != null ? FeedListFragment.feedData : new JSONArray();
        } else {
            String data = intent.getStringExtra("feedData");
            try {
                feedData = new JSONArray(data != null ? data : "[]");
            } catch (JSONException e) {
                e.printStackTrace();
                feedData = new JSONArray();
            }
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return FeedItemDetailFragment.newInstance(feedData.optJSONObject(i).optString("id"),
                        feedData.optJSONObject(i).toString(), i);
            }

            @Override
            public int getCount() {
                return feedData.length();
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                mCurrentFragment = (FeedItemDetailFragment) object;
            }
        };
        mPageAdapter = mAdapter;
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkLoadMore(position);
            }
        });
        int position = intent.getIntExtra("position", 0);
        if (position < 0 || position >= feedData.length()) {
            position = 0;
        }
        mViewPager.setCurrentItem(position, false);
        checkLoadMore(position);
    }

    /**
     * Only the home feed pages; one request per feed length, so the same end is asked for once.
     */
    private void checkLoadMore(int position) {
        if (mType == TYPE_FEED && position >= feedData.length() - LOAD_MORE_BEFORE
                && mMoreRequestedAt != feedData.length()) {
            mMoreRequestedAt = feedData.length();
            EventBus.getDefault().post(new GetMoreEvent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPageAdapter = mAdapter;
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null && mCurrentFragment.isShowingInput) {
            mCurrentFragment.hideInput();
            return;
        }
        if (mType == TYPE_FEED) {
            int position = mViewPager.getCurrentItem();
            Intent data = new Intent();
            data.putExtra("position", position);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * 11: back from a user page opened from this screen; the page is redrawn, so a changed remark
     * or relation shows. 2: the post was removed (ConfirmRemoveActivity): the screen is left.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FeedListFragment.REMOVE_POST && resultCode == RESULT_OK) {
            finish();
        }
        if (requestCode == FeedListFragment.RULE_REQUEST && mCurrentFragment != null
                && mCurrentFragment.getView() != null) {
            RecyclerView list = (RecyclerView) mCurrentFragment.getView().findViewById(R.id.recycleview);
            if (list.getAdapter() != null) {
                list.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mPageAdapter == mAdapter) {
            mPageAdapter = null;
        }
        super.onDestroy();
    }
}
