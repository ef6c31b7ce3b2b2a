/*
 * Shows one user's posts as a photo album: pages of posts are fetched through UserManager, the
 * first image of each post is packed into justified rows, and each row is drawn as a horizontal
 * strip of images. getMoreFeedList appends each page to feedData and netData at the same indexes.
 * getData then rebuilds mPostImgData from all of netData, and the adapter renders that list. The
 * scroll listener asks for the next page while isUpdating is false, and the last post in feedData
 * supplies the paging cursor. Tapping an image opens the detail activity with the whole feedData
 * and that image's post index.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人相册
 */
public class UserAlbumActivity extends BaseActivity {
    private UserManager mUserManager;
    private ImageManager mImageManager;
    private ListView mListView;
    private MyAdapter mListAdapter;


    /**
     * Gap in pixels between images in a row and below each row; getData subtracts one per extra
     * image in a row, and getView puts it back as margins.
     */
    private float picMargin;
    /**
     * Upper bound for a row's height in pixels; getData keeps adding images to a row until its
     * height drops to this or below.
     */
    private float maxRowHeight;
    private int screenWidth;

    /**
     * Raw posts in the order received; index i here matches index i of netData and is the position
     * sent to the detail page.
     */
    private JSONArray feedData;
    /**
     * First image of each post, or an empty object for a post without images, kept aligned with
     * feedData; this is what getData lays out.
     */
    private JSONArray netData;
    /**
     * Rows built by getData, each a map with an int rowHeight and a JSONArray imgs; the adapter
     * reads only this list.
     */
    private List<HashMap<String, Object>> mPostImgData;
    private String imgUrlPre = APIManager.IMG_DOMAIN;
    private String imgUrlSuf = APIManager.IMAGE_SUF;
    private ProgressDialog mProgressDialog;

