package com.telvora.telvora.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the posts of one activity, identified by the "aid" intent extra. The rows are kept as the
 * raw JSONArray from the server.
 */
public class ActivityPostsActivity extends Activity {

    public static final String TAG = "ActivityPostsActivity";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ImageManager mImageManager;
    private ActivityManager mActivityManager;
    private UserManager mUserManager;

    private LayoutInflater mInflater;

    private ProgressDialog mProgressDialog;

    // Data
    private JSONArray mItems;
    private String mAid;
    private String mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_posts);

        mImageManager = new ImageManager(this);
        mUserManager = new UserManager(this);
        mActivityManager = new ActivityManager(this);
        mInflater = LayoutInflater.from(this);

        // 初始化RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Item changes never resize the RecyclerView itself, so it can skip re-measuring its own
        // size.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Starts with an empty array, so getItemCount returns 0 until the request finishes.
        mItems = new JSONArray();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        new ActivityManager(this);
        mAid = getIntent().getStringExtra("aid");
        // Assumes a logged-in user.
        mUid = mUserManager.getLoginedUserMod().getId();

        // 显示进度条
        mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");

        // 请求获取活动帖子
        mActivityManager.getFollowPosts(mAid, mUid, null, 0L, new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, JSONArray data) {
                // Swaps in the server array as a whole. On error the empty array stays and a
                // message is shown.
                mItems = data;
                mAdapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
                ToastUtils.show(ActivityPostsActivity.this, "加载数据失败，请检查网络后重试~");
            }
        });

        setStatusBarColor();
    }

    private void setStatusBarColor() {
        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Uses OR and AND-NOT so only this flag changes and the other window flags are kept.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 返回按钮
     */
    public void onClickBack(View view) {
        this.finish();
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

    /**
     * 压缩帖子图片并跳转到ShareActivity分享
     */
    public void doShare(View v, boolean isSelf, int type) {
        try {
            Intent intent = new Intent(this, ShareActivity.class);

            DataHolder dataHolder = (DataHolder) v.getTag();

            ImageView imageView = dataHolder.mImageView;
            String id = dataHolder.mId;

            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            // 缩放到宽 320，保持宽高比
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The width is fixed at 320 and the height keeps the aspect ratio, truncated. For
            // example, 640x480 gives ratio 0.75 and 320x240, and 333x500 gives 480.48, which
            // becomes 480.
            int w = 320;
            double dw = bmp.getWidth();
            double dh = bmp.getHeight();
            double ratio = dh / dw;
            int h = (int) (w * ratio);

            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            // The JPEG bytes travel inside the intent extra, so they are kept small by scaling and
            // quality 85.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);

            byte[] bitmapByte = baos.toByteArray();

            Log.d("size", "size = " + bitmapByte.length);

            intent.putExtra("bmp", bitmapByte);
            intent.putExtra("id", id);
            intent.putExtra("uid", mUserManager.getLoginedUserMod().getId());
            intent.putExtra("type", type);
            intent.putExtra("uname", dataHolder.mName);
            intent.putExtra("isSelf", isSelf);

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(this, "分享失败，请等待图片加载完成再试~");
        }
    }

    /**
     * createTime is in seconds, since it is compared with currentTimeMillis / 1000. Under 60 s
     * gives "刚刚", then minutes, hours, and days up to 30. From 31 days on it shows days / 30
     * months, so 45 days gives "1月前". A future time gives a negative delta and also shows "刚刚".
     */
    public String timeToStr(long createTime) {
        String time = "";
        long delta = (System.currentTimeMillis() / 1000) - createTime;
        long minutes = delta / 60;                        // 分钟
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) {                                // 不到一分钟
            time = "刚刚";
        } else if (hours < 1) {                         // 不到1小时
            time = minutes + "分钟前";
        } else if (days < 1) {
            time = hours + "小时前";
        } else if (days < 31) {
            time = days + "天前";
        } else if (days > 30) {
            time = days / 30 + "月前";
        }
        return time;
    }

    /**
     * Carries the image view, post id and poster name from a row's share button to doShare through
     * the view tag.
     */
    public class DataHolder {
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
     * 定义数据适配器
     */
    public class MyAdapter extends RecyclerView.Adapter<PostViewHolder> {

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_activity_main_post_item, parent, false);
            PostViewHolder vh = new PostViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(PostViewHolder viewHolder, final int position) {
            // 用户名，有备注名时优先显示备注名
            String uname = null;
            try {
                // A missing or mistyped key throws JSONException. The catch below then skips the
                // remaining bindings for this row.
                uname = mItems.getJSONObject(position).getString("uname");
                // A non-blank remark for the poster's uid replaces the server name.
                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.getJSONObject(position).getString("uid")))) {
                    uname = mUserManager.getRemark(mItems.getJSONObject(position).getString("uid"));
                }
                // 填充视图数据
                viewHolder.mUname.setText(uname);
                viewHolder.mRank.setText(mItems.getJSONObject(position).getString("rank"));
                viewHolder.mDate.setText(timeToStr(mItems.getJSONObject(position).getLong("createdAt")));
                // The image URL is the "f" field of the nested "img" object.
                mImageManager.displayThumbImageUIL(mItems.getJSONObject(position).getJSONObject("img").getString("f"), viewHolder.mImg);
                mImageManager.displayAvatar(mItems.getJSONObject(position).getString("feelAvatar"), viewHolder.mAvatar);

                // The share data uses the server name, not the remark shown in the row.
                viewHolder.mBtn.setTag(new DataHolder(viewHolder.mImg, mItems.getJSONObject(position).getString("pid"), mItems.getJSONObject(position).getString("uname")));
                viewHolder.mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 2 marks a share of someone else's post from this list.
                        doShare(v, false, 2);
                    }
                });

                // The whole post object is tagged on the row, so the click reads the pid of the
                // post currently bound.
                viewHolder.mView.findViewById(R.id.item).setTag(mItems.getJSONObject(position));
                viewHolder.mView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ActivityPostsActivity.this, MyHereFeedDetailActivity.class);
                        try {
                            String pid = ((JSONObject) v.getTag()).getString("pid");

                            // The detail screen gets type 3 and a one-element array that holds
                            // only the post id.
                            JSONArray feedData = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", pid);
                            feedData.put(jsonObject);

                            i.putExtra("type", 3);
                            i.putExtra("feedData", feedData.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The detail screen is started even if building the extras failed.
                        startActivity(i);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mItems.length();
        }
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView mAvatar;
        public ImageView mImg;
        public TextView mUname;
        public TextView mRank;
        public TextView mDate;
        public View mBar;
        public View mBtn;
        public View mView;

        public PostViewHolder(View itemView) {
            super(itemView);
            // 获取控件实例
            mAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            mImg = (ImageView) itemView.findViewById(R.id.iv_img);
            mUname = (TextView) itemView.findViewById(R.id.tv_post_username);
            mRank = (TextView) itemView.findViewById(R.id.tv_post_desc);
            mDate = (TextView) itemView.findViewById(R.id.tv_post_date);
            mBar = itemView.findViewById(R.id.rank_top_layout);
            mBtn = itemView.findViewById(R.id.btn_post_share);
            mView = itemView;
        }
    }
}
