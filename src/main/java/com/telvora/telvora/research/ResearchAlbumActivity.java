/*
 * Shows a channel's posts, fetched through getChannelHotList, as a justified photo grid in which
 * each post contributes its first image and rows are sized to fill the screen width.
 * getMoreFeedList pages after the last loaded post and appends each post to feedData and its first
 * image to netData at the same index. getData then regroups all of netData into rows in
 * mPostImgData, which the adapter renders. Scrolling asks for the next page whenever no request is
 * in flight, and tapping an image opens the detail screen with all of feedData and that post's
 * index.
 */
package com.telvora.telvora.research;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchAlbumActivity extends BaseActivity {

    public static final String TAG = ResearchAlbumActivity.class.getSimpleName();
    private MyAdapter mListAdapter;
    private ListView mListView;
    /**
     * maxRowHeight and picMargin are in pixels, as getDimension returns them, and screenWidth is
     * the full display width that every row is packed to fill.
     */
    private float maxRowHeight;
    private int screenWidth;
    private float picMargin;

    /**
     * One map per displayed row: rowHeight holds the integer pixel height and imgs the JSONArray
     * of that row's image objects. getData rebuilds it entirely.
     */
    private List<HashMap<String,Object>> mPostImgData;


    /**
     * Each image's position field is its index, shared by both arrays, and is used to open the
     * matching post.
     */
    private JSONArray feedData;
    private JSONArray netData;

    private ImageManager mImageManager;
    private ResearchManager mResearchManager;

    /**
     * isUpdating prevents overlapping page requests. isNoMore is set once a page comes back empty,
     * and isShowedNoMore limits the end-of-list toast to one showing.
     */
    private boolean isUpdating = false;
    private boolean isNoMore = false;
    private boolean isShowedNoMore = false;


    private String mChannelId;
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reasearch_album);
        mImageManager = new ImageManager(this);
        mResearchManager = new ResearchManager();
        mUserId = getIntent().getStringExtra("uid");
        mChannelId = getIntent().getStringExtra("channelId");
        // initFeedList must run first: it creates the arrays and row list that the adapter and
        // scroll listener read, and it starts the first request.
        initFeedList();
        initListAndHeaderView();
    }


    private void initListAndHeaderView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new MyAdapter();
        mListView.setAdapter(mListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int count = view.getCount();
                // Prefetches early: with 20 rows, a fetch starts once row 4 is visible. The check
                // repeats on every scroll callback, so a new request follows once the last one
                // clears isUpdating; isNoMore does not stop it.
                if (!isUpdating && view.getLastVisiblePosition() >= count / 5 && feedData != null) {
                    getMoreFeedList();
                }
                if (totalItemCount > 1) {
                    // At the bottom of the list, this shows the end-of-list toast once after an
                    // empty page; otherwise it shows a loading toast on each scroll callback
                    // there.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (!isShowedNoMore && isNoMore) {
                            ToastUtils.show(ResearchAlbumActivity.this, "没有更多内容啦...");
                            isShowedNoMore = true;
                        }
                        if (!isNoMore) {
                            ToastUtils.show(ResearchAlbumActivity.this, "正在加载更多内容...");
                        }

                    }
                }
            }
        });

    }

    private void initFeedList() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        maxRowHeight = getResources().getDimension(R.dimen.max_row_height);
        picMargin = getResources().getDimension(R.dimen.feed_pic_margin);
        feedData = new JSONArray();
        netData = new JSONArray();
        mPostImgData = new ArrayList<HashMap<String,Object>>();
        getMoreFeedList();
    }


    /**
     * The paging cursor is the last loaded post's id and createdAt. On the first call feedData is
     * empty, getJSONObject(-1) throws, and the request goes out with an empty id and 0. isUpdating
     * is set before the request so the scroll listener does not issue another.
     */
    private synchronized void getMoreFeedList() {

        String pid = "";
        int createdAt = 0;
        try {
            int feedCount = feedData.length();
            JSONObject lastPost = feedData.getJSONObject(feedCount - 1);
            pid = lastPost.getString("id");
            createdAt = lastPost.getInt("createdAt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isUpdating = true;

        mResearchManager.getChannelHotList(mChannelId, mUserId, pid, createdAt, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    JSONArray moreFeedData = jsonObject.getJSONArray("content");
                    // An empty page only sets isNoMore and leaves the rows as they are.
                    if (moreFeedData.length() == 0) {
                        isNoMore = true;
                    } else {
                        // Writing at lastSize + i appends to both arrays and keeps feedData and
                        // netData aligned by index.
                        int lastSize = feedData.length();
                        for (int i = 0; i < moreFeedData.length(); i++) {

                            String desc = moreFeedData.optJSONObject(i).optString("desc");
                            //语音播放时长
                            String playTime = "";
                            // Voice posts get their length in seconds formatted as mm:ss; for
                            // example, 125 becomes 02:05.
                            if (moreFeedData.optJSONObject(i).optString("postType").equals("Voice")) {
                                int time = moreFeedData.optJSONObject(i).optJSONObject("voice").optInt("length");
                                playTime = calcPlayTime(time);
                            }

                            JSONObject tempFeed = moreFeedData.getJSONObject(i);
                            JSONArray feedImgs = tempFeed.getJSONArray("img");
                            // A post with a missing or empty img array throws and ends the loop.
                            // Posts appended before it are kept, but getData is not called for
                            // them.
                            JSONObject feedImageObj = feedImgs.getJSONObject(0);
                            //voice 需要额外信息
                            if (!playTime.equals("")) {
                                feedImageObj.put("desc", desc);
                                feedImageObj.put("playTime", playTime);
                            }
                            feedImageObj.put("position", lastSize + i);
                            netData.put(lastSize + i, feedImageObj);
                            feedData.put(lastSize + i, tempFeed);

                        }
                        // Rows are recomputed over all of netData, not just the new page, because
                        // the previous last row may now take more images.
                        getData();
                        mListAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ResearchAlbumActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
                } finally {
                    // Cleared in finally so that a malformed page cannot block further loading.
                    isUpdating = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                isUpdating = false;
                Toast.makeText(ResearchAlbumActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Packs images into rows greedily. Each image adds its w/h ratio to scale and takes one
     * picMargin from the width, and the row height is width / scale; images are added until that
     * height is at most maxRowHeight. Example: screenWidth 1080, maxRowHeight 400, picMargin 10
     * and ratios 1.0, 1.5, 0.75 give heights 1080, then 1070 / 2.5 = 428, then 1060 / 3.25 ≈ 326,
     * so those three form a row 326 px high.
     */
    private void getData() {
        mPostImgData.clear();
        try {
        // 每条feed的首张图片
        JSONArray posts = netData;

            int itemNum = posts.length();
            int lastPosition = -1;

            for (int i = 0; i < itemNum; i++) {
                JSONObject item = posts.getJSONObject(i);
                // Empty image objects are skipped without starting a row; lastPosition stays put,
                // and the copy loop below skips them too.
                if (item.length() == 0)
                    continue;
                float leftWidth = screenWidth;
                int h = item.getInt("h");
                int w = item.getInt("w");
                float scale = (float) w / h;
                float rowHeight = leftWidth / scale;
                while (rowHeight > maxRowHeight) {
                    // 如果排列到最后已经不能和前面图片保持在一行，只能让他一个占一行
                    if (++i < itemNum) {
                        item = posts.getJSONObject(i);
                        if (item.length() == 0) {
                            continue;
                        }
                        h = item.getInt("h");
                        w = item.getInt("w");
                        scale = scale + (float) w / h;
                        leftWidth = leftWidth - picMargin;
                        rowHeight = leftWidth / scale;
                    } else {
                        break;
                    }
                }
                // After running out of images, i equals itemNum, so this steps back to the last
                // image. The final row keeps its larger height, so its images still span the full
                // width.
                if (rowHeight > maxRowHeight) {
                    i--;
                }
                // Truncating to int can leave a few pixels of the width unfilled.
                int actualRowHeight = (int) rowHeight;
                HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("rowHeight",actualRowHeight);
                JSONArray imgs = new JSONArray();
                // Copies images lastPosition+1 through i, so each non-empty image lands in exactly
                // one row.
                for(int j = lastPosition+1;j<=i;j++) {
                    item = posts.getJSONObject(j);
                    if (item.length() == 0) {
                        continue;
                    }
                    imgs.put(item);
                }
                lastPosition = i;
                map.put("imgs",imgs);
                mPostImgData.add(map);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {

        }

        @Override
        public int getCount() {
            return mPostImgData.size();
        }

        @Override
        public Object getItem(int position) {
            return mPostImgData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int rowHeight = (int) mPostImgData.get(position).get("rowHeight");
            // The extra picMargin matches the bottom margin on each image container and gives the
            // gap between rows.
            int listItemHeight = rowHeight + (int) picMargin;
            Log.v(TAG,position + " rowHeight = " + rowHeight +" listItemHeight="+listItemHeight);
            JSONArray imgs = (JSONArray) mPostImgData.get(position).get("imgs");
            // A new row view is built on every call, and convertView is not reused.
            LinearLayout wrapper = new LinearLayout(ResearchAlbumActivity.this);
            AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listItemHeight);
            wrapper.setLayoutParams(alp);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < imgs.length(); i++) {
                try {
                    JSONObject item = imgs.getJSONObject(i);
                    final int picHeight = item.getInt("h");
                    final int picWidth = item.getInt("w");
                    String imageUrl = item.getString("f");
                    // position was stored as an int; getString returns its text form, which the
                    // click handler parses back with Integer.valueOf.
                    final String detailIndex = item.getString("position");
                    // Width at the row height keeps the aspect ratio; for example, 326 × 1.5 =
                    // 489. The first image has no left margin and each later one has one
                    // picMargin, matching the width getData subtracted.
                    int imageViewWidth = (int) ((float) rowHeight * ((float) picWidth / (float) picHeight));

                    RelativeLayout container = new RelativeLayout(ResearchAlbumActivity.this);
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(imageViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (i ==0){
                        rlp.setMargins(0,0,0,(int)picMargin);
                    }else{
                        rlp.setMargins((int)picMargin,0,0,(int)picMargin);
                    }
                    container.setLayoutParams(rlp);

                    ImageView iv = new ImageView(ResearchAlbumActivity.this);
                    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(vp);
                    iv.setTag(detailIndex);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String position = (String) view.getTag();
                            Intent i=new Intent(ResearchAlbumActivity.this,MyHereFeedDetailActivity.class);
                            try {
                                i.putExtra("feedData",feedData.toString());
                                // The detail screen receives all loaded posts as a JSON string and
                                // the tapped post's index in feedData, with type 4.
                                i.putExtra("position",Integer.valueOf(position));
                                i.putExtra("type",4);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                        }
                    });
                    mImageManager.displayImageWithBg(imageUrl,iv,position,picWidth);
                    container.addView(iv);
                    // Both desc and playTime are read with getString, so an image with desc but no
                    // playTime throws and is left out of the row.
                    if (!item.optString("desc").equals("")){

                        String desc = item.getString("desc");
                        String playTime = item.getString("playTime");

                        TextView tvDesc = new TextView(ResearchAlbumActivity.this);
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rllp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
                        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
                        // Overlay margins and text sizes scale with the image width using integer
                        // division. For a 540 px wide image the right margin is 22, the bottom
                        // margin 47, the time text 36 px and the desc text 54 px.
                        rllp.rightMargin = (int)(imageViewWidth*44/1080);
                        tvDesc.setLayoutParams(rllp);
                        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth / 10);
                        tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
                        tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                        tvDesc.setMaxLines(1);
                        tvDesc.setText(desc);

                        TextView tvPlayTime = new TextView(ResearchAlbumActivity.this);
                        RelativeLayout.LayoutParams rllpTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
                        rllpTime.rightMargin = (int)(imageViewWidth*44/1080);
                        rllpTime.bottomMargin = (int)(imageViewWidth*95/1080);
                        tvPlayTime.setLayoutParams(rllpTime);
                        tvPlayTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth*72/1080);
                        tvPlayTime.setTextColor(Color.parseColor("#FFFFFF"));
                        tvPlayTime.setText(playTime);
                        container.addView(tvDesc);
                        container.addView(tvPlayTime);
                    }
                    wrapper.addView(container);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return wrapper;
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Formats seconds as mm:ss, zero-padding each part to two digits: 65 gives 01:05 and 605 gives
     * 10:05. Minutes are not capped, so 6000 seconds gives 100:00.
     */
    private String calcPlayTime(int time){
        String result = "00:00";
        int minutes = time/60;
        int seconds = time%60;

        String myMinutes = "";
        String mySeconds = "";

        if (minutes<10){
            myMinutes = "0"+minutes;
        }else{
            myMinutes = ""+minutes;
        }

        if (seconds<10){
            mySeconds = "0"+seconds;
        }else{
            mySeconds = ""+seconds;
        }


        if (myMinutes.equals("")||mySeconds.equals("")){
            result = "00:00";
        }else{
            result = myMinutes+":"+mySeconds;
        }

        return result;
    }

}
