/*
 * Drives a RecyclerView that shows one feed post in detail: a header row whose layout depends on
 * the post's postType, then one row per tag whose count is not "0", then one row per comment. All
 * rows read shared JSON state held in mPostData, mTagData and mCommentData. getItemCount and
 * getItemViewType map a flat position onto these three sections, and the bind methods subtract the
 * header and tag offsets to index into the arrays. Taps on tags, comments, avatars and the follow
 * button call the server managers, rewrite the JSON in place, and then call notifyDataSetChanged
 * so the visible rows are rebound from the new state. Tag changes are also broadcast on EventBus,
 * and audio playback state arrives through setPlayStatus.
 */
package com.telvora.telvora.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.MediaService;
import com.telvora.telvora.R;
import com.telvora.telvora.event.AudioEvent;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.event.UpdateCacheEvent;
import com.telvora.telvora.feed.ConfirmRemoveActivity;
import com.telvora.telvora.feed.ConfirmReportActivity;
import com.telvora.telvora.feed.FeedItemDetailFragment;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.UserListActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several click handlers cast mContext to MyHereFeedDetailActivity to start screens for a result,
 * so the adapter must be created with that activity as its context. The logged-in user must
 * already exist when the constructor runs, because its id is read there.
 */
public class FeedDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. The three header types only ever occupy position 0, and the tag and
     * comment types fill the positions after it, so the values only need to be distinct.
     */
    public static final int TYPE_ITEM_HEAD = 1;

    public static final int TYPE_ITEM_HEAD_USER = 4;

    public static final int TYPE_ITEM_HEAD_VOICE = 5;

    public static final int TYPE_ITEM_TAG = 2;

    public static final int TYPE_ITEM_COMM = 3;

    private LayoutInflater mInflater;

    /**
     * The post being shown. filterZeroTag replaces its "tag" array, and handlers read its uid, id
     * and img fields when they open screens, send chat entries or broadcast cache updates.
     */
    public JSONObject mPostData;

    /**
     * Comments in display order. A missing array is replaced by an empty one in the constructor
     * and in updateData, so getItemCount can read its length without a null check.
     */
    public JSONArray mCommentData;

    /**
     * Tags whose num is not "0", kept pointing at the post's filtered "tag" array by
     * filterZeroTag. bindTag and bindComment both index relative to its length, so it must be
     * current before notifyDataSetChanged runs.
     */
    public JSONArray mTagData;

    private Context mContext;

    private UserManager mUserManager;

    private ChatManager mChatManager;

    private ImageManager mImageManager;

    /**
     * Id of the logged-in user, read once in the constructor. It is compared with post and comment
     * owners to choose remove versus report and delete versus reply, and it is sent with every tag
     * vote.
     */
    private String mUId;

    /**
     * Options for comment avatars: cache in memory and on disk, and reset the view before loading
     * so a recycled row does not show the previous avatar while the new one arrives.
     */
    private final DisplayImageOptions mOptions;

    /**
     * Screen width in pixels captured at construction; bindNormalHead passes it to displayBigImage
     * as the target width for the post image.
     */
    private final int screenWidth;

    public static final String POST_TYPE_USER = "User";

    /**
     * Owning fragment. Its mPosition is sent with cache updates and remove requests, and its input
     * bar, hint, keyboard manager and overlay are driven directly when the user replies to a
     * comment.
     */
    private FeedItemDetailFragment mFather;
    /**
     * Keys are indices of tags whose upvoter avatar strip is expanded; the stored value is unused.
     * The map lives on the adapter rather than on a holder so the expanded state survives
     * rebinding and view recycling.
     */
    private HashMap<Integer, Integer> tagShowMap;

    /**
     * mPostData must be assigned before filterZeroTag runs, because that method reads and rewrites
     * the post's "tag" array. mTagData and mCommentData are then read from the post, with a
     * missing array replaced by an empty one.
     */
    public FeedDetailAdapter(Context context, JSONObject data, FeedItemDetailFragment father) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        mContext = context;
        mFather = father;
        mInflater = LayoutInflater.from(context);
        mPostData = data;
        filterZeroTag();
        mTagData = data.optJSONArray("tag");
        if (mTagData == null) {
            mTagData = new JSONArray();
        }
        mCommentData = data.optJSONArray("comment");
        if (mCommentData == null) {
            mCommentData = new JSONArray();
        }
        mUserManager = new UserManager(context);
        mChatManager = new ChatManager(context);
        mImageManager = new ImageManager(context);
        mUId = mUserManager.getLoginedUserMod().getId();
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        tagShowMap = new HashMap<>();
    }

    /**
     * Swaps in a new post object and stores its tag array into the entry at position in wholeData,
     * so the list that owns that entry sees the same tags. This happens before filterZeroTag runs.
     * A JSON error while writing the entry is only logged, and the rest still runs. Afterwards the
     * tag and comment arrays are reread exactly as in the constructor and all rows are rebound.
     */
    public void updateData(JSONObject data, JSONArray wholeData, int position) {
        mPostData = data;
        try {
            JSONObject postData = wholeData.getJSONObject(position);
            postData.put("tag", data.optJSONArray("tag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        filterZeroTag();
        mTagData = data.optJSONArray("tag");
        if (mTagData == null) {
            mTagData = new JSONArray();
        }
        mCommentData = data.optJSONArray("comment");
        if (mCommentData == null) {
            mCommentData = new JSONArray();
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates the layout that belongs to the requested view type and wraps it in the matching
     * holder. Only the five declared types are handled; any other value returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_ITEM_HEAD: {
                View view = mInflater.inflate(R.layout.activity_main_feed_detail_header_recycler_item, viewGroup, false);
                viewHolder = new HeadViewHolder(view);
                break;
            }

            case TYPE_ITEM_HEAD_USER: {
                View view = mInflater.inflate(R.layout.activity_main_feed_detail_header_recycler_item_user, viewGroup, false);
                viewHolder = new UserHeadViewHolder(view);
                break;
            }

            case TYPE_ITEM_HEAD_VOICE: {
                View view = mInflater.inflate(R.layout.activity_main_feed_detail_header_recycler_item_voice, viewGroup, false);
                viewHolder = new VoiceHeadViewHolder(view);
                break;
            }

            case TYPE_ITEM_TAG: {
                View view = mInflater.inflate(R.layout.activity_main_feed_detail_tag_recycler_item, viewGroup, false);
                viewHolder = new TagViewHolder(view);
                break;
            }
            case TYPE_ITEM_COMM: {
                View view = mInflater.inflate(R.layout.activity_main_feed_comment_recycler_item, viewGroup, false);
                viewHolder = new CommentViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Dispatches on the view type rather than the holder class. Each cast holds because
     * onCreateViewHolder built the holder for the same type. The header binders take no position
     * because the header is always row 0.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_ITEM_HEAD:
                bindNormalHead((HeadViewHolder) viewHolder);
                break;

            case TYPE_ITEM_TAG:
                bindTag((TagViewHolder) viewHolder, position);
                break;

            case TYPE_ITEM_COMM:
                bindComment((CommentViewHolder) viewHolder, position);
                break;

            case TYPE_ITEM_HEAD_USER:
                bindUserHead((UserHeadViewHolder) viewHolder);
                break;
            case TYPE_ITEM_HEAD_VOICE:
                bindVoiceHead((VoiceHeadViewHolder) viewHolder);
                break;
        }
    }

    /**
     * Fills the header for posts of type User: the author avatar, the displayed name, the sex
     * icon, the background image and the follow button. getString throws for a missing avatar, uid
     * or uname, which skips the rest of the binding and only logs the JSONException.
     */
    private void bindUserHead(UserHeadViewHolder holder) {
        try {
            JSONObject postData = mPostData;
            String avatarUrl = postData.getString("avatar");
            // The uid is stored on the view so the click listener can read it back at tap time.
            // Starting UserPageActivity with request code 11 lets the detail activity receive the
            // result.
            holder.feedFeelView.setTag(postData.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", oid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    ((MyHereFeedDetailActivity) mContext).startActivityForResult(mIntent, 11);
                }
            });
            mImageManager.displayAvatar(avatarUrl, holder.feedFeelView);

            // A nonblank remark saved locally for this uid replaces the server's uname in both
            // name views.
            String remark = mUserManager.getRemark(postData.getString("uid"));
            if (StringUtils.isBlank(remark)) {
                holder.userNameView.setText(postData.getString("uname"));
                holder.userName.setText(postData.getString("uname"));
            } else {
                holder.userNameView.setText(mUserManager.getRemark(postData.getString("uid")));
                holder.userName.setText(mUserManager.getRemark(postData.getString("uid")));
            }

            String uid = postData.optString("uid");
            final ImageView mIvSex = holder.mIvSex;
            // The sex icon is set asynchronously when the user info arrives. On error nothing is
            // set, so the view keeps whatever image the layout or an earlier binding left in it.
            mUserManager.getUserInfo(uid, new ResponseListener<UserMod>() {
                    @Override
                    public void onSuccess(int responseCode, UserMod userMod) {
                        // "1" is male
                        if (userMod.getSex().equals("1")) {
                            mIvSex.setImageResource(R.drawable.male);
                        } else {
                            mIvSex.setImageResource(R.drawable.female);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });

            // imgView is overwritten by each header binder with the view it bound most recently.
            imgView = holder.imgView;
            mImageManager.displayAvatar(avatarUrl, holder.imgView);
            // bgImage is optional. When it is blank the background view is not touched, so a
            // recycled holder may still show an earlier image.
            String bgImage = postData.optString("bgImage");
            if (!StringUtils.isBlank(bgImage)) {
                mImageManager.displayAvatar(bgImage, holder.imgBg);
            }

            // The follow button is hidden when the post belongs to the logged-in user.
            if (uid.equals(mUserManager.getLoginedUserMod().getId())) {
                holder.btnFollow.setVisibility(View.GONE);
            } else {
                int rel = mUserManager.getRelationship(uid);
                // Relationship values 3 and 1 get a grey label on a transparent background and no
                // click listener. Every other value gets the filled button that sends a follow
                // request.
                holder.btnFollow.setOnClickListener(null);
                if (rel == 3) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("互为好友");
                } else if (rel == 1) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("已关注");
                } else {
                    holder.btnFollow.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                    holder.btnFollow.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.btnFollow.setText("关注");
                    holder.btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress dialog is dismissed on every outcome: success, refusal
                            // and network error. On success the rows are rebound, so the button is
                            // drawn again from the relationship that getRelationship then reports.
                            final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "关注中...");
                            mUserManager.follow(uid, new ResponseListener<Boolean>() {
                                @Override
                                public void onSuccess(int responseCode, Boolean result) {
                                    // A false result carries its reason in responseCode. Codes 408
                                    // and 409 each show a one-line dialog that closes when tapped,
                                    // and any other code only dismisses the progress dialog.
                                    if (result) {
                                        notifyDataSetChanged();
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        if (responseCode == 408) {
                                            final View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            ((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                            final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                                            dialog.setView(dialogView);
                                            dialog.show();
                                            dialogView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else if (responseCode == 409) {
                                            final View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            ((TextView) dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                            final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                                            dialog.setView(dialogView);
                                            dialog.show();
                                            dialogView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    progressDialog.dismiss();
                                    ToastUtils.show(mContext, "网络抽风咯。。。");
                                }
                            });
                            // Runs in parallel with the follow request and does not depend on its
                            // outcome. When the user info returns with code 200, an analytics
                            // event records the sex of the logged-in user and the sex of the user
                            // being followed.
                            mUserManager.getUserInfo(uid, new ResponseListener<UserMod>() {
                                @Override
                                public void onSuccess(int code, UserMod userMod) {
                                    if (code == 200) {
                                        HashMap<String, String> eventValue = new HashMap<>();
                                        eventValue.put("mSex", mUserManager.getLoginedUserMod().getSex());
                                        eventValue.put("oSex", userMod.getSex());
                                        MobclickAgent.onEvent(mContext ,"clickFollow", eventValue);
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {

                                }
                            });
                        }
                    });
                }
            }

            // The footer is shown only on the last row of the list. With no tags and no comments
            // the header is that row.
            if (getItemCount() == 1) {
                holder.mFooter.setVisibility(View.VISIBLE);
            } else {
                holder.mFooter.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header for image posts: the author avatar and name, the relative time, the
     * optional description, the first image sized to the screen width, and the more button. The
     * description and tag views are hidden first so a recycled holder does not keep the previous
     * post's state.
     */
    private void bindNormalHead(HeadViewHolder holder) {
        try {
            JSONObject postData = mPostData;
            holder.expandTextView.setVisibility(View.GONE);
            holder.tagView.setVisibility(View.GONE);

            String avatarUrl = postData.getString("avatar");
            holder.feedFeelView.setTag(postData.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", oid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    ((MyHereFeedDetailActivity) mContext).startActivityForResult(mIntent, 11);
                }
            });
            mImageManager.displayAvatar(avatarUrl, holder.feedFeelView);

            String remark = mUserManager.getRemark(postData.getString("uid"));
            if (StringUtils.isBlank(remark)) {
                holder.userNameView.setText(postData.getString("uname"));
            } else {
                holder.userNameView.setText(mUserManager.getRemark(postData.getString("uid")));
            }

            // createdAt is a numeric string of Unix seconds, compared with the current time in
            // seconds and bucketed: under a minute, minutes, hours, days up to 30, then whole
            // 30-day months. For example, 7500 seconds gives 125 minutes, then 2 hours and 0 days,
            // so the hours label shows 2. Fifty days gives 50 / 30 = 1 month, while exactly 30
            // days still uses the days label. A createdAt in the future gives a negative
            // difference, which falls into the first bucket.
            String timeStr = postData.getString("createdAt");
            long oldTime = Long.parseLong(timeStr);
            long now = System.currentTimeMillis() / 1000;
            long val = now - oldTime;
            long minutes = val / 60;
            if (minutes < 1) {
                timeStr = "刚刚";
            } else {
                long hours = minutes / 60;
                if (hours < 1) {
                    timeStr = minutes + "分钟前";
                } else {
                    long days = hours / 24;
                    if (days < 1) {
                        timeStr = hours + "小时前";
                    } else {
                        if (days < 31) {
                            timeStr = days + "天前";
                        } else if (days > 30) {
                            days = days / 30;
                            timeStr = days + "月前";
                        }
                    }
                }
            }
            holder.timeView.setText(timeStr);

            // An empty desc leaves the text hidden and uses the tighter 10 dp vertical margins. A
            // nonempty desc shows the text and gives the avatar 16 dp and the text box 13 dp above
            // and below. Margins are given in dp and converted to pixels, and both views need
            // LinearLayout parents for these casts to hold.
            String content = postData.getString("desc");
            if (!content.equals("")) {
                holder.expandTextView.setText(content);
                holder.expandTextView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) holder.feedFeelView.getLayoutParams();
                avatarParams.setMargins(SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 16), 0, SizeUtils.dip2px(mContext, 16));
                holder.feedFeelView.setLayoutParams(avatarParams);
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.textBox.getLayoutParams();
                textParams.setMargins(SizeUtils.dip2px(mContext, 9), SizeUtils.dip2px(mContext, 13), SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 13));
                holder.textBox.setLayoutParams(textParams);
            } else {
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) holder.feedFeelView.getLayoutParams();
                avatarParams.setMargins(SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 10), 0, SizeUtils.dip2px(mContext, 10));
                holder.feedFeelView.setLayoutParams(avatarParams);
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.textBox.getLayoutParams();
                textParams.setMargins(SizeUtils.dip2px(mContext, 9), SizeUtils.dip2px(mContext, 16), SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 10));
                holder.textBox.setLayoutParams(textParams);
            }

            // Only the first entry of img is shown. Its w and h are numeric strings used to keep
            // the aspect ratio at full screen width. For example, w 1080 and h 1440 on a 720-pixel
            // screen give 720 × (1440 / 1080) = 960, so the view becomes 720 × 960. The float
            // result is truncated when cast to int.
            String imgUrl = postData.getJSONArray("img").getJSONObject(0).getString("f");
            int oldHeight = Integer.parseInt(postData.getJSONArray("img").getJSONObject(0).getString("h"));
            int width = Integer.parseInt(postData.getJSONArray("img").getJSONObject(0).getString("w"));

            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            int displayMetricsWidth = displayMetrics.widthPixels;
            int displayMetricsHeight = (int) (displayMetricsWidth * ((float) oldHeight / width));

            // The view's size is fixed here, before the load starts, so the row has its final
            // dimensions while the bitmap is still arriving.
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(displayMetricsWidth, displayMetricsHeight);
            holder.imgView.setLayoutParams(imageViewParams);
            imgView = holder.imgView;
            mImageManager.displayBigImage(imgUrl, holder.imgView, screenWidth);

            // The more button delegates to onClickMore, which chooses between removing and
            // reporting the post.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMore(v);
                }
            });

            if (getItemCount() == 1) {
                holder.mFooter.setVisibility(View.VISIBLE);
            } else {
                holder.mFooter.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header for Voice posts: the avatar, name, time, optional description, cover image,
     * duration and play/pause button. The button's icon and action depend on whether this post's
     * audio URL is the one setPlayStatus last reported as playing. holder is final because the
     * click listeners reach into it later.
     */
    private void bindVoiceHead(final VoiceHeadViewHolder holder) {
        try {
            JSONObject postData = mPostData;
            holder.expandTextView.setVisibility(View.GONE);
            // The loading text is hidden on every bind. It appears only from a play tap until the
            // next rebind, such as the one setPlayStatus triggers when the status changes.
            holder.loadingTv.setVisibility(View.GONE);
            String avatarUrl = postData.getString("avatar");
            holder.feedFeelView.setTag(postData.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", oid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    ((MyHereFeedDetailActivity) mContext).startActivityForResult(mIntent, 11);
                }
            });
            mImageManager.displayAvatar(avatarUrl, holder.feedFeelView);

            // The chosen name is kept because it is passed as the nickname to the player.
            String userName;
            String remark = mUserManager.getRemark(postData.getString("uid"));
            if (StringUtils.isBlank(remark)) {
                userName = postData.getString("uname");
            } else {
                userName = mUserManager.getRemark(postData.getString("uid"));
            }
            holder.userNameView.setText(userName);

            // Same relative-time bucketing as in bindNormalHead. createdAt must be a numeric
            // string, since Long.parseLong throws otherwise.
            String timeStr = postData.getString("createdAt");
            long oldTime = Long.parseLong(timeStr);
            long now = System.currentTimeMillis() / 1000;
            long val = now - oldTime;
            long minutes = val / 60;
            if (minutes < 1) {
                timeStr = "刚刚";
            } else {
                long hours = minutes / 60;
                if (hours < 1) {
                    timeStr = minutes + "分钟前";
                } else {
                    long days = hours / 24;
                    if (days < 1) {
                        timeStr = hours + "小时前";
                    } else {
                        if (days < 31) {
                            timeStr = days + "天前";
                        } else if (days > 30) {
                            days = days / 30;
                            timeStr = days + "月前";
                        }
                    }
                }
            }
            holder.timeView.setText(timeStr);

            String content = postData.getString("desc");

            // Same margin rules as in bindNormalHead: tighter margins without a description,
            // roomier ones with it.
            if (!content.equals("")) {
                holder.expandTextView.setText(content);
                holder.expandTextView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) holder.feedFeelView.getLayoutParams();
                avatarParams.setMargins(SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 16), 0, SizeUtils.dip2px(mContext, 16));
                holder.feedFeelView.setLayoutParams(avatarParams);
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.textBox.getLayoutParams();
                textParams.setMargins(SizeUtils.dip2px(mContext, 9), SizeUtils.dip2px(mContext, 13), SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 13));
                holder.textBox.setLayoutParams(textParams);
            } else {
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) holder.feedFeelView.getLayoutParams();
                avatarParams.setMargins(SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 10), 0, SizeUtils.dip2px(mContext, 10));
                holder.feedFeelView.setLayoutParams(avatarParams);
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.textBox.getLayoutParams();
                textParams.setMargins(SizeUtils.dip2px(mContext, 9), SizeUtils.dip2px(mContext, 16), SizeUtils.dip2px(mContext, 10), SizeUtils.dip2px(mContext, 10));
                holder.textBox.setLayoutParams(textParams);
            }

            // Unlike the other headers, this binder stores the avatar view in imgView, not the
            // cover image.
            imgView = holder.feedFeelView;
            String imgUrl = postData.getJSONObject("voice").getString("bgImage");
            mImageManager.displayBigImage(imgUrl, holder.imgView, SizeUtils.getScreenWidth(mContext));

            // length is the audio duration in seconds, formatted as minutes and seconds by
            // calcPlayTime.
            int result = postData.getJSONObject("voice").getInt("length");

            String playTimeStr = calcPlayTime(result);
            ((TextView)holder.playTimeTxv).setText(playTimeStr);

            ImageView btn = (ImageView) holder.playImg;
            // The full audio URL is the asset path prefixed with IMG_DOMAIN. This is the string
            // that setPlayStatus events are compared against.
            final String url = APIManager.IMG_DOMAIN + postData.getJSONObject("voice").getString("url");
            final String avatarUrlStr = postData.getString("avatar");
            final String nickName = userName;

            // status 1 means this url is playing
            if (currentPlayUrl.equals(url) && currentPlayStatus == 1) {
                holder.loadingTv.setVisibility(View.GONE);
                btn.setImageResource(R.drawable.pause);
                // While this URL is playing, a tap posts AudioEvent with action 2, but only when
                // MediaService is already running; otherwise nothing is sent. The cast to
                // BitmapDrawable requires the avatar to have been loaded as a bitmap.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaService.avatar = ((BitmapDrawable) holder.feedFeelView.getDrawable()).getBitmap();
                        if (MediaService.isRunning) {
                            EventBus.getDefault().post(new AudioEvent(url, 2, avatarUrlStr, nickName));
                        }
                    }
                });
            } else {
                btn.setImageResource(R.drawable.play);
                // When this URL is not playing, a tap shows the loading text and then either posts
                // action 1 to the running service or starts MediaService with the URL and nickname
                // as extras. The avatar reaches the service only through the static bitmap set
                // just before.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.loadingTv.setVisibility(View.VISIBLE);
                        MediaService.avatar = ((BitmapDrawable) holder.feedFeelView.getDrawable()).getBitmap();
                        if (MediaService.isRunning) {
                            EventBus.getDefault().post(new AudioEvent(url, 1, avatarUrlStr, nickName));
                        } else {
                            Intent mIntent = new Intent(mContext, MediaService.class);
                            mIntent.putExtra("url", url);
                            mIntent.putExtra("nickName", nickName);
                            mContext.startService(mIntent);
                        }
                    }
                });
            }

            // The footer is shown here only when there are no tag or comment rows.
            if (getItemCount() == 1) {
                holder.mFooter.setVisibility(View.VISIBLE);
            } else {
                holder.mFooter.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag index is the position minus the header row. The row shows the tag text and vote
     * count in the favored or default style, a type icon for venue and activity tags, the
     * expandable strip of upvoter avatars and the creator avatar. Its click handler votes the tag
     * up or withdraws the vote.
     */
    private void bindTag(final TagViewHolder holder, int position) {
        final int index = position - 1;
        try {
            // Only the first tag row shows the section icon. INVISIBLE rather than GONE keeps the
            // icon's space in the other rows.
            if (index == 0) {
                holder.mTopIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mTopIcon.setVisibility(View.INVISIBLE);
            }
            JSONObject tagItem = mTagData.getJSONObject(index);
            String content = tagItem.getString("content");
            String num = tagItem.getString("num");
            String isFavored = tagItem.getString("isFavored");
            holder.content.setText(content);
            holder.num.setText(num);
            // The container's tag is a JSON string holding the tag index and the favored state at
            // bind time. The click handler parses it instead of reading the row's views, so it
            // acts on what was drawn.
            final JSONObject data = new JSONObject();
            data.put("position", index);
            // isFavored is compared with the string "true"; any other value draws the unvoted
            // style. type must be present, since getString throws otherwise and skips the rest of
            // the binding.
            if (isFavored.equals("true")) {
                holder.contentContainer.setBackgroundResource(R.drawable.layer_list_tag_left_favored);
                holder.numContainer.setBackgroundResource(R.drawable.layer_list_tag_right_favored);
                holder.content.setTextColor(Color.parseColor("#ffffff"));
                holder.num.setTextColor(Color.parseColor("#ffffff"));
                data.put("isLiked", "true");
                holder.container.setTag(data.toString());
                if(tagItem.getString("type").equals("venue")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                }
                else if(tagItem.getString("type").equals("activity")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.icon_tag_activity_clicked);
                }
                else{
                    holder.mIcon.setVisibility(View.GONE);
                }
            } else {
                holder.contentContainer.setBackgroundResource(R.drawable.layer_list_tag_left);
                holder.numContainer.setBackgroundResource(R.drawable.layer_list_tag_right);
                holder.content.setTextColor(Color.parseColor("#8D9492"));
                holder.num.setTextColor(Color.parseColor("#8D9492"));
                data.put("isLiked", "false");
                holder.container.setTag(data.toString());
                if(tagItem.getString("type").equals("venue")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                }
                else if(tagItem.getString("type").equals("activity")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.icon_tag_activity_default);
                }
                else{
                    holder.mIcon.setVisibility(View.GONE);
                }
            }

            // Expansion is restored from tagShowMap, so a rebind shows the strip and the arrow as
            // the user last left them for this index.
            if (tagShowMap.containsKey(index)) {
                holder.mAvatarList.setVisibility(View.VISIBLE);
                holder.mBtnMore.findViewById(R.id.iv_more).setBackgroundResource(R.drawable.ic_up_arrow);
            } else {
                holder.mAvatarList.setVisibility(View.GONE);
                holder.mBtnMore.findViewById(R.id.iv_more).setBackgroundResource(R.drawable.ic_down_arrow);
            }
            holder.mBtnMore.setTag(index);
            // Toggles the avatar strip based on whether it is currently shown, and records the
            // change in tagShowMap under the index stored on the button so later rebinds restore
            // it.
            holder.mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (int) v.getTag();
                    if (holder.mAvatarList.isShown()) {
                        holder.mAvatarList.setVisibility(View.GONE);
                        holder.mBtnMore.findViewById(R.id.iv_more).setBackgroundResource(R.drawable.ic_down_arrow);
                        tagShowMap.remove(position);
                    } else {
                        holder.mAvatarList.setVisibility(View.VISIBLE);
                        holder.mBtnMore.findViewById(R.id.iv_more).setBackgroundResource(R.drawable.ic_up_arrow);
                        tagShowMap.put(position, 0);
                    }
                }
            });


            // A missing up array is treated as empty. The strip is cleared first because holders
            // are reused and would otherwise accumulate avatars from earlier bindings.
            JSONArray upUser = tagItem.optJSONArray("up");
            if(upUser == null) {
                upUser = new JSONArray();
            }
            ((LinearLayout) holder.mAvatarList).removeAllViews();
            int length = upUser.length();
            // Up to nine upvoters are all drawn. With ten or more, eight avatars are drawn and a
            // more icon follows. For example, 9 voters give 9 avatars and no icon, while 12 voters
            // give 8 avatars plus the icon that opens the full list.
            if (length > 9) {
                length = 8;
            }
            for (int i = 0; i < length; i++) {
                String item = upUser.getJSONObject(i).getString("avatar");
                String uid = upUser.getJSONObject(i).getString("u");
                ImageView avatar = new ImageView(mContext);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        SizeUtils.dip2px(mContext, 25), SizeUtils.dip2px(mContext, 25)
                );
                // Each avatar except the last gets a 2 dp right margin, so there is spacing
                // between avatars but none after the final one.
                if (i != length - 1) {
                    lp.setMargins(0, 0, SizeUtils.dip2px(mContext, 2), 0);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                }
                avatar.setLayoutParams(lp);
                mImageManager.displayThumbImageUIL(item, avatar);
                ((LinearLayout) holder.mAvatarList).addView(avatar);
                avatar.setTag(uid);
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oid = (String) v.getTag();
                        Intent mIntent = new Intent(mContext, UserPageActivity.class);
                        mIntent.putExtra("oid", oid);
                        mIntent.putExtra("isCanBack", "true");
                        mIntent.putExtra("isFromFeed", "true");
                        ((MyHereFeedDetailActivity) mContext).startActivityForResult(mIntent, 11);
                    }
                });
            }
            // The more icon carries the tag's id and opens UserListActivity with it as tid, so
            // that screen lists everyone who liked the tag.
            if (upUser.length() > 9) {
                ImageView more = new ImageView(mContext);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        SizeUtils.dip2px(mContext, 25), SizeUtils.dip2px(mContext, 25)
                );
                lp.setMargins(SizeUtils.dip2px(mContext, 2), 0, 0, 0);
                more.setLayoutParams(lp);
                more.setBackgroundResource(R.drawable.ic_more_avatars);
                ((LinearLayout) holder.mAvatarList).addView(more);
                more.setTag(tagItem.getString("id"));
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tagId = (String) v.getTag();
                        Intent mIntent = new Intent(mContext, UserListActivity.class);
                        mIntent.putExtra("title", "赞过的人");
                        mIntent.putExtra("tid", tagId);
                        mContext.startActivity(mIntent);
                    }
                });
            }

            // The large avatar belongs to the tag's creator, whose uid is taken from the tag
            // itself, not from the post.
            mImageManager.displayAvatar(tagItem.getString("avatar"), holder.avatar);
            holder.avatar.setTag(tagItem.getString("uid"));
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", oid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    ((MyHereFeedDetailActivity) mContext).startActivityForResult(mIntent, 11);
                }
            });

            // Re-reads the tag from mTagData using the index stored on the view, then branches on
            // the favored state recorded at bind time. Any exception in the handler is caught and
            // logged.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String jsonString = (String) v.getTag();
                        JSONObject params = new JSONObject(jsonString);
                        int position = params.getInt("position");
                        final JSONObject itemData = mTagData.getJSONObject(position);
                        String isLiked = params.getString("isLiked");
                        if (isLiked == null) {
                            return;
                        }
                        // Voted tags of type activity cannot be unvoted and only show a toast.
                        // Other voted tags ask for confirmation before downTag is sent.
                        if (isLiked.equals("true")) {
                            if (itemData.getString("type").equals("activity")) {
                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            } else {
                                new android.app.AlertDialog.Builder(mContext).setMessage("您确定要取消对这个标签的赞吗？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    PostManager postManager = new PostManager(mContext);
                                                    postManager.downTag(itemData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            try {
                                                                Log.e("test", response.toString());
                                                                // On code 200 the server's num and up list and a
                                                                // false isFavored are written into the tag object in
                                                                // place. FeedItemDetailFragment.calHotNum then runs
                                                                // over the tag array, and filterZeroTag drops the
                                                                // tag if its num is now "0". Only after that are the
                                                                // rows rebound and the changed post broadcast. Other
                                                                // response codes change nothing.
                                                                if (response.getInt("code") == 200) {
                                                                    String num = response.getJSONObject("content").getString("num");
                                                                    itemData.put("num", num);
                                                                    itemData.put("isFavored", "false");
                                                                    itemData.put("up", response.getJSONObject("content").getJSONArray("up"));
                                                                    FeedItemDetailFragment.calHotNum(mTagData);
                                                                    filterZeroTag();
                                                                    notifyDataSetChanged();
                                                                    sendUpdateTag();
                                                                    HashMap<String, String> eventVal = new HashMap<>();
                                                                    eventVal.put("type", "0");
                                                                    MobclickAgent.onEvent(mContext ,"addTag", eventVal);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // Failure shows a toast and logs; the tag data and
                                                            // the rows stay as they were.
                                                            Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                            Log.e("TAG", error.getMessage(), error);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).setNegativeButton("点错了", null).show();
                            }

                        } else {
                            try {
                                // up tag
                                PostManager postManager = new PostManager(mContext);
                                // Voting up updates the tag the same way but does not call
                                // filterZeroTag. It then records a chat entry of type 3, marked
                                // read, from the logged-in user to the post owner, carrying the
                                // post id, the first image, the tag text and the new count.
                                postManager.upTag(itemData.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            if (response.getInt("code") == 200) {
                                                String num = response.getJSONObject("content").getString("num");
                                                itemData.put("num", num);
                                                itemData.put("isFavored", "true");
                                                itemData.put("up", response.getJSONObject("content").getJSONArray("up"));
                                                notifyDataSetChanged();
                                                FeedItemDetailFragment.calHotNum(mTagData);
                                                sendUpdateTag();
                                                HashMap<String, String> eventVal = new HashMap<>();
                                                eventVal.put("type", "0");
                                                MobclickAgent.onEvent(mContext ,"addTag", eventVal);
                                                final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                chatMsgMod.setType(3);
                                                chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                chatMsgMod.setRead(true);
                                                chatMsgMod.setTo(mPostData.getString("uid"));
                                                chatMsgMod.setFrom(mUId);
                                                chatMsgMod.setPostId(mPostData.getString("id"));
                                                chatMsgMod.setContent("我赞了你照片上的TAG");
                                                chatMsgMod.setPostImg(mPostData.getJSONArray("img").getJSONObject(0).getString("f"));
                                                chatMsgMod.setTag(itemData.getString("content"));
                                                chatMsgMod.setCount(Integer.valueOf(num));
                                                // The name stored on the chat entry is the post
                                                // owner's uname. It comes from the cached user
                                                // record when one exists; otherwise it is fetched,
                                                // and the entry is added only if that request
                                                // succeeds.
                                                UserMod userMod = mUserManager.getUserMod(mPostData.getString("uid"));
                                                chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());

                                                if (userMod != null) {
                                                    chatMsgMod.setFromName(userMod.getUname());
                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                } else {
                                                    mUserManager.getUserInfo(mPostData.getString("uid"), new ResponseListener<UserMod>() {
                                                        @Override
                                                        public void onSuccess(int responseCode, UserMod result) {
                                                            chatMsgMod.setFromName(result.getUname());
                                                            mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {

                                                        }
                                                    });
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed vote request shows a toast and logs; the tag
                                        // keeps its unvoted state.
                                        Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                        Log.e("TAG", error.getMessage(), error);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The last tag row carries the footer only when there are no comments; otherwise the
            // last comment does.
            if (mCommentData.length() == 0 && index == mTagData.length() - 1) {
                holder.mFooter.setVisibility(View.VISIBLE);
            } else {
                holder.mFooter.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the user's own post, opens ConfirmRemoveActivity for a result with the post id, the user
     * id and the fragment's list position, so the caller can remove the post from its list. On
     * anyone else's post, opens ConfirmReportActivity with the post id and report type "1".
     */
    public void onClickMore(View view) {
        try {
            JSONObject postData = mPostData;
            if (postData.getString("uid").equals(mUId)) {
                Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                intent.putExtra("pid", postData.getString("id"));
                intent.putExtra("uid", mUId);
                intent.putExtra("position", mFather.mPosition);
                ((MyHereFeedDetailActivity) mContext).startActivityForResult(intent, FeedListFragment.REMOVE_POST);
            } else {
                Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                intent.putExtra("content", postData.getString("id"));
                intent.putExtra("uid", mUId);
                intent.putExtra("type", "1");
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole current post with the fragment's list position so subscribers can refresh
     * their cached copy. It is sent after the tag object has been changed in place, so the event
     * carries the new counts.
     */
    private void sendUpdateTag() {
        EventBus.getDefault().post(new UpdateCacheEvent(mFather.mPosition, mPostData));
    }

    /**
     * Rebuilds the tag array, keeping only entries whose num is not the string "0", stores it back
     * on the post and points mTagData at it. For example, nums "3", "0" and "1" leave two tags. If
     * any tag lacks num, the JSONException stops the rebuild, and the post's array and mTagData
     * stay as they were.
     */
    private void filterZeroTag() {
        try {
            JSONArray tags = mPostData.optJSONArray("tag");
            JSONArray newTags = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tagItem = tags.getJSONObject(i);
                    if (!tagItem.getString("num").equals("0")) {
                        newTags.put(tagItem);
                    }
                }
            }
            mPostData.put("tag", newTags);
            mTagData = mPostData.optJSONArray("tag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comment index is the position minus the header and all tag rows. For example, with 2
     * tags, position 3 maps to comment 0.
     */
    private void bindComment(CommentViewHolder holder, int position) {
        try {
            int index = position - 1 - mTagData.length();
            final JSONObject data = mCommentData.getJSONObject(index);
            // All three name views are hidden first and then shown again according to whether the
            // comment is a reply, because recycled holders keep visibility from earlier binds.
            holder.origin.setVisibility(View.GONE);
            holder.hint.setVisibility(View.GONE);
            holder.target.setVisibility(View.GONE);
            // The first comment shows the section icon and, when tags come before it, a top
            // divider separating the two sections. Later comments use the divider between items
            // instead.
            if (index == 0) {
                if (mTagData.length() > 0) {
                    holder.topDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.topDivider.setVisibility(View.GONE);
                }
                holder.itemDivider.setVisibility(View.GONE);
                holder.mTopIcon.setVisibility(View.VISIBLE);
            } else {
                holder.topDivider.setVisibility(View.GONE);
                holder.itemDivider.setVisibility(View.VISIBLE);
                holder.mTopIcon.setVisibility(View.INVISIBLE);
            }
            String feel = data.getString("feelAvatar");
            String url = APIManager.IMG_DOMAIN + feel;
            String oid = data.getString("uid");
            holder.mImg.setTag(oid);
            // The avatar path is prefixed with IMG_DOMAIN and loaded through ImageLoader using
            // mOptions.
            ImageLoader.getInstance().displayImage(url, holder.mImg, mOptions);

            // Comment avatars and names open the profile with startActivity, without the request
            // code 11 used by the header and tag avatars.
            holder.mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", oid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    mContext.startActivity(mIntent);
                }
            });

            // A null or absent replyId marks a plain comment that shows only its author. Otherwise
            // the comment is a reply and also shows the hint and the replied-to name. In both
            // cases a nonblank local remark replaces the name from the server.
            if (data.isNull("replyId")) {
                String uname = data.getString("uname");
                String remark = mUserManager.getRemark(oid);
                if (!StringUtils.isBlank(remark)) {
                    uname = remark;
                }
                holder.origin.setText(uname);
                holder.origin.setTag(oid);
                holder.origin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oid = (String) v.getTag();
                        Intent mIntent = new Intent(mContext, UserPageActivity.class);
                        mIntent.putExtra("oid", oid);
                        mIntent.putExtra("isCanBack", "true");
                        mIntent.putExtra("isFromFeed", "true");
                        mContext.startActivity(mIntent);
                    }
                });
                holder.origin.setVisibility(View.VISIBLE);
            } else {
                String uname = data.getString("uname");
                String remark = mUserManager.getRemark(oid);
                if (!StringUtils.isBlank(remark)) {
                    uname = remark;
                }
                holder.origin.setText(uname);
                holder.origin.setTag(oid);
                holder.origin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oid = (String) v.getTag();
                        Intent mIntent = new Intent(mContext, UserPageActivity.class);
                        mIntent.putExtra("oid", oid);
                        mIntent.putExtra("isCanBack", "true");
                        mIntent.putExtra("isFromFeed", "true");
                        mContext.startActivity(mIntent);
                    }
                });
                holder.origin.setVisibility(View.VISIBLE);
                holder.hint.setVisibility(View.VISIBLE);
                String replyUid = data.getString("replyUid");
                String replyName = data.getString("replyName");
                String replyRemark = mUserManager.getRemark(replyUid);
                if (!StringUtils.isBlank(replyRemark)) {
                    replyName = replyRemark;
                }
                holder.target.setText(replyName);
                holder.target.setTag(replyUid);
                holder.target.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oid = (String) v.getTag();
                        Intent mIntent = new Intent(mContext, UserPageActivity.class);
                        mIntent.putExtra("oid", oid);
                        mIntent.putExtra("isCanBack", "true");
                        mIntent.putExtra("isFromFeed", "true");
                        mContext.startActivity(mIntent);
                    }
                });
                holder.target.setVisibility(View.VISIBLE);
            }

            String content = data.getString("content");
            holder.content.setText(content);
            // Same relative-time bucketing as the header binders, applied to the comment's
            // createdAt seconds.
            String timeStr = data.getString("createdAt");
            long oldTime = Long.parseLong(timeStr);
            long now = System.currentTimeMillis() / 1000;
            long val = now - oldTime;
            long minute = val / 60;
            if (minute < 1) {
                timeStr = "刚刚";
            } else {
                long hour = minute / 60;
                if (hour < 1) {
                    timeStr = minute + "分钟前";
                } else {
                    long day = hour / 24;
                    if (day < 1) {
                        timeStr = hour + "小时前";
                    } else {
                        if (day < 31) {
                            timeStr = day + "天前";
                        } else if (day > 30) {
                            day = day / 30;
                            timeStr = day + "月前";
                        }
                    }
                }
            }
            holder.time.setText(timeStr);
            // The whole comment is serialized onto the container, so the click handler rebuilds it
            // from the view rather than indexing mCommentData.
            holder.container.setTag(data.toString());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }
                    try {
                        final JSONObject data = new JSONObject((String) v.getTag());
                        String cUid = data.getString("uid");
                        final String cid = data.getString("id");
                        // Tapping one's own comment offers deletion. Tapping anyone else's comment
                        // opens the input bar in reply mode.
                        if (cUid.equals(mUId)) {
                            String[] mItems = {"删除该评论"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setItems(mItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog has a single item, so index 0 is the only action.
                                    switch (which) {
                                        case 0:
                                            final ProgressDialog mProgressDialog = ProgressDialog.show(mContext, null, "正在删除中...");
                                            PostManager postManager = new PostManager(mContext);
                                            postManager.removeComment(cid, cUid, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        if (response.getInt("code") == 200) {
                                                            ToastUtils.show(mContext, "删除成功！");
                                                            mProgressDialog.dismiss();
                                                            // On success, both lists are replaced with the
                                                            // server's arrays; the tags are stored on the post and
                                                            // filtered, and the row count changes with them.
                                                            mPostData.put("tag", response.getJSONObject("content").getJSONArray("tag"));
                                                            filterZeroTag();
                                                            mCommentData = response.getJSONObject("content").getJSONArray("comment");
                                                            notifyDataSetChanged();
                                                        } else {
                                                            // Any non-200 code shows a failure toast and leaves
                                                            // the current data untouched.
                                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                                            mProgressDialog.dismiss();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                                    mProgressDialog.dismiss();
                                                    Log.e("TAG", volleyError.getMessage(), volleyError);
                                                }
                                            });
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            builder.create().show();
                        } else {
                            // Prepares the fragment's input bar for a reply: replyId names the
                            // comment being answered, mInputType 1 selects reply mode, and the
                            // hint shows the author's remark when one is set, otherwise their
                            // uname.
                            mFather.replyId = data.getString("id");
                            mFather.inputView.setVisibility(View.VISIBLE);
                            mFather.mInputType = 1;
                            String origin = data.getString("uname");
                            String hint = "回复" + origin + ":";
                            String remark = mUserManager.getRemark(cUid);
                            if (!StringUtils.isBlank(remark)) {
                                hint = "回复" + remark + ":";
                            }
                            mFather.mEtMsg.setHint(hint);
                            mFather.mEtMsg.requestFocus();
                            // The keyboard toggle runs 50 ms later on a Handler for the current
                            // thread, after requestFocus. isShowingInput is set only when that
                            // toggle actually runs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mFather.manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                    mFather.isShowingInput = true;
                                }
                            }, 50);
                            mFather.overlay.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // The footer is shown only on the last comment row.
            if (index == mCommentData.length() - 1) {
                holder.mFooter.setVisibility(View.VISIBLE);
            } else {
                holder.mFooter.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * One header row plus one row per tag and per comment. For example, 2 tags and 3 comments give
     * 6 rows, and with neither the header alone gives 1.
     */
    @Override
    public int getItemCount() {
        return 1 + mTagData.length() + mCommentData.length();
    }

    /**
     * Position 0 is the header, typed by postType: "User", "Voice", or any other value for the
     * image layout. With T tags and C comments, positions 1 to T are tags and T + 1 to T + C are
     * comments. For T = 2 and C = 3, positions 1 and 2 are tags and 3 to 5 are comments. Positions
     * beyond the count fall through to the base class's type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return mPostData.optString("postType").equals(POST_TYPE_USER) ? TYPE_ITEM_HEAD_USER :
                    (mPostData.optString("postType").equals("Voice") ? TYPE_ITEM_HEAD_VOICE : TYPE_ITEM_HEAD);
        }
        if (position > 0 && position < 1 + mTagData.length()) {
            return TYPE_ITEM_TAG;
        }
        if (position > mTagData.length() && position < 1 + mTagData.length() + mCommentData.length()) {
            return TYPE_ITEM_COMM;
        }
        return super.getItemViewType(position);
    }

    /**
     * Holds the image header's views, looked up once by id when the holder is created so
     * bindNormalHead does not search the tree on each bind.
     */
    public static class HeadViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;

        TextView userNameView;

        TextView timeView;

        TextView expandTextView;

        ImageView imgView;

        ImageView tagView;

        View more;

        View textBox;

        View mFooter;

        public HeadViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view.findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            tagView = ((ImageView) view.findViewById(R.id.tag));
            textBox = view.findViewById(R.id.text_box);
            mFooter = view.findViewById(R.id.footer);
            more = view.findViewById(R.id.iv_more);
        }
    }

    /**
     * Holds the voice header's views. playImg must be an ImageView and playTimeTxv a TextView,
     * because bindVoiceHead casts them.
     */
    public static class VoiceHeadViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;

        TextView userNameView;

        TextView timeView;

        TextView expandTextView;

        ImageView imgView;

        TextView loadingTv;

        View more;

        View textBox;

        View mFooter;

        View audioLayout;

        View audioView;

        View playImg;

        View playTimeTxv;

        public VoiceHeadViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view.findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            loadingTv = (TextView) view.findViewById(R.id.loading_text);
            textBox = view.findViewById(R.id.text_box);
            mFooter = view.findViewById(R.id.footer);
            more = view.findViewById(R.id.iv_more);
            audioLayout = view.findViewById(R.id.audio_layout);
            audioView = view.findViewById(R.id.audio_view);
            playImg = view.findViewById(R.id.play_pause_btn);
            playTimeTxv = view.findViewById(R.id.play_time);
        }
    }

    /**
     * Holds the user header's views. imgView shows the avatar a second time, next to the
     * background image.
     */
    public static class UserHeadViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;

        TextView userNameView;

        TextView userName;

        ImageView imgView;

        ImageView imgBg;

        ImageView mIvSex;

        Button btnFollow;

        View mFooter;

        public UserHeadViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            userName = (TextView) view.findViewById(R.id.tv_uname);
            imgView = (ImageView) view.findViewById(R.id.user_avatar);
            imgBg = (ImageView) view.findViewById(R.id.img_bg);
            btnFollow = (Button) view.findViewById(R.id.btn_follow);
            mIvSex = (ImageView) view.findViewById(R.id.iv_sex);
            mFooter = view.findViewById(R.id.footer);
        }
    }

    /**
     * Holds a tag row's views. mAvatarList must be a LinearLayout, because bindTag casts it to add
     * and remove avatar views, and mBtnMore must contain the arrow view with id iv_more.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;

        TextView content;

        TextView num;

        View container;

        View contentContainer;

        View numContainer;

        View mBtnMore;

        View mTopIcon;

        View mFooter;

        View mAvatarList;

        ImageView mIcon;

        public TagViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.tag_container);
            content = (TextView) view.findViewById(R.id.content);
            num = (TextView) view.findViewById(R.id.num);
            contentContainer = view.findViewById(R.id.content_container);
            numContainer = view.findViewById(R.id.num_container);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            mBtnMore = view.findViewById(R.id.btn_more);
            mAvatarList =  view.findViewById(R.id.avatar_list);
            mTopIcon = view.findViewById(R.id.top_ic);
            mFooter = view.findViewById(R.id.footer);
            mIcon = (ImageView)view.findViewById(R.id.ic_type);
        }
    }

    /**
     * Holds a comment row's views. container carries the serialized comment that its click handler
     * reads back.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;

        TextView origin;

        TextView hint;

        TextView target;

        TextView time;

        TextView content;

        View container;

        View topDivider;

        View itemDivider;

        View mTopIcon;

        View mFooter;

        public CommentViewHolder(View view) {
            super(view);
            mImg = (ImageView) view.findViewById(R.id.comment_avatar);
            origin = (TextView) view.findViewById(R.id.origin);
            hint = (TextView) view.findViewById(R.id.reply_hint);
            target = (TextView) view.findViewById(R.id.target);
            time = (TextView) view.findViewById(R.id.comment_time);
            content = (TextView) view.findViewById(R.id.comment_content);
            container = view.findViewById(R.id.comment_container);
            topDivider = view.findViewById(R.id.top_divider);
            itemDivider = view.findViewById(R.id.item_divider);
            mTopIcon = view.findViewById(R.id.top_ic);
            mFooter = view.findViewById(R.id.footer);
        }
    }

    /**
     * URL and status from the last accepted playback event. Status 1 marks currentPlayUrl as
     * playing, and bindVoiceHead compares both with its own URL to pick the icon.
     */
    private String currentPlayUrl = "";
    private int currentPlayStatus = 0;
    /**
     * Public reference to the view most recently stored by a header binder: the post image for
     * image and user headers, and the avatar for voice headers.
     */
    public ImageView imgView;

    /**
     * Records the URL and status from a playback event and rebinds only when either one differs
     * from what is stored, so repeated identical events do not redraw the list. A new URL is
     * stored together with its status, whatever that status is.
     */
    public void setPlayStatus(AudioPlayStatusEvent event) {
        String currentUrl = event.url;
        int status = event.currentStatus;
        if (!currentUrl.equals(currentPlayUrl)) {
            currentPlayUrl = currentUrl;
            currentPlayStatus = status;
            notifyDataSetChanged();
        } else {
            if (status != currentPlayStatus) {
                currentPlayUrl = currentUrl;
                currentPlayStatus = status;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Formats a number of seconds as zero-padded minutes and seconds. For example, 125 gives 2
     * minutes and 5 seconds, so "02:05", and 3725 gives "62:05", since there is no hours field.
     * Once minutes reach 100 the minute part simply grows more digits.
     */
    private String calcPlayTime(int time) {
        String timeStr = "00:00";
        int minute = time/60;
        int second  = time%60;

        String minuteStr = "";
        String secondStr = "";

        if(minute < 10){
            minuteStr = "0" + minute;
        } else {
            minuteStr = minute + "";
        }

        if(second < 10){
            secondStr = "0" + second;
        } else {
            secondStr = second + "";
        }

        if(!minuteStr.equals("") && !secondStr.equals("")){
            return minuteStr + ":" + secondStr;
        }
        return timeStr;
    }
}