    private String mUserId;
    /**
     * True from the start of a request until its success or error handler runs, so scrolling
     * cannot start a second request meanwhile.
     */
    private boolean isUpdating = false;
    /**
     * Set when a page comes back empty; isShowedNoMore below limits the end-of-list toast to one
     * showing.
     */
    private boolean isNoMore = false;
    private boolean isShowedNoMore = false;
    public final static String TAG = UserAlbumActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_album);
        mImageManager = new ImageManager(this, true);
        mUserManager = new UserManager(this);
        // The user whose posts are listed; passed unchanged to getPostList on every page request.
        mUserId = getIntent().getStringExtra("uid");
        // Sets up sizes and empty data and fires the first page request; the list and its adapter
        // are created right after.
        initFeedList();
        initListAndHeaderView();
    }


    private void initListAndHeaderView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new MyAdapter();
        mListView.setAdapter(mListAdapter);
        // 列表滚动监听事件.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {
                // Requests the next page once the last visible row reaches a fifth of the row
                // count (with 20 rows, position 4 or later), provided no request is in flight.
                int lastPosition = view.getCount();
                int onePageNum = 5;
                if (!isUpdating && view.getLastVisiblePosition() >= lastPosition / onePageNum && feedData != null) {
                    getMoreFeedList();
                }

                // True when the list is scrolled to its last row; a list with a single row does
                // not count.
                if (totalItemCount > 1 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (!isShowedNoMore && isNoMore) {
                        ToastUtils.show(UserAlbumActivity.this, "没有更多内容啦...");
                        isShowedNoMore = true;
                    }

                    // Shown on every scroll callback at the bottom while more pages may exist, not
                    // just once.
                    if (!isNoMore) {
                        ToastUtils.show(UserAlbumActivity.this, "正在加载更多内容...");
                    }
                }
            }
        });
    }

    /**
     * 初始化参数.
     */

    private void initFeedList() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        maxRowHeight = this.getResources().getDimension(R.dimen.max_row_height);
        picMargin = this.getResources().getDimension(R.dimen.feed_pic_margin);
        feedData = new JSONArray();
        netData = new JSONArray();
        mPostImgData = new ArrayList<>();
        getMoreFeedList();
    }

    private synchronized void getMoreFeedList() {
        String pid = "";
        String createdAt = "";
        // On the first call feedData is empty, getJSONObject(-1) throws, and the empty pid and
        // createdAt ask for the first page; later calls page after the last post held.
        try {
            JSONObject lastPost = feedData.getJSONObject(feedData.length() - 1);
            pid = lastPost.getString("id");
            createdAt = lastPost.getString("createdAt");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isUpdating = true;
        mUserManager.getPostList(mUserId, createdAt, pid, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int code, JSONArray moreFeedData) {

                try {
                    // 没有更多数据
                    if (moreFeedData.length() == 0) {
                        // An empty page only marks the end; no data changes and the list is not
                        // redrawn.
                        isNoMore = true;
                    } else {
                        // New posts go at lastSize + i, so feedData and netData stay
                        // index-aligned.
                        int lastSize = feedData.length();
                        for (int i = 0; i < moreFeedData.length(); i++) {
                            String desc = "";
                            String playTime = "";
                            desc = moreFeedData.optJSONObject(i).optString("desc");
                            if (moreFeedData.optJSONObject(i).optString("postType").equals("Voice")) {
                                // Voice length in seconds, turned into mm:ss by calcPlayTime.
                                int time = moreFeedData.optJSONObject(i).optJSONObject("voice").optInt("length");
                                playTime = calcPlayTime(time);
                            }
                            JSONObject tempFeed = moreFeedData.getJSONObject(i);
                            // Only the first image of each post is shown; a post without images
                            // gets an empty entry, which getData skips.
                            JSONArray imgArray = tempFeed.optJSONArray("img");
                            if (imgArray == null || imgArray.length() == 0) {
                                netData.put(lastSize + i, new JSONObject());
                                feedData.put(lastSize + i, tempFeed);
                                continue;
                            }
                            JSONObject imageObject = imgArray.getJSONObject(0);
                            // 语音帖子附加文字和播放时长
                            if (!playTime.equals("")) {
                                // Only voice posts reach here, since playTime is set for them
                                // alone; getView draws these two values over the image.
                                imageObject.put("desc", desc);
                                imageObject.put("playTime", playTime);
                            }
                            // 记录在详情页中的位置
                            imageObject.put("position", lastSize + i);
                            netData.put(lastSize + i, imageObject);
                            feedData.put(lastSize + i, tempFeed);
                        }
                        // getData rebuilds every row from the whole of netData, so earlier rows
                        // can regroup as images arrive; then the list redraws.
                        getData();
                        mListAdapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    // A malformed post stops the loop; posts already stored in this pass stay, but
                    // rows are not rebuilt.
                    e.printStackTrace();
                    Toast.makeText(UserAlbumActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs on both outcomes so paging can resume.
                    isUpdating = false;
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(UserAlbumActivity.this, "网络错误,无法加载更多内容", Toast.LENGTH_SHORT).show();
                isUpdating = false;
            }
        });
    }


    /**
     * 依次读取图片的数据.
     */
    private void getData() {
        // Packs images greedily into rows that fill screenWidth: a row's height is the width left
        // after margins divided by the sum of its images' aspect ratios, and images are added
        // until that height is at most maxRowHeight.
        mPostImgData.clear();
        try {
            JSONArray posts = netData;
            int itemNum = posts.length();
            int lastPosition = -1;
            for (int i = 0; i < itemNum; ++i) {
                JSONObject item = posts.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }
                float leftWidth = (float) screenWidth;
                int height = item.getInt("h");
                float ratio = (float) item.getInt("w")
                        / height;

                // E.g. screenWidth 1080, maxRowHeight 400, picMargin 10: an 800x600 image gives
                // 1080/1.333 = 810; adding a 600x600 gives 1070/2.333 = 459; adding a 400x600
                // gives 1060/3 = 353, so those three form one row 353 pixels high.
                float rowHeight = leftWidth / ratio;
                // 单行的图片的高度必须小于最大高度。
                while (rowHeight > maxRowHeight && ++i < itemNum) {
                    item = posts.getJSONObject(i);
                    // Empty entries are skipped without adding a ratio or a margin.
                    if (item.length() == 0) {
                        continue;
                    }
                    height = item.getInt("h");
                    ratio += (float) item.getInt("w")
                            / height;
                    leftWidth -= this.picMargin;
                    rowHeight = leftWidth / ratio;
                }
                // 已越过末尾时退回到最后一个位置
                if (rowHeight > maxRowHeight) {
                    i--;
                }
                // Only the final row can keep a height above maxRowHeight, when the images run out
                // before the height drops.
                HashMap<String, Object> map = new HashMap<>();
                map.put("rowHeight", (int) rowHeight);
                // 添加图片组
                JSONArray imgs = new JSONArray();
                // The row spans every non-empty entry after the previous row's end, up to and
                // including i.
                for (int j = lastPosition + 1; j <= i; ++j) {
                    item = posts.getJSONObject(j);
                    if (item.length() == 0) {
                        continue;
                    }
                    imgs.put(item);
                }
                // 上一次的最后一个位置.
                lastPosition = i;
                map.put("imgs", imgs);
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
            int rowHeight = (int) (mPostImgData.get(position).get("rowHeight"));
            // The extra picMargin leaves room for the bottom margin that each image container
            // sets.
            int listItemHeight = (rowHeight + (int) UserAlbumActivity.this.picMargin);
            Log.v(TAG, position + " rowHeight = " + rowHeight + " listItemHeight=" + listItemHeight);
            JSONArray imgs = (JSONArray) mPostImgData.get(position).get("imgs");
            // Each row is built anew on every call; convertView is not reused.
            LinearLayout wrapper = new LinearLayout(UserAlbumActivity.this);

            AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listItemHeight);
            wrapper.setLayoutParams(alp);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < imgs.length(); ++i) {
                try {
                    JSONObject item = imgs.getJSONObject(i);
                    int picHeight = item.getInt("h");
                    int picWidth = item.getInt("w");
                    String imageUrl = item.getString("f");
                    String detailIndex = item.getString("position");
                    // Width keeps the image's aspect ratio at the row height; in the example row
                    // that is 470, 353 and 235 pixels, which with two margins comes to 1078 of
                    // 1080.
                    int imageViewWidth = (int) (rowHeight * ((float) picWidth / picHeight));

                    RelativeLayout container = new RelativeLayout(UserAlbumActivity.this);
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(imageViewWidth, AbsListView.LayoutParams.MATCH_PARENT);

                    // Only later images get a left margin, giving one picMargin gap between
                    // neighbours to match the one margin getData subtracts per extra image.
                    if (i == 0) {
                        rlp.setMargins(0, 0, 0, (int) UserAlbumActivity.this.picMargin);
                    } else {
                        rlp.setMargins((int) UserAlbumActivity.this.picMargin, 0, 0,
                                (int) UserAlbumActivity.this.picMargin);
                    }
                    container.setLayoutParams(rlp);

                    final ImageView iv = new ImageView(UserAlbumActivity.this);
                    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(vp);
                    // The tag carries the post index set in getMoreFeedList, read back as a string
                    // by the click handler.
                    iv.setTag(detailIndex);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String position = (String) v.getTag();
                            Intent i = new Intent(UserAlbumActivity.this, MyHereFeedDetailActivity.class);
                            try {
                                // The detail page receives every loaded post as one JSON string
                                // plus the tapped post's index.
                                i.putExtra("feedData", feedData.toString());
                                i.putExtra("position", Integer.valueOf(position));
                                i.putExtra("type", 4);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                        }
                    });
                    // Passes the adapter row position and the image's pixel width along with the
                    // URL.
                    mImageManager.displayImageWithBg(imageUrl, iv, position, picWidth);
                    container.addView(iv);

                    // A non-empty desc on the image object is the one getMoreFeedList adds for
                    // voice posts, and playTime is read alongside it.
                    if (!(item.optString("desc").equals(""))) {
                        String desc = item.getString("desc");
                        String playTime = item.getString("playTime");
                        // 添加文字介绍
                        TextView tvDesc = new TextView(UserAlbumActivity.this);
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        // Margins and text sizes scale with the image width against a 1080-pixel
                        // reference; a 540-pixel image gets a 22-pixel right margin and 54-pixel
                        // text.
                        rllp.rightMargin = imageViewWidth * 44 / 1080;
                        tvDesc.setLayoutParams(rllp);
                        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth / 10);
                        tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
                        tvDesc.setEllipsize(TextUtils.TruncateAt.END);
                        tvDesc.setMaxLines(1);
                        tvDesc.setText(desc);

                        // 添加播放时间
                        TextView tvPlayTime = new TextView(UserAlbumActivity.this);
                        RelativeLayout.LayoutParams rllpTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rllpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        rllpTime.rightMargin = imageViewWidth * 44 / 1080;
                        // For a 540-pixel image this gives a 47-pixel bottom margin and 36-pixel
                        // text.
                        rllpTime.bottomMargin = imageViewWidth * 95 / 1080;
                        tvPlayTime.setLayoutParams(rllpTime);
                        tvPlayTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageViewWidth * 72 / 1080);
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

    /**
     * Closes the album; the View parameter lets it serve as a click handler.
     */
    public void onClickBack(View view) {
        finish();
    }

    /**
     * Formats seconds as zero-padded mm:ss, e.g. 75 gives 01:15 and 3725 gives 62:05; minutes are
     * not capped at 59.
     */
    private String calcPlayTime(int time) {
        // 计算播放时长
        String minutes = "";
        String seconds = "";
        String playTime = "00:00";
        int mt = time / 60;
        int st = time % 60;
        if (mt < 10) {
            minutes = "0" + mt;
        } else {
            minutes = "" + mt;
        }
        if (st < 10) {
            seconds = "0" + st;
        } else {
            seconds = "" + st;
        }
        if (!minutes.equals("") && !seconds.equals("")) {
            playTime = minutes + ":" + seconds;
        }
        return playTime;
    }

}
