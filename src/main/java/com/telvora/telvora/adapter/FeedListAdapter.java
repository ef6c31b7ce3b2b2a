/*
 * Feeds a RecyclerView with a header row followed by one row per post in a shared JSONArray, so
 * adapter position n shows data index n-1. Each post's postType picks one of three row layouts,
 * and the matching bind method fills the author header, the body (image, voice player or user
 * card), the cached tag strip, a channel or interactivity banner, and an optional pager of
 * recommended users. Click handlers open profile, detail, share, report and remove screens, post
 * tags through PostManager and follow users through UserManager. Several handlers cast the context
 * to Activity, so the adapter must be built with one. The player reports its state through
 * setPlayStatus, which stores the playing URL and status and rebinds every row so voice rows
 * redraw their play or pause button.
 */
package com.telvora.telvora.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.MediaService;
import com.telvora.telvora.R;
import com.telvora.telvora.event.AudioEvent;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.event.UpdateCacheEvent;
import com.telvora.telvora.feed.ConfirmRemoveActivity;
import com.telvora.telvora.feed.ConfirmReportActivity;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.RecommUserListActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.feed.TagWraper;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.research.ResearchDetailActivity;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.TimeUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every bind method hides the views it toggles before filling them, because RecyclerView hands
 * back holders that may still show an earlier post; only what the current post has is turned on
 * again.
 */
public class FeedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Post list shared with the caller and read by index; the recommendation pager and the tag
     * send path write into its objects, so the owner sees those changes without any copy being
     * made.
     */
    private JSONArray mData;
    /**
     * Used as an Activity by most click handlers and by hideInput, which cast it to start
     * activities for a result and to find the focused view.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * One prebuilt tag view per post, aligned by index with mData; tag strips are only shown while
     * both lists have the same size, and rows move these views between themselves instead of
     * inflating new ones.
     */
    private List<View> mTagCache;
    private ImageManager mImageManager;
    private UserManager mUserManager;
    private ChatManager mChatManager;
    /**
     * Logged-in user's id, read once when the adapter is built; compared with each post's uid to
     * choose between the remove and report screens, and sent as the author of new tags.
     */
    private String mUId;
    /**
     * Used by hideInput to close the soft keyboard once the tag dialog goes away.
     */
    private final InputMethodManager mInputMethodManager;

    /**
     * View types returned by getItemViewType; TYPE_HEAD is only used for adapter position 0, the
     * other three depend on the post's postType.
     */
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ITEM_USER = 2;
    private static final int TYPE_ITEM_VOICE = 3;

    /**
     * URL of the audio the player last reported; it starts empty, so no voice row shows a pause
     * button before the first status event arrives.
     */
    private String currentPlayUrl = "";
    private int currentPlayStatus = 0;  // 1表示播放


    /**
     * The managers are built once per adapter from the same context, and the logged-in id is
     * cached here, so a user must already be logged in when the adapter is created.
     */
    public FeedListAdapter(Context context, JSONArray data, List<View> views) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
        mTagCache = views;
        mImageManager = new ImageManager(context);
        mUserManager = new UserManager(context);
        mChatManager = new ChatManager(context);
        mUId = mUserManager.getLoginedUserMod().getId();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout for the type chosen by getItemViewType; each holder class looks up
        // its child views once in its constructor, and the bind methods then only change their
        // content.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_HEAD:
                View head = mInflater.inflate(R.layout.activity_main_feed_recycler_item_new_head, parent, false);
                holder = new HeadViewHolder(head);
                return holder;
            case TYPE_ITEM:
                View view = mInflater.inflate(R.layout.activity_user_page_post_item, parent, false);
                holder = new ItemViewHolder(view);
                return holder;
            case TYPE_ITEM_VOICE:
                view = mInflater.inflate(R.layout.activity_user_page_post_item_voice, parent, false);
                holder = new VoiceItemViewHolder(view);
                return holder;
            case TYPE_ITEM_USER:
                view = mInflater.inflate(R.layout.activity_user_page_post_item_user, parent, false);
                holder = new UserItemViewHolder(view);
                return holder;
            default:
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int viewPosition) {
        // Converts the adapter position to a data index by removing the header row; index -1 is
        // the header, which has nothing to bind. Example: viewPosition 3 binds mData[2].
        int position = viewPosition - 1;
        if (position != -1) {
            // Dispatches on the same type that created the holder, so the casts below always match
            // the holder class.
            switch (getItemViewType(viewPosition)) {
                case TYPE_ITEM:
                    onBindNormalViewHolder((ItemViewHolder) viewHolder, position);
                    break;
                case TYPE_ITEM_USER:
                    onBindUserViewHolder((UserItemViewHolder) viewHolder, position);
                    break;
                case TYPE_ITEM_VOICE:
                    onBindVoiceViewHolder((VoiceItemViewHolder) viewHolder, position);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the horizontal pager of recommended-user cards inside a post row. The holder wrapper
     * is built fresh on each bind around the same layout, so state that must outlive a bind (the
     * bound data object and the page listener) is kept in view tags. recommUsersData is the post
     * object taken from mData, so replacing its recommendFriends array changes the feed data
     * itself.
     */
    private void onBindRecommViewHolder(final RecommItemViewHolder viewHolder, final int position, final JSONObject recommUsersData) {
        // Nothing happens when the post has no recommendFriends array; callers already hide the
        // layout when the array is missing or empty.
        if (recommUsersData.optJSONArray("recommendFriends") != null) {
            // Setup runs while the pager has no adapter or was set up for another post's data
            // object. Later binds of the same post keep the adapter, listeners and data object.
            if (viewHolder.mViewPager.getAdapter() == null || viewHolder.mViewPager.getTag(R.id.view_pager) != recommUsersData) {
                // Records which post object the pager now shows; the next bind compares it by
                // reference, so an equal-looking but different object still triggers a full setup.
                viewHolder.mViewPager.setTag(R.id.view_pager, recommUsersData);
                // The previous post's listener is removed first; without this every new setup
                // would add another listener that keeps reporting pages against the old post's
                // data.
                Object oldPageListener = viewHolder.mViewPager.getTag(R.id.pager_layout);
                if (oldPageListener != null) {
                    viewHolder.mViewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) oldPageListener);
                }
                // One-element array so the follow callback and the page listener, both anonymous
                // classes, can share a flag they are both allowed to change.
                final boolean[] followMove = {false};
                // Keeps every card alive off screen by setting the limit to the card count, so
                // cards are not destroyed and rebuilt while the user swipes back and forth.
                viewHolder.mViewPager.setOffscreenPageLimit(recommUsersData.optJSONArray("recommendFriends").length());
                // Gap of 12.5dp between neighbouring cards, converted to pixels for the current
                // screen density.
                viewHolder.mViewPager.setPageMargin(SizeUtils.dip2px(mContext, 12.5f));
                viewHolder.mViewPager.setAdapter(new PagerAdapter() {
                    // Captured because inside the close button's click listener 'this' refers to
                    // that listener, and the listener must notify this pager adapter after
                    // removing a card.
                    private PagerAdapter instance = this;

                    @Override
                    public int getCount() {
                        // Reads the array from the post on every call, so after the close button
                        // replaces the array the count follows the new, shorter one.
                        return recommUsersData.optJSONArray("recommendFriends").length();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, final int position) {
                        // Builds one card for the user at this index, adds it to the container as
                        // PagerAdapter requires, and returns the card view itself as the page key,
                        // which isViewFromObject matches by identity.
                        final JSONObject user = recommUsersData.optJSONArray("recommendFriends").optJSONObject(position);
                        View itemView = mInflater.inflate(R.layout.page_recommend_item, container, false);
                        container.addView(itemView);
                        View btnClose = itemView.findViewById(R.id.btn_recom_close);
                        TextView username = (TextView) itemView.findViewById(R.id.tv_recom_user_name);
                        TextView num = (TextView) itemView.findViewById(R.id.tv_com_fri_num);
                        final View btnFollow = itemView.findViewById(R.id.follow);
                        ImageView avatar = (ImageView) itemView.findViewById(R.id.iv_recom_avatar);
                        final String uid = user.optString("id");
                        // The card's index is stored on its close button and read back on click;
                        // because getItemPosition returns POSITION_NONE, every card is rebuilt
                        // after a removal and gets its new index.
                        btnClose.setTag(position);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Rebuilds the array without the closed card, e.g. closing index 1
                                // of [A, B, C] leaves [A, C]. The new array replaces the old one
                                // on the post and the pager redraws; when no cards remain the
                                // whole feed is rebound so the row hides its recommendation
                                // layout. The closed user is sent to dislike in every case.
                                int p = (int) v.getTag();
                                JSONArray newData = new JSONArray();
                                for (int i = 0; i < recommUsersData.optJSONArray("recommendFriends").length(); i++) {
                                    if (i != p) {
                                        newData.put(recommUsersData.optJSONArray("recommendFriends").opt(i));
                                    }
                                }
                                try {
                                    // The replacement goes onto the shared post object, which
                                    // getCount, instantiateItem and the page listener all read
                                    // afterwards.
                                    recommUsersData.put("recommendFriends", newData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                instance.notifyDataSetChanged();
                                if (newData.length() == 0) {
                                    FeedListAdapter.this.notifyDataSetChanged();
                                }
                                // The dislike call is made after the local removal, so the card
                                // disappears whether or not the server request succeeds.
                                mUserManager.dislike(uid);
                            }
                        });
                        btnFollow.setTag(uid);
                        btnFollow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A progress dialog stays up until the follow request answers;
                                // every branch of the callback below dismisses it.
                                final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "关注中...");
                                mUserManager.follow(uid, new ResponseListener<Boolean>() {
                                    @Override
                                    public void onSuccess(int code, Boolean aBoolean) {
                                        // A true result means the follow went through: a toast
                                        // confirms it, the pager moves to the next card if one
                                        // exists, and the button switches to the followed image
                                        // with its listener removed so it cannot be tapped again.
                                        if (aBoolean) {
                                            progressDialog.dismiss();
                                            ToastUtils.show(mContext, "关注成功！");
                                            int len = recommUsersData.optJSONArray("recommendFriends").length();
                                            // Example: with 3 cards, following on card 0 or 1
                                            // moves to the next card; following on card 2, which
                                            // is len-1, leaves the pager where it is.
                                            if (position < len - 1) {
                                                // The flag is raised only around setCurrentItem, so
                                                // onPageSelected, which ViewPager calls during that
                                                // move, skips the not-interested report for the card
                                                // the user just followed.
                                                followMove[0] = true;
                                                viewHolder.mViewPager.setCurrentItem(position + 1, true);
                                                followMove[0] = false;
                                            }
                                            btnFollow.setBackgroundResource(R.drawable.ic_btn_recommend_user_followed);
                                            btnFollow.setOnClickListener(null);
                                        } else {
                                            progressDialog.dismiss();
                                            // A false result carries a status code; 408 and 409
                                            // each open a one-line info dialog with its own
                                            // message, and any other code only closes the progress
                                            // dialog without telling the user.
                                            if (code == 408) {
                                                View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                TextView textView = (TextView) dialogView.findViewById(R.id.info);
                                                textView.setText("由于对方的设置，你暂时无法关注Ta");
                                                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
                                                        mContext
                                                ).create();
                                                dialog.setView(dialogView);
                                                dialog.show();
                                                // The info dialog has no buttons; tapping its
                                                // content view is the way it closes.
                                                dialogView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else if (code == 409) {
                                                View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                TextView textView = (TextView) dialogView.findViewById(R.id.info);
                                                textView.setText("关注前请先将Ta解除黑名单");
                                                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
                                                        mContext
                                                ).create();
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
                                        // Network failure closes the progress dialog and shows a
                                        // toast; the follow button keeps its listener so the user
                                        // can try again.
                                        progressDialog.dismiss();
                                        ToastUtils.show(mContext, "网络抽风咯。。。");
                                    }
                                });
                            }
                        });


                        // The len field is shown as delivered, with no formatting or fallback
                        // beyond optString's empty string.
                        username.setText(user.optString("uname"));
                        num.setText(user.optString("len"));
                        mImageManager.displayAvatar(user.optString("avatar"), avatar);
                        // Tapping the avatar opens that user's profile; the uid is read back from
                        // the view tag at click time.
                        avatar.setTag(uid);
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String uid = (String) v.getTag();
                                goToUserPage(uid);
                            }
                        });
                        return itemView;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }

                    @Override
                    public int getItemPosition(Object object) {
                        // Telling the ViewPager that no page keeps its position makes
                        // notifyDataSetChanged destroy and rebuild every card, which lets the
                        // close button shift the remaining cards and refresh their stored indices.
                        return PagerAdapter.POSITION_NONE;
                    }
                });

                // Reports a card as not interesting when the user swipes past it. mCurrentPosition
                // starts at 0, matching a pager that has just received a new adapter and shows its
                // first card.
                final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                    private int mCurrentPosition = 0;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only a forward move by exactly one page marks the card left behind as
                        // not interesting. Swiping back, jumping several pages or the move after a
                        // follow sends nothing.
                        if (mCurrentPosition == position - 1 && !followMove[0]) {
                            // The uid comes from the card being left, mCurrentPosition, not from
                            // the newly selected one. Example: moving from page 2 to page 3
                            // reports the user on card 2.
                            String uid = recommUsersData.optJSONArray("recommendFriends").optJSONObject(mCurrentPosition).optString("id");
                            mUserManager.noInterested(uid);
                        }
                        // Updated on every selection, including backward and programmatic moves,
                        // so the next forward step is measured from the page actually shown.
                        mCurrentPosition = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                // The listener is also kept in a tag on the pager so the next setup for a
                // different post can find it and remove it.
                viewHolder.mViewPager.addOnPageChangeListener(pageListener);
                viewHolder.mViewPager.setTag(R.id.pager_layout, pageListener);

                // The more link opens the full list of recommended users instead of paging through
                // the cards.
                viewHolder.mViewMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToRecomm();
                    }
                });
            }
        }
    }

    /**
     * Opens RecommUserListActivity, passing the list title as a fixed string in the title extra.
     */
    private void goToRecomm() {
        Intent mIntent = new Intent(mContext, RecommUserListActivity.class);
        mIntent.putExtra("title", "可能认识");
        mContext.startActivity(mIntent);
    }

    /**
     * Binds an image post: author header, optional description, the first image sized to the
     * screen, a badge for some post types, the tag strip, tag, share and comment buttons, the
     * channel or interactivity banner and recommended users. A JSONException from any required key
     * stops binding at that point and is only logged, leaving the rest of the row as the reset
     * left it.
     */
    private void onBindNormalViewHolder(ItemViewHolder holder, final int position) {
        JSONObject data = null;
        JSONObject removeInfo;
        try {
            data = mData.getJSONObject(position);
            // Every optional view is hidden first because the holder may still show a previous
            // post; the code below turns on only what this post has.
            holder.expandTextView.setVisibility(View.GONE);
            holder.tagView.setVisibility(View.GONE);
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.noDesc.setVisibility(View.GONE);
            holder.hasDesc.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            // The author's uid is stored on the avatar and read back on click, so the listener
            // works from the view's current tag rather than this bind's locals.
            holder.feedFeelView.setTag(data.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = (String) v.getTag();
                    goToUserPage(uid);
                }
            });
            mImageManager.displayAvatar(data.getString("avatar"), holder.feedFeelView);
            // A local remark for the author, when one is set, replaces the uname from the feed.
            if (StringUtils.isBlank(mUserManager.getRemark(data.getString("uid")))) {
                holder.userNameView.setText(data.getString("uname"));
            } else {
                holder.userNameView.setText(mUserManager.getRemark(data.getString("uid")));
            }
            String postType;
            // A missing or null type counts as follow; only follow posts show their creation time,
            // every other type leaves the time text empty.
            if (!data.isNull("type")) {
                postType = data.getString("type");
            } else {
                postType = "follow";
            }
            holder.timeView.setText("");
            if (postType.equals("follow")) {
                // createdAt must be a numeric string for Long.parseLong; the catch at the end of
                // this method handles only JSONException.
                String time = TimeUtils.timeStrBefore(Long.parseLong(data.getString("createdAt")));
                holder.timeView.setText(time);
            }

            // The more icon is shown by default; bindDataToInterActiveTitle hides it again when a
            // banner supplies its own more button.
            holder.mIvMore.setVisibility(View.VISIBLE);
            // Post id and author id are packed into a JSON string tag, shared by this icon and the
            // banner's more button, and parsed back when either is tapped.
            removeInfo = new JSONObject();
            removeInfo.put("pid", data.getString("id"));
            removeInfo.put("uid", data.getString("uid"));
            holder.mIvMore.setTag(removeInfo.toString());
            holder.mIvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = (String) v.getTag();
                        JSONObject removeJson = new JSONObject(tag);
                        // Own post: open the removal screen for a result with request code 2 and
                        // the data index, so the caller can drop the row. Someone else's post:
                        // open the report screen with the post id as content and type 1.
                        if (removeJson.getString("uid").equals(mUId)) {
                            Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                            intent.putExtra("pid", removeJson.getString("pid"));
                            intent.putExtra("uid", mUId);
                            intent.putExtra("position", position);
                            ((Activity) mContext).startActivityForResult(intent, 2);
                        } else {
                            Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                            intent.putExtra("content", removeJson.getString("pid"));
                            intent.putExtra("uid", mUId);
                            intent.putExtra("type", "1");
                            mContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // A non-empty description shows the text and the hasDesc view, an empty one shows only
            // noDesc; a missing desc key stops binding here.
            String desc = data.getString("desc");
            if (!desc.equals("")) {
                holder.expandTextView.setText(desc);
                holder.expandTextView.setVisibility(View.VISIBLE);
                holder.hasDesc.setVisibility(View.VISIBLE);
            } else {
                holder.noDesc.setVisibility(View.VISIBLE);
            }

            // Only the first entry of img is shown; its f field is the URL and its w and h fields,
            // stored as strings, give the aspect ratio.
            String imgUrl = data.getJSONArray("img").getJSONObject(0).getString("f");
            int height = Integer.parseInt(data.getJSONArray("img").getJSONObject(0).getString("h"));
            int width = Integer.parseInt(data.getJSONArray("img").getJSONObject(0).getString("w"));
            // The image spans the screen minus 20dp and keeps the source ratio. Example: a 1080px
            // screen at density 3 gives 1080-60=1020px wide, and an 800x600 image becomes
            // 1020*600/800 = 765px high.
            int imgWeight = SizeUtils.getScreenWidth(mContext) - SizeUtils.dip2px(mContext, 20);
            int imgHeight = (int) ((float) imgWeight * ((float) height / (float) width));
            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(imgWeight, imgHeight));
            // The loader is given the full screen width as its target size, slightly more than the
            // view's own width.
            mImageManager.displayBigImage(imgUrl, holder.imgView, SizeUtils.getScreenWidth(mContext));

            // bis and hot posts get their own badge image; every other type keeps the badge hidden
            // from the reset above.
            if (postType.equals("bis")) {
                holder.tagView.setImageResource(R.drawable.erdu);
                holder.tagView.setVisibility(View.VISIBLE);
            } else if (postType.equals("hot")) {
                holder.tagView.setImageResource(R.drawable.jingxuan);
                holder.tagView.setVisibility(View.VISIBLE);
            }

            // The tag strip is only shown when the post has tags and the cache has exactly one
            // view per post, so position is a valid index in both lists.
            if (data.getJSONArray("tag").length() > 0 && this.mTagCache != null && mTagCache.size() == mData.length()) {
                holder.tagLayout.setVisibility(View.VISIBLE);
                LinearLayout list = (LinearLayout) holder.tagLayout.findViewById(R.id.tag_list);
                list.removeAllViews();
                // A View can have only one parent, so if the cached view still sits in another
                // row's list, that list is emptied before the view is added here; the other row
                // shows no tags until it is bound again.
                if (this.mTagCache.get(position).getParent() != null) {
                    ((LinearLayout) this.mTagCache.get(position).getParent()).removeAllViews();
                    list.addView(this.mTagCache.get(position));
                } else {
                    list.addView(mTagCache.get(position));
                }

                // The cached view's tag carries the counts as strings; the adapter stores this
                // row's count views and layout into it so code holding the wrapper can update the
                // numbers in place.
                TagWraper tagData = (TagWraper) this.mTagCache.get(position).getTag();
                TextView tagNum = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num);
                TextView upNum = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num);
                TextView commentNum = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num);
                tagNum.setText(tagData.tagNum);
                upNum.setText(tagData.upNum);
                tagData.TvTagNum = tagNum;
                tagData.TvUpNum = upNum;
                tagData.tagLayout = holder.tagLayout;

                // A missing comment array is treated as zero comments.
                JSONArray comments = data.optJSONArray("comment");
                if (comments == null) comments = new JSONArray();

                commentNum.setText(comments.length() + "");

                TextView tagNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num_title);
                TextView upNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num_title);
                TextView commentNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num_title);

                // Each count and its title are hidden when zero. A zero up count also hides the
                // whole strip, overriding the VISIBLE set a few lines above.
                if (comments.length() == 0) {
                    commentNum.setVisibility(View.GONE);
                    commentNumTitle.setVisibility(View.GONE);
                } else {
                    commentNum.setVisibility(View.VISIBLE);
                    commentNumTitle.setVisibility(View.VISIBLE);
                }
                if (tagData.upNum.equals("0")) {
                    upNum.setVisibility(View.GONE);
                    upNumTitle.setVisibility(View.GONE);
                    holder.tagLayout.setVisibility(View.GONE);
                } else {
                    upNum.setVisibility(View.VISIBLE);
                    upNumTitle.setVisibility(View.VISIBLE);
                    holder.tagLayout.setVisibility(View.VISIBLE);
                }
                if (tagData.tagNum.equals("0")) {
                    tagNum.setVisibility(View.GONE);
                    tagNumTitle.setVisibility(View.GONE);
                } else {
                    tagNum.setVisibility(View.VISIBLE);
                    tagNumTitle.setVisibility(View.VISIBLE);
                }
            }

            // The data index is kept as a string tag and parsed back when the dialog sends, so the
            // dialog works on the index this row was last bound to.
            holder.tagBtn.setTag(position + "");
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 发送tag
                    final String index = (String) v.getTag();
                    // The tag input dialog is built from a fresh layout on every tap, so nothing
                    // typed earlier carries over.
                    View dialogView = mInflater.inflate(R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView.findViewById(R.id.tag_text);
                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);

                    // Refreshes the character counter after each edit of the field.
                    tagText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The counter shows half of the calChineseLength value, rounded up,
                            // out of 10, and turns red once the value passes 20. Example: 7 shows
                            // 4/10, 21 shows 11/10 in red.
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = ((textCount + 1) / 2) + "/10";
                            textNum.setText(inputNum);
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });

                    final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    tagText.requestFocus();
                    // The keyboard is requested before the dialog appears and the field already
                    // has focus, so typing can start at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    // However the dialog closes, by cancel, by send or by the system, the keyboard
                    // is hidden through hideInput.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideInput();
                        }
                    });

                    Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
                    Button sendBtn = (Button) dialogView.findViewById(R.id.send_button);
                    // Cancel only closes the dialog; nothing is sent and the post is not touched.
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The trimmed text is checked against the same limit of 20 that turns
                            // the counter red; too long keeps the dialog open and shows a toast.
                            // An empty text passes this check.
                            final String tagContent = tagText.getText().toString().trim();
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                            } else {
                                try {
                                    // The post is read from FeedListFragment.feedData by the
                                    // stored index, not from mData; both must hold the same posts
                                    // in the same order for the tag to be attached to the post the
                                    // user tapped.
                                    final JSONObject item = FeedListFragment.feedData.getJSONObject(Integer.parseInt(index));
                                    final String pId = item.getString("id");
                                    final String oid = item.getString("uid");
                                    // The first image's URL is taken for the chat message that
                                    // tells the owner about the tag.
                                    final String content = item.getJSONArray("img").getJSONObject(0).getString("f");

                                    PostManager postManager = new PostManager(mContext);
                                    // The request carries the post id, the logged-in user as
                                    // author and the tag text; the callbacks run when the response
                                    // arrives, after this click has returned.
                                    postManager.addTag(pId, mUId, tagContent, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // On code 200 the tag object from content is
                                                // appended to the post's tag array, the change is
                                                // posted through updateCacheTag, the dialog closes
                                                // and an addTag analytics event with type 1 is sent.
                                                // Any other code keeps the dialog open and shows the
                                                // duplicate-tag toast.
                                                if (response.getInt("code") == 200) {
                                                    JSONArray tags = item.getJSONArray("tag");
                                                    tags.put(response.getJSONObject("content"));
                                                    updateCacheTag(Integer.valueOf(index), item);
                                                    dialog.dismiss();
                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("type", "1");
                                                    MobclickAgent.onEvent(mContext, "addTag", map);

                                                    // A type 3 chat entry, marked read and counted once,
                                                    // records the tag, post id and image for the post
                                                    // owner; it is only added to the chat list once the
                                                    // owner's name is known.
                                                    final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                    chatMsgMod.setType(3);
                                                    // Time is stored in whole seconds, e.g.
                                                    // 1500000000123 ms becomes 1500000000.
                                                    chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                    chatMsgMod.setRead(true);
                                                    chatMsgMod.setTo(oid);
                                                    chatMsgMod.setFrom(mUId);
                                                    chatMsgMod.setPostId(pId);
                                                    chatMsgMod.setContent("我为你照片创建了TAG");
                                                    chatMsgMod.setPostImg(content);
                                                    chatMsgMod.setTag(tagContent);
                                                    chatMsgMod.setCount(1);
                                                    chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                    // The owner's name comes from the local user cache
                                                    // when present, otherwise from a network fetch; if
                                                    // that fetch fails the chat entry is never added.
                                                    UserMod userMod = mUserManager.getUserMod(oid);
                                                    if (userMod != null) {
                                                        chatMsgMod.setFromName(userMod.getUname());
                                                        mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                    } else {
                                                        mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                            @Override
                                                            public void onSuccess(int code, UserMod userMod) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);

                                                            }

                                                            @Override
                                                            public void onError(VolleyError error) {
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // Any non-200 code, not only a duplicate, lands here
                                                    // with the same toast.
                                                    ToastUtils.show(mContext, "已经有人发过这个标签了哟");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network error keeps the dialog open so the user
                                            // can press send again; the error is also logged.
                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            });

            // The share button carries the post image view and post id; the bitmap is taken from
            // the view at click time, so the image must have finished loading by then.
            holder.shareBtn.setTag(new DataHolder(holder.imgView, data.getString("id")));
            // The author name captured here is the feed uname, not the remark shown in the header.
            final String uname = data.getString("uname");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 分享
                    Intent intent = new Intent(mContext, ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;

                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 按比例压缩，以宽度320为基准
                    int w = 320;
                    // The bitmap's ratio keeps the shared copy proportional. Example: a 1020x765
                    // bitmap becomes 320x240 before JPEG compression at quality 85; the view's
                    // drawable must be a BitmapDrawable for the cast above.
                    double dw = (double) bmp.getWidth();
                    double dh = (double) bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (ratio * w);
                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    // 压缩
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    // The compressed image travels inside the intent as a byte array together with
                    // the post id and author name.
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    mContext.startActivity(intent);
                }
            });

            // The comment button opens the detail screen for result 100 with addComment set, using
            // the data index stored in its tag.
            holder.commentBtn.setTag(position + "");
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 查看评论
                    int position = Integer.parseInt((String) v.getTag());
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });

            // 互动相关
            holder.commentBtn.setVisibility(View.VISIBLE);
            // The banner is bound after the more icon was made visible, so it can hide that icon
            // when it shows its own more button.
            bindDataToInterActiveTitle(position, holder, data, removeInfo);

            // A non-empty recommendFriends array shows the pager inside this row; a new wrapper is
            // built on each bind around the same layout, and the pager's own tags decide whether
            // setup runs again.
            final JSONArray rfData = data.optJSONArray("recommendFriends");
            if (rfData != null && rfData.length() != 0) {
                holder.mRecomLayout.setVisibility(View.VISIBLE);
                onBindRecommViewHolder(new RecommItemViewHolder(holder.mRecomLayout), position, data);
            } else {
                holder.mRecomLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Missing required keys end the bind here; views already set stay, the rest keep their
            // reset state.
            e.printStackTrace();
        }

    }

    /**
     * Binds a voice post like an image post, but the body is the voice background image with a
     * play or pause button that drives MediaService. Which button shows depends on currentPlayUrl
     * and currentPlayStatus, which setPlayStatus updates before rebinding every row.
     */
    private void onBindVoiceViewHolder(final VoiceItemViewHolder holder, final int position) {
        JSONObject data = null;
        JSONObject removeInfo;
        try {
            data = mData.getJSONObject(position);
            // Optional views are reset first, including the loading text, which is shown only
            // after a tap on play and cleared again by the next bind.
            holder.expandTextView.setVisibility(View.GONE);
            holder.loadingTv.setVisibility(View.GONE);
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.noDesc.setVisibility(View.GONE);
            holder.hasDesc.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.feedFeelView.setTag(data.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = (String) v.getTag();
                    goToUserPage(uid);
                }
            });
            mImageManager.displayAvatar(data.getString("avatar"), holder.feedFeelView);
            // The display name is kept in a local because the player handlers pass it on to the
            // service.
            String userName;
            if (StringUtils.isBlank(mUserManager.getRemark(data.getString("uid")))) {
                userName = data.getString("uname");
            } else {
                userName = mUserManager.getRemark(data.getString("uid"));
            }
            holder.userNameView.setText(userName);
            String postType;
            if (!data.isNull("type")) {
                postType = data.getString("type");
            } else {
                postType = "follow";
            }
            // As for image posts, only follow posts show the relative creation time.
            holder.timeView.setText("");
            if (postType.equals("follow")) {
                String time = data.getString("createdAt");
                long createTime = Long.parseLong(time);
                time = TimeUtils.timeStrBefore(createTime);
                holder.timeView.setText(time);
            }

            holder.mIvMore.setVisibility(View.VISIBLE);
            removeInfo = new JSONObject();
            removeInfo.put("pid", data.getString("id"));
            removeInfo.put("uid", data.getString("uid"));
            holder.mIvMore.setTag(removeInfo.toString());
            holder.mIvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = (String) v.getTag();
                        JSONObject removeJson = new JSONObject(tag);
                        if (removeJson.getString("uid").equals(mUId)) {
                            Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                            intent.putExtra("pid", removeJson.getString("pid"));
                            intent.putExtra("uid", mUId);
                            intent.putExtra("position", position);
                            ((Activity) mContext).startActivityForResult(intent, 2);
                        } else {
                            Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                            intent.putExtra("content", removeJson.getString("pid"));
                            intent.putExtra("uid", mUId);
                            intent.putExtra("type", "1");
                            mContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            String desc = data.getString("desc");
            if (!desc.equals("")) {
                holder.expandTextView.setText(desc);
                holder.expandTextView.setVisibility(View.VISIBLE);
                holder.hasDesc.setVisibility(View.VISIBLE);
            } else {
                holder.noDesc.setVisibility(View.VISIBLE);
            }

            // The background image URL comes from the voice object; unlike image posts, the view's
            // size is left as the layout defines it.
            String imgUrl = data.getJSONObject("voice").getString("bgImage");


            mImageManager.displayBigImage(imgUrl, holder.imgView, SizeUtils.getScreenWidth(mContext));


            // 音频相关
            int time = data.getJSONObject("voice").getInt("length");
            // The voice length is a count of seconds turned into mm:ss, e.g. 125 shows as 02:05.
            String playTime = calcPlayTime(time);
            ((TextView) holder.playTimeTxv).setText(playTime);

            final ImageView btn = (ImageView) holder.playImg;
            // The full URL is built from IMG_DOMAIN and the relative voice url; the same string
            // names the track in player events and is compared with currentPlayUrl below.
            final String url = APIManager.IMG_DOMAIN + data.getJSONObject("voice").getString("url");
            final String avatarUrl = data.getString("avatar");
            final String nickName = userName;

            // This row holds the track that is playing: show pause, and a tap posts an AudioEvent
            // with code 2. If the service is no longer running, the tap does nothing.
            if (currentPlayUrl.equals(url) && currentPlayStatus == 1) {
                holder.loadingTv.setVisibility(View.GONE);
                btn.setImageResource(R.drawable.pause);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The author's avatar bitmap is handed to MediaService through its static
                        // field before each event; the avatar view's drawable must be a
                        // BitmapDrawable.
                        MediaService.avatar = ((BitmapDrawable) ((BitmapDrawable) holder.feedFeelView.getDrawable())).getBitmap();
                        if (MediaService.isRunning) {
                            EventBus.getDefault().post(new AudioEvent(url, 2, avatarUrl, nickName));
                        }
                    }
                });
            } else {
                // Not playing here: show play. A tap shows the loading text and either posts an
                // AudioEvent with code 1 to the running service or starts the service.
                btn.setImageResource(R.drawable.play);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.loadingTv.setVisibility(View.VISIBLE);
                        MediaService.avatar = ((BitmapDrawable) ((BitmapDrawable) holder.feedFeelView.getDrawable())).getBitmap();
                        if (MediaService.isRunning) {
                            EventBus.getDefault().post(new AudioEvent(url, 1, avatarUrl, nickName));
                        } else {
                            // Starting the service passes the url and nickName extras; the avatar
                            // travels only through the static field set just above.
                            Intent mIntent = new Intent(mContext, MediaService.class);
                            mIntent.putExtra("url", url);
                            mIntent.putExtra("nickName", nickName);
                            mContext.startService(mIntent);
                        }
                    }
                });
            }

            // Same tag-strip rule as image posts: shown only when the post has tags and the cache
            // holds exactly one view per post.
            JSONArray tagJsonArray = data.getJSONArray("tag");
            if (tagJsonArray.length() > 0 && this.mTagCache != null && mTagCache.size() == mData.length()) {
                holder.tagLayout.setVisibility(View.VISIBLE);
                LinearLayout list = (LinearLayout) holder.tagLayout.findViewById(R.id.tag_list);
                list.removeAllViews();
                // The cached view is detached from any other row's list before being added here,
                // since a view can have only one parent.
                if (this.mTagCache.get(position).getParent() != null) {
                    ((LinearLayout) this.mTagCache.get(position).getParent()).removeAllViews();
                    list.addView(this.mTagCache.get(position));
                } else {
                    list.addView(mTagCache.get(position));
                }

                // The wrapper receives this row's count views and layout so it can later update
                // the numbers shown here.
                TagWraper tagData = (TagWraper) this.mTagCache.get(position).getTag();
                TextView tagNum = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num);
                TextView upNum = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num);
                TextView commentNum = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num);
                tagNum.setText(tagData.tagNum);
                upNum.setText(tagData.upNum);
                tagData.TvTagNum = tagNum;
                tagData.TvUpNum = upNum;
                tagData.tagLayout = holder.tagLayout;

                // A missing comment array counts as zero comments.
                JSONArray comments = data.optJSONArray("comment");
                if (comments == null) comments = new JSONArray();

                commentNum.setText(comments.length() + "");

                TextView tagNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num_title);
                TextView upNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num_title);
                TextView commentNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num_title);

                if (comments.length() == 0) {
                    commentNum.setVisibility(View.GONE);
                    commentNumTitle.setVisibility(View.GONE);
                } else {
                    commentNum.setVisibility(View.VISIBLE);
                    commentNumTitle.setVisibility(View.VISIBLE);
                }
                // A zero up count hides the whole strip even though it was made visible above.
                if (tagData.upNum.equals("0")) {
                    upNum.setVisibility(View.GONE);
                    upNumTitle.setVisibility(View.GONE);
                    holder.tagLayout.setVisibility(View.GONE);
                } else {
                    upNum.setVisibility(View.VISIBLE);
                    upNumTitle.setVisibility(View.VISIBLE);
                    holder.tagLayout.setVisibility(View.VISIBLE);
                }
                if (tagData.tagNum.equals("0")) {
                    tagNum.setVisibility(View.GONE);
                    tagNumTitle.setVisibility(View.GONE);
                } else {
                    tagNum.setVisibility(View.VISIBLE);
                    tagNumTitle.setVisibility(View.VISIBLE);
                }
            }

            // The data index is stored as a string and parsed back when the tag dialog sends.
            holder.tagBtn.setTag(position + "");
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 发送tag
                    final String index = (String) v.getTag();
                    // The tag dialog is built fresh on each tap, with the same counter, keyboard
                    // and limit as for image posts.
                    View dialogView = mInflater.inflate(R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView.findViewById(R.id.tag_text);
                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);

                    tagText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Example: a value of 20 shows 10/10 in the hint color, the largest
                            // value the send button accepts.
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = ((textCount + 1) / 2) + "/10";
                            textNum.setText(inputNum);
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // The dialog asks for the keyboard before it is shown, with focus already in
                    // the text field.
                    final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    tagText.requestFocus();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideInput();
                        }
                    });

                    Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
                    Button sendBtn = (Button) dialogView.findViewById(R.id.send_button);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Send runs the same checks and request as for image posts.
                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only length is checked; an empty tag is sent as is.
                            final String tagContent = tagText.getText().toString().trim();
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                            } else {
                                try {
                                    // The send path reads img[0].f from the post for the chat
                                    // message; when a voice post has no img array, the catch below
                                    // logs it and no tag is sent.
                                    final JSONObject item = FeedListFragment.feedData.getJSONObject(Integer.parseInt(index));
                                    final String pId = item.getString("id");
                                    final String oid = item.getString("uid");
                                    final String content = item.getJSONArray("img").getJSONObject(0).getString("f");

                                    PostManager postManager = new PostManager(mContext);
                                    postManager.addTag(pId, mUId, tagContent, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // Code 200 appends the returned tag to the post,
                                                // posts the cache update, closes the dialog and
                                                // records the analytics event; other codes show the
                                                // duplicate-tag toast.
                                                if (response.getInt("code") == 200) {
                                                    JSONArray tags = item.getJSONArray("tag");
                                                    tags.put(response.getJSONObject("content"));
                                                    updateCacheTag(Integer.valueOf(index), item);
                                                    dialog.dismiss();

                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("type", "1");
                                                    MobclickAgent.onEvent(mContext, "addTag", map);

                                                    // The chat entry for the post owner is type 3,
                                                    // marked read, with the time in seconds.
                                                    final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                    chatMsgMod.setType(3);
                                                    chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                    chatMsgMod.setRead(true);
                                                    chatMsgMod.setTo(oid);
                                                    chatMsgMod.setFrom(mUId);
                                                    chatMsgMod.setPostId(pId);
                                                    chatMsgMod.setContent("我为你照片创建了TAG");
                                                    chatMsgMod.setPostImg(content);
                                                    chatMsgMod.setTag(tagContent);
                                                    chatMsgMod.setCount(1);
                                                    chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                    // Name from the local cache first, else fetched; a
                                                    // failed fetch drops the chat entry.
                                                    UserMod userMod = mUserManager.getUserMod(oid);
                                                    if (userMod != null) {
                                                        chatMsgMod.setFromName(userMod.getUname());
                                                        mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                    } else {
                                                        mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                            @Override
                                                            public void onSuccess(int code, UserMod userMod) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);

                                                            }

                                                            @Override
                                                            public void onError(VolleyError error) {
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    ToastUtils.show(mContext, "已经有人发过这个标签了哟");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network errors leave the dialog open for another
                                            // try.
                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            });

            // Voice shares take the bitmap from the author's avatar view rather than the
            // background image.
            holder.shareBtn.setTag(new DataHolder(holder.feedFeelView, data.getString("id")));
            final String uname = data.getString("uname");
            // voice.name is read at bind time and later sent as voiceDesc; a missing name stops
            // binding here.
            final String voiceDesc = data.getJSONObject("voice").getString("name");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 分享
                    Intent intent = new Intent(mContext, ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;

                    // The avatar bitmap is scaled to 320px wide with its ratio kept, e.g. a
                    // 200x200 avatar becomes 320x320, then JPEG-compressed at quality 85.
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 按比例压缩，以宽度320为基准
                    int w = 320;
                    double dw = (double) bmp.getWidth();
                    double dh = (double) bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (ratio * w);
                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    // 压缩
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    // Voice shares add the description, the full audio URL and type 3 to the same
                    // extras image shares use.
                    intent.putExtra("voiceDesc", voiceDesc);
                    intent.putExtra("voiceUrl", url);
                    intent.putExtra("type", 3);
                    mContext.startActivity(intent);
                }
            });

            // The comment button opens the detail screen for result 100 with addComment set.
            holder.commentBtn.setTag(position + "");
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 查看评论
                    int position = Integer.parseInt((String) v.getTag());
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });
            // 互动相关
            holder.commentBtn.setVisibility(View.VISIBLE);
            // Banner binding comes after the more icon was shown so it can hide that icon when
            // needed.
            bindDataToInterActiveTitle(position, holder, data, removeInfo);

            // Recommended users are shown inside the voice row under the same rule as image rows.
            final JSONArray rfData = data.optJSONArray("recommendFriends");
            if (rfData != null && rfData.length() != 0) {
                holder.mRecomLayout.setVisibility(View.VISIBLE);
                onBindRecommViewHolder(new RecommItemViewHolder(holder.mRecomLayout), position, data);
            } else {
                holder.mRecomLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing required key ends binding here and is only logged.
            e.printStackTrace();
        }
    }

    // 计算播放时间
    private String calcPlayTime(int time) {
        String result = "00:00";
        String minutesStr;
        String secondsStr;
        // Splits the seconds into minutes and seconds and pads each to two digits. Example: 125
        // gives 02:05 and 600 gives 10:00; minutes are not capped, so 6000 gives 100:00.
        int minutes = time / 60;
        int seconds = time % 60;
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
     * Shows at most one banner above a voice post: a channel banner when the post has a channel
     * object, else an interactivity banner when it has interactivity, else neither. Both start
     * hidden because the holder is recycled. With removeInfo, the banner's own more button takes
     * over and the header's more icon is hidden.
     */
    private void bindDataToInterActiveTitle(final int position, final VoiceItemViewHolder holder, JSONObject data, JSONObject removeInfo) {
        holder.mInteractiveLayoutChannel.setVisibility(View.GONE);
        holder.mInteractiveLayout.setVisibility(View.GONE);
        final JSONObject channelData = data.optJSONObject("channel");
        if (channelData != null) {
            // Missing channel fields become empty strings through optString, so the banner still
            // shows, with blank text.
            final String cid = channelData.optString("channelId");
            String channelName = channelData.optString("content");
            String prefix = channelData.optString("prefix");
            String suffix = channelData.optString("suffix");
            holder.mInteractiveLayoutChannel.setVisibility(View.VISIBLE);
            TextView tvChannelName = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_channel_name);
            tvChannelName.setText(channelName);
            // Tapping the channel name opens the channel detail screen for that id.
            tvChannelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToChannelDetail(cid);
                }
            });

            // Prefix and suffix are shown as separate views around the channel name.
            TextView tvPrefix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_prefix);
            TextView tvSuffix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_suffix);
            tvPrefix.setText(prefix);
            tvSuffix.setText(suffix);
            // Without removeInfo the banner's more button is hidden and the header icon stays as
            // the bind method left it.
            if (removeInfo != null) {
                View more = holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel);
                holder.mIvMore.setVisibility(View.GONE);
                more.setTag(removeInfo.toString());
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same remove-or-report choice as the header icon, by comparing the post
                        // author with the logged-in user.
                        try {
                            String tag = (String) v.getTag();
                            JSONObject removeJson = new JSONObject(tag);
                            if (removeJson.getString("uid").equals(mUId)) {
                                Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                intent.putExtra("pid", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("position", position);
                                ((Activity) mContext).startActivityForResult(intent, 2);
                            } else {
                                Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                intent.putExtra("content", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("type", "1");
                                mContext.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel).setVisibility(View.GONE);
            }

        } else if (data.optJSONObject("interactivity") != null) {
            // Shows who interacted with the post, by local remark when one is set, with the name
            // linking to that user's page and desc as the text.
            final JSONObject interactiveData = data.optJSONObject("interactivity");
            if (interactiveData != null) {
                final String iaUid = interactiveData.optString("uid");
                String iaUname = interactiveData.optString("uname");
                String iaDesc = interactiveData.optString("desc");
                holder.mInteractiveLayout.setVisibility(View.VISIBLE);
                TextView tvUname = (TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_username);
                if (StringUtils.isBlank(mUserManager.getRemark(iaUid))) {
                    tvUname.setText(iaUname);
                } else {
                    tvUname.setText(mUserManager.getRemark(iaUid));
                }
                tvUname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToUserPage(iaUid);
                    }
                });

                ((TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_info)).setText(iaDesc);

                // With removeInfo, the interactivity banner's more button replaces the header
                // icon.
                if (removeInfo != null) {
                    View more = holder.mInteractiveLayout.findViewById(R.id.interactive_more);
                    holder.mIvMore.setVisibility(View.GONE);
                    more.setTag(removeInfo.toString());
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String tag = (String) v.getTag();
                                JSONObject removeJson = new JSONObject(tag);
                                if (removeJson.getString("uid").equals(mUId)) {
                                    Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                    intent.putExtra("pid", removeJson.getString("pid"));
                                    intent.putExtra("uid", mUId);
                                    intent.putExtra("position", position);
                                    ((Activity) mContext).startActivityForResult(intent, 2);
                                } else {
                                    Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                    intent.putExtra("content", removeJson.getString("pid"));
                                    intent.putExtra("uid", mUId);
                                    intent.putExtra("type", "1");
                                    mContext.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    // Without removeInfo the banner has no more button.
                    holder.mInteractiveLayout.findViewById(R.id.interactive_more).setVisibility(View.GONE);
                }

            } else {
                holder.mInteractiveLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Variant for user posts. This holder has no header more icon, so nothing is hidden when the
     * banner's more button is used; onBindUserViewHolder passes null removeInfo, so its rows hide
     * the banner's more button.
     */
    private void bindDataToInterActiveTitle(final int position, final UserItemViewHolder holder, JSONObject data, JSONObject removeInfo) {
        holder.mInteractiveLayoutChannel.setVisibility(View.GONE);
        holder.mInteractiveLayout.setVisibility(View.GONE);
        // A channel object takes precedence; interactivity is only read when there is no channel.
        final JSONObject channelData = data.optJSONObject("channel");
        if (channelData != null) {
            final String cid = channelData.optString("channelId");
            String channelName = channelData.optString("content");
            String prefix = channelData.optString("prefix");
            String suffix = channelData.optString("suffix");
            holder.mInteractiveLayoutChannel.setVisibility(View.VISIBLE);
            TextView tvChannelName = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_channel_name);
            tvChannelName.setText(channelName);
            tvChannelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToChannelDetail(cid);
                }
            });

            TextView tvPrefix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_prefix);
            TextView tvSuffix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_suffix);
            tvPrefix.setText(prefix);
            tvSuffix.setText(suffix);
            // Only reached with a non-null removeInfo; the choice between remove and report
            // follows the same rule as in the other variants.
            if (removeInfo != null) {
                View more = holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel);
                more.setTag(removeInfo.toString());
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String tag = (String) v.getTag();
                            JSONObject removeJson = new JSONObject(tag);
                            if (removeJson.getString("uid").equals(mUId)) {
                                Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                intent.putExtra("pid", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("position", position);
                                ((Activity) mContext).startActivityForResult(intent, 2);
                            } else {
                                Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                intent.putExtra("content", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("type", "1");
                                mContext.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                // Null removeInfo hides the channel banner's more button.
                holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel).setVisibility(View.GONE);
            }
        } else if (data.optJSONObject("interactivity") != null) {
            // Interactivity banner with the remark-or-uname rule and a link to the interacting
            // user's profile.
            final JSONObject interactiveData = data.optJSONObject("interactivity");
            if (interactiveData != null) {
                final String iaUid = interactiveData.optString("uid");
                String iaUname = interactiveData.optString("uname");
                String iaDesc = interactiveData.optString("desc");
                holder.mInteractiveLayout.setVisibility(View.VISIBLE);
                TextView tvUname = (TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_username);
                // A remark, when set, replaces the uname sent with the interactivity.
                if (StringUtils.isBlank(mUserManager.getRemark(iaUid))) {
                    tvUname.setText(iaUname);
                } else {
                    tvUname.setText(mUserManager.getRemark(iaUid));
                }
                tvUname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToUserPage(iaUid);
                    }
                });

                ((TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_info)).setText(iaDesc);

                // The more button only works when removeInfo was given.
                if (removeInfo != null) {
                    View more = holder.mInteractiveLayout.findViewById(R.id.interactive_more);
                    more.setTag(removeInfo.toString());
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String tag = (String) v.getTag();
                                JSONObject removeJson = new JSONObject(tag);
                                if (removeJson.getString("uid").equals(mUId)) {
                                    Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                    intent.putExtra("pid", removeJson.getString("pid"));
                                    intent.putExtra("uid", mUId);
                                    intent.putExtra("position", position);
                                    ((Activity) mContext).startActivityForResult(intent, 2);
                                } else {
                                    Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                    intent.putExtra("content", removeJson.getString("pid"));
                                    intent.putExtra("uid", mUId);
                                    intent.putExtra("type", "1");
                                    mContext.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    // Null removeInfo hides the interactivity banner's more button.
                    holder.mInteractiveLayout.findViewById(R.id.interactive_more).setVisibility(View.GONE);
                }

            } else {
                holder.mInteractiveLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Variant for image posts, with the same channel-first order and the same hiding of the header
     * more icon when a banner takes over its menu.
     */
    private void bindDataToInterActiveTitle(final int position, final ItemViewHolder holder, JSONObject data, JSONObject removeInfo) {
        holder.mInteractiveLayoutChannel.setVisibility(View.GONE);
        holder.mInteractiveLayout.setVisibility(View.GONE);
        // With neither channel nor interactivity, both banners stay hidden from the first two
        // lines.
        final JSONObject channelData = data.optJSONObject("channel");
        if (channelData != null) {
            final String cid = channelData.optString("channelId");
            String channelName = channelData.optString("content");
            String prefix = channelData.optString("prefix");
            String suffix = channelData.optString("suffix");
            holder.mInteractiveLayoutChannel.setVisibility(View.VISIBLE);
            TextView tvChannelName = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_channel_name);
            tvChannelName.setText(channelName);
            tvChannelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToChannelDetail(cid);
                }
            });

            TextView tvPrefix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_prefix);
            TextView tvSuffix = (TextView) holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_info_suffix);
            tvPrefix.setText(prefix);
            tvSuffix.setText(suffix);
            // The banner's more button and the header icon share the same packed post and author
            // ids.
            if (removeInfo != null) {
                View more = holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel);
                holder.mIvMore.setVisibility(View.GONE);
                more.setTag(removeInfo.toString());
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String tag = (String) v.getTag();
                            JSONObject removeJson = new JSONObject(tag);
                            if (removeJson.getString("uid").equals(mUId)) {
                                Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                intent.putExtra("pid", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("position", position);
                                ((Activity) mContext).startActivityForResult(intent, 2);
                            } else {
                                Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                intent.putExtra("content", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("type", "1");
                                mContext.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                holder.mInteractiveLayoutChannel.findViewById(R.id.interactive_more_channel).setVisibility(View.GONE);
            }

        } else if (data.optJSONObject("interactivity") != null) {
            // Reached only when interactivity is an object, so its fields are read without another
            // null check.
            JSONObject interactiveData = data.optJSONObject("interactivity");
            final String iaUid = interactiveData.optString("uid");
            String iaUname = interactiveData.optString("uname");
            String iaDesc = interactiveData.optString("desc");
            holder.mInteractiveLayout.setVisibility(View.VISIBLE);
            TextView tvUname = (TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_username);
            if (StringUtils.isBlank(mUserManager.getRemark(iaUid))) {
                tvUname.setText(iaUname);
            } else {
                tvUname.setText(mUserManager.getRemark(iaUid));
            }
            tvUname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUserPage(iaUid);
                }
            });

            ((TextView) holder.mInteractiveLayout.findViewById(R.id.interactive_info)).setText(iaDesc);

            // With removeInfo the header icon is hidden and this banner's more button opens remove
            // or report.
            if (removeInfo != null) {
                View more = holder.mInteractiveLayout.findViewById(R.id.interactive_more);
                holder.mIvMore.setVisibility(View.GONE);
                more.setTag(removeInfo.toString());
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String tag = (String) v.getTag();
                            JSONObject removeJson = new JSONObject(tag);
                            if (removeJson.getString("uid").equals(mUId)) {
                                Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                                intent.putExtra("pid", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("position", position);
                                ((Activity) mContext).startActivityForResult(intent, 2);
                            } else {
                                Intent intent = new Intent(mContext, ConfirmReportActivity.class);
                                intent.putExtra("content", removeJson.getString("pid"));
                                intent.putExtra("uid", mUId);
                                intent.putExtra("type", "1");
                                mContext.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                // Without removeInfo the banner shows no more button.
                holder.mInteractiveLayout.findViewById(R.id.interactive_more).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the channel detail screen with the channel id and isFromFeed passed as the string
     * "true", not as a boolean.
     */
    private void goToChannelDetail(String cid) {
        Intent mIntent = new Intent(mContext, ResearchDetailActivity.class);
        mIntent.putExtra("channelId", cid);
        mIntent.putExtra("isFromFeed", "true");
        mContext.startActivity(mIntent);
    }

    /**
     * Opens a profile; the target id travels as oid, with isFromFeed passed as the string "true".
     */
    private void goToUserPage(String uid) {
        Intent mIntent = new Intent(mContext, UserPageActivity.class);
        mIntent.putExtra("oid", uid);
        mIntent.putExtra("isFromFeed", "true");
        mContext.startActivity(mIntent);
    }

    /**
     * Binds a post about a user: author header, the user's avatar and background card, a follow
     * button reflecting the stored relationship, the tag strip and the tag, share and comment
     * buttons. The banner is bound without removeInfo, so these rows offer no remove or report
     * action.
     */
    private void onBindUserViewHolder(UserItemViewHolder holder, int position) {
        JSONObject data = null;
        try {
            data = mData.getJSONObject(position);
            // Only the tag strip and comment button are reset; this layout has no description,
            // time or badge views.
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.feedFeelView.setTag(data.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = (String) v.getTag();
                    goToUserPage(uid);
                }
            });
            mImageManager.displayAvatar(data.getString("avatar"), holder.feedFeelView);
            // A remark, when set, replaces the name in both the header and the card.
            if (StringUtils.isBlank(mUserManager.getRemark(data.getString("uid")))) {
                holder.userNameView.setText(data.getString("uname"));
                holder.userName.setText(data.getString("uname"));
            } else {
                holder.userNameView.setText(mUserManager.getRemark(data.getString("uid")));
                holder.userName.setText(mUserManager.getRemark(data.getString("uid")));
            }

            // The same avatar URL is loaded twice: small in the header and large on the card.
            mImageManager.displayAvatar(data.getString("avatar"), holder.imgView);
            String bgImg = data.optString("bgImage");
            // A blank bgImage falls back to the bundled feedbg drawable.
            if (!StringUtils.isBlank(bgImg)) {
                mImageManager.displayThumbImage(bgImg, holder.imgBg);
            } else {
                holder.imgBg.setImageResource(R.drawable.feedbg);
            }

            // The card's uid drives both the self check and the follow request.
            final String uid = data.getString("uid");
            // No follow button is shown on the logged-in user's own card.
            if (uid.equals(mUserManager.getLoginedUserMod().getId())) {
                holder.btnFollow.setVisibility(View.GONE);
            } else {
                holder.btnFollow.setVisibility(View.VISIBLE);
                // The old listener is cleared first because a recycled holder may carry the follow
                // listener of another user; only the not-yet-followed branch sets a new one.
                holder.btnFollow.setOnClickListener(null);
                int rela = mUserManager.getRelationship(uid);
                // Relationship 3 and 1 each show grey text with its own label on a transparent
                // background and no action; any other value shows the active follow button.
                if (rela == 3) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("互为好友");
                } else if (rela == 1) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("已关注");
                } else {
                    holder.btnFollow.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                    holder.btnFollow.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.btnFollow.setText("关注");
                    // Following starts from this button only when the stored relationship is
                    // neither 3 nor 1.
                    holder.btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A progress dialog covers the request; every callback branch
                            // dismisses it.
                            final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "关注中...");
                            mUserManager.follow(uid, new ResponseListener<Boolean>() {
                                @Override
                                public void onSuccess(int code, Boolean aBoolean) {
                                    // On success the whole feed is rebound so this button is drawn
                                    // again from getRelationship.
                                    if (aBoolean) {
                                        FeedListAdapter.this.notifyDataSetChanged();
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        // Codes 408 and 409 each open a one-line info dialog with
                                        // its own message, closed by tapping it; other codes only
                                        // close the progress dialog.
                                        if (code == 408) {
                                            View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            TextView textView = (TextView) dialogView.findViewById(R.id.info);
                                            textView.setText("由于对方的设置，你暂时无法关注Ta");
                                            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
                                                    mContext
                                            ).create();
                                            dialog.setView(dialogView);
                                            dialog.show();
                                            dialogView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else if (code == 409) {
                                            View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            TextView textView = (TextView) dialogView.findViewById(R.id.info);
                                            textView.setText("关注前请先将Ta解除黑名单");
                                            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
                                                    mContext
                                            ).create();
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

                                // Network failure shows a toast and leaves the button active.
                                @Override
                                public void onError(VolleyError error) {
                                    progressDialog.dismiss();
                                    ToastUtils.show(mContext, "网络抽风咯。。。");
                                }
                            });
                            // Fetched alongside the follow request only for the clickFollow
                            // analytics event, which records both users' sex when the fetch
                            // answers 200; it runs whether or not the follow succeeds.
                            mUserManager.getUserInfo(uid, new ResponseListener<UserMod>() {
                                @Override
                                public void onSuccess(int code, UserMod userMod) {
                                    if (code == 200) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("mSex", mUserManager.getLoginedUserMod().getSex());
                                        map.put("oSex", userMod.getSex());
                                        MobclickAgent.onEvent(mContext, "clickFollow", map);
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
            // Same tag-strip rule as the other post kinds: tags present and a cache aligned
            // one-to-one with mData.
            if (data.getJSONArray("tag").length() > 0 && this.mTagCache != null && mTagCache.size() == mData.length()) {
                holder.tagLayout.setVisibility(View.VISIBLE);
                LinearLayout list = (LinearLayout) holder.tagLayout.findViewById(R.id.tag_list);
                list.removeAllViews();
                // The cached tag view is moved here from any other row's list, since a view can
                // have only one parent.
                if (this.mTagCache.get(position).getParent() != null) {
                    ((LinearLayout) this.mTagCache.get(position).getParent()).removeAllViews();
                    list.addView(this.mTagCache.get(position));
                } else {
                    list.addView(mTagCache.get(position));
                }

                // Here the wrapper receives the count views but not the layout.
                TagWraper tagData = (TagWraper) this.mTagCache.get(position).getTag();
                TextView tagNum = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num);
                TextView upNum = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num);
                TextView commentNum = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num);
                tagNum.setText(tagData.tagNum);
                upNum.setText(tagData.upNum);
                tagData.TvTagNum = tagNum;
                tagData.TvUpNum = upNum;

                JSONArray comments = data.optJSONArray("comment");
                if (comments == null) comments = new JSONArray();

                commentNum.setText(comments.length() + "");

                TextView tagNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_tag_num_title);
                TextView upNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_up_num_title);
                TextView commentNumTitle = (TextView) holder.tagLayout.findViewById(R.id.tv_comment_num_title);

                if (comments.length() == 0) {
                    commentNum.setVisibility(View.GONE);
                    commentNumTitle.setVisibility(View.GONE);
                } else {
                    commentNum.setVisibility(View.VISIBLE);
                    commentNumTitle.setVisibility(View.VISIBLE);
                }
                // A zero up count hides the whole strip after it was made visible.
                if (tagData.upNum.equals("0")) {
                    upNum.setVisibility(View.GONE);
                    upNumTitle.setVisibility(View.GONE);
                    holder.tagLayout.setVisibility(View.GONE);
                } else {
                    upNum.setVisibility(View.VISIBLE);
                    upNumTitle.setVisibility(View.VISIBLE);
                    holder.tagLayout.setVisibility(View.VISIBLE);
                }
                if (tagData.tagNum.equals("0")) {
                    tagNum.setVisibility(View.GONE);
                    tagNumTitle.setVisibility(View.GONE);
                } else {
                    tagNum.setVisibility(View.VISIBLE);
                    tagNumTitle.setVisibility(View.VISIBLE);
                }
            }

            // The tag dialog follows the same flow as for image posts.
            holder.tagBtn.setTag(position + "");
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 发送tag
                    final String index = (String) v.getTag();
                    View dialogView = mInflater.inflate(R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView.findViewById(R.id.tag_text);
                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);

                    tagText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The counter shows half the value rounded up against 10; above 20 it
                            // turns red.
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = ((textCount + 1) / 2) + "/10";
                            textNum.setText(inputNum);
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // Keyboard requested before show, with focus already in the text field.
                    final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    tagText.requestFocus();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            hideInput();
                        }
                    });

                    Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
                    Button sendBtn = (Button) dialogView.findViewById(R.id.send_button);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Send checks the length, then posts the tag for the post at the stored index.
                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String tagContent = tagText.getText().toString().trim();
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                            } else {
                                try {
                                    // The post is looked up in FeedListFragment.feedData by the
                                    // stored index; its first img entry is needed for the chat
                                    // message.
                                    final JSONObject item = FeedListFragment.feedData.getJSONObject(Integer.parseInt(index));
                                    final String pId = item.getString("id");
                                    final String oid = item.getString("uid");
                                    final String content = item.getJSONArray("img").getJSONObject(0).getString("f");

                                    PostManager postManager = new PostManager(mContext);
                                    postManager.addTag(pId, mUId, tagContent, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // Code 200 appends the tag, posts the cache update,
                                                // closes the dialog and records the event; other
                                                // codes show the duplicate-tag toast.
                                                if (response.getInt("code") == 200) {
                                                    JSONArray tags = item.getJSONArray("tag");
                                                    tags.put(response.getJSONObject("content"));
                                                    updateCacheTag(Integer.valueOf(index), item);
                                                    dialog.dismiss();

                                                    Map<String, String> map = new HashMap<>();
                                                    map.put("type", "1");
                                                    MobclickAgent.onEvent(mContext, "addTag", map);

                                                    // Type 3 chat entry to the post owner, added once
                                                    // the owner's name is known.
                                                    final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                    chatMsgMod.setType(3);
                                                    chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                    chatMsgMod.setRead(true);
                                                    chatMsgMod.setTo(oid);
                                                    chatMsgMod.setFrom(mUId);
                                                    chatMsgMod.setPostId(pId);
                                                    chatMsgMod.setContent("我为你照片创建了TAG");
                                                    chatMsgMod.setPostImg(content);
                                                    chatMsgMod.setTag(tagContent);
                                                    chatMsgMod.setCount(1);
                                                    chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                    // Name from the local cache first, else fetched over
                                                    // the network; a failed fetch drops the chat entry.
                                                    UserMod userMod = mUserManager.getUserMod(oid);
                                                    if (userMod != null) {
                                                        chatMsgMod.setFromName(userMod.getUname());
                                                        mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                    } else {
                                                        mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                            @Override
                                                            public void onSuccess(int code, UserMod userMod) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);

                                                            }

                                                            @Override
                                                            public void onError(VolleyError error) {
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    ToastUtils.show(mContext, "已经有人发过这个标签了哟");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network error keeps the dialog open for another
                                            // send.
                                            Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                            Log.e("TAG", error.getMessage(), error);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Failures before the request are logged and nothing is sent.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            });

            // User posts share the large avatar image from the card.
            holder.shareBtn.setTag(new DataHolder(holder.imgView, data.getString("id")));
            final String uname = data.getString("uname");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 分享
                    Intent intent = new Intent(mContext, ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;

                    // The avatar bitmap is scaled to 320px wide with its ratio kept and
                    // JPEG-compressed at quality 85; e.g. 640x640 becomes 320x320.
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 按比例压缩，以宽度320为基准
                    int w = 320;
                    double dw = (double) bmp.getWidth();
                    double dh = (double) bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (ratio * w);
                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    // 压缩
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    // Same extras as image shares: compressed bytes, post id and author uname.
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    mContext.startActivity(intent);
                }
            });

            // The comment button opens the detail screen for result 100 with addComment set.
            holder.commentBtn.setTag(position + "");
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 查看评论
                    int position = Integer.parseInt((String) v.getTag());
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });

            // 互动相关
            holder.commentBtn.setVisibility(View.VISIBLE);
            // Null removeInfo hides the banner's more button; there is no header more icon on this
            // layout.
            bindDataToInterActiveTitle(position, holder, data, null);

            // Recommended users are shown under the same rule as the other rows.
            final JSONArray rfData = data.optJSONArray("recommendFriends");
            if (rfData != null && rfData.length() != 0) {
                holder.mRecomLayout.setVisibility(View.VISIBLE);
                onBindRecommViewHolder(new RecommItemViewHolder(holder.mRecomLayout), position, data);
            } else {
                holder.mRecomLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 is always the header; other positions read postType from mData[position-1]. User
     * and Voice pick their layouts, and anything else, including a missing field read as an empty
     * string, uses the image layout.
     */
    @Override
    public int getItemViewType(int position) {
        int i = TYPE_ITEM;
        if (position == 0) {
            i = TYPE_HEAD;
        } else {
            String type = mData.optJSONObject(position - 1).optString("postType");
            if (type.equals("User")) {
                i = TYPE_ITEM_USER;
            } else if (type.equals("Voice")) {
                i = TYPE_ITEM_VOICE;
            } else {
                i = TYPE_ITEM;
            }
        }
        return i;
    }

    /**
     * Only posts an UpdateCacheEvent with the data index and the changed post; this method changes
     * no rows itself.
     */
    private void updateCacheTag(int position, JSONObject postData) {
        EventBus.getDefault().post(new UpdateCacheEvent(position, postData));
    }

    /**
     * One more than the post count for the header, so an empty feed still shows the header row.
     */
    @Override
    public int getItemCount() {
        return mData.length() + 1;
    }

    /**
     * The header row holds no bound data; onBindViewHolder skips position 0.
     */
    public class HeadViewHolder extends RecyclerView.ViewHolder {
        public HeadViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for image posts; each child view is looked up once per inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;
        TextView userNameView;
        View mIvMore;
        TextView timeView;
        TextView expandTextView;
        ImageView imgView;
        ImageView tagView;
        View tagLayout;
        View mInteractiveLayout;
        View mInteractiveLayoutChannel;
        View mRecomLayout;
        View tagBtn;
        View commentBtn;
        View shareBtn;
        View noDesc;
        View hasDesc;

        /**
         * Besides the lookups, the constructor sets the row-wide tap listener once, so binds never
         * need to replace it.
         */
        public ItemViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            mIvMore = view.findViewById(R.id.iv_more);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view.findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            tagView = (ImageView) view.findViewById(R.id.tag);
            tagLayout = view.findViewById(R.id.tag_layout);
            mInteractiveLayout = view.findViewById(R.id.interactive_layout);
            mInteractiveLayoutChannel = view.findViewById(R.id.interactive_layout_channel);
            mRecomLayout = view.findViewById(R.id.recomm_friends_layouts);
            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);
            shareBtn = view.findViewById(R.id.user_tag_share);
            noDesc = view.findViewById(R.id.no_desc);
            hasDesc = view.findViewById(R.id.has_desc);

            // A tap elsewhere on the row opens the detail screen for result 100.
            // getAdapterPosition is read at click time, so the index follows moved rows;
            // subtracting one removes the header. Timestamps before and after the start call go to
            // the log.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("time1", System.currentTimeMillis() + "");
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", getAdapterPosition() - 1);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                    Log.e("time2", System.currentTimeMillis() + "");
                }
            });
        }
    }

    /**
     * Thin wrapper around the recommendation layout inside a post row; it is never returned from
     * onCreateViewHolder, only built during binds.
     */
    public class RecommItemViewHolder extends RecyclerView.ViewHolder {
        private ItemViewPager mViewPager;
        private View mViewMore;

        /**
         * The container around the pager, which forwards its touches to the pager.
         */
        private final RelativeLayout viewPagerContainer;
        public RecommItemViewHolder(View view) {
            super(view);
            mViewPager = (ItemViewPager) view.findViewById(R.id.view_pager);
            mViewMore = view.findViewById(R.id.recomm_more);
            viewPagerContainer = (RelativeLayout) view.findViewById(R.id.pager_layout);
            // Touches on the container are handed to the pager, so a swipe that starts beside a
            // card still pages.
            viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mViewPager.dispatchTouchEvent(event);
                }
            });
        }
    }

    /**
     * Holder for voice posts, with the shared post views plus the loading text and audio controls.
     */
    public class VoiceItemViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;
        TextView userNameView;
        View mIvMore;
        TextView timeView;
        TextView expandTextView;
        ImageView imgView;
        TextView loadingTv;
        View tagLayout;
        View mInteractiveLayout;
        View mInteractiveLayoutChannel;
        View mRecomLayout;
        View tagBtn;
        View commentBtn;
        View shareBtn;
        View noDesc;
        View hasDesc;
        View audioLayout;
        View audioView;
        View playImg;
        View playTimeTxv;

        /**
         * The row-wide tap listener is set once here, as for image posts.
         */
        public VoiceItemViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            mIvMore = view.findViewById(R.id.iv_more);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view.findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            loadingTv = (TextView) view.findViewById(R.id.loading_text);
            tagLayout = view.findViewById(R.id.tag_layout);
            mInteractiveLayout = view.findViewById(R.id.interactive_layout);
            mInteractiveLayoutChannel = view.findViewById(R.id.interactive_layout_channel);
            mRecomLayout = view.findViewById(R.id.recomm_friends_layouts);
            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);
            shareBtn = view.findViewById(R.id.user_tag_share);
            noDesc = view.findViewById(R.id.no_desc);
            hasDesc = view.findViewById(R.id.has_desc);

            // Tapping the row opens the detail screen for the current data index with result 100.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("time1", System.currentTimeMillis() + "");
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", getAdapterPosition() - 1);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                    Log.e("time2", System.currentTimeMillis() + "");
                }
            });

            // Audio views are looked up after the tap listener; binding uses playImg and
            // playTimeTxv.
            audioLayout = view.findViewById(R.id.audio_layout);
            audioView = view.findViewById(R.id.audio_view);
            playImg = view.findViewById(R.id.play_pause_btn);
            playTimeTxv = view.findViewById(R.id.play_time);
        }
    }

    /**
     * Holder for user posts: a second name view, a large avatar, a background image and a follow
     * button, but no time, description or more icon.
     */
    public class UserItemViewHolder extends RecyclerView.ViewHolder {
        ImageView feedFeelView;
        TextView userNameView;
        TextView userName;
        ImageView imgView;
        ImageView imgBg;
        Button btnFollow;
        ImageView mIvSex;
        View tagLayout;
        View mInteractiveLayout;
        View mInteractiveLayoutChannel;
        View mRecomLayout;
        View tagBtn;
        View commentBtn;
        View shareBtn;

        /**
         * Looks up each child view once; the row-wide tap listener is added at the end.
         */
        public UserItemViewHolder(View view) {
            super(view);
            feedFeelView = (ImageView) view.findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            userName = (TextView) view.findViewById(R.id.tv_uname);
            imgView = (ImageView) view.findViewById(R.id.user_avatar);
            imgBg = (ImageView) view.findViewById(R.id.img_bg);
            btnFollow = (Button) view.findViewById(R.id.btn_follow);
            mIvSex = (ImageView) view.findViewById(R.id.iv_sex);
            tagLayout = view.findViewById(R.id.tag_layout);
            mInteractiveLayout = view.findViewById(R.id.interactive_layout);
            mInteractiveLayoutChannel = view.findViewById(R.id.interactive_layout_channel);
            mRecomLayout = view.findViewById(R.id.recomm_friends_layouts);
            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);
            shareBtn = view.findViewById(R.id.user_tag_share);

            // Tapping the row opens the detail screen for the current data index with result 100.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("time1", System.currentTimeMillis() + "");
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", getAdapterPosition() - 1);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                    Log.e("time2", System.currentTimeMillis() + "");
                }
            });
        }
    }

    /**
     * Pairs the image view to share with the post id; it is stored as the share button's tag so
     * the click handler reads both at click time.
     */
    public class DataHolder {
        public ImageView mImageView;
        public String mId;

        public DataHolder(ImageView imageView, String id) {
            mImageView = imageView;
            mId = id;
        }
    }

    /**
     * Hides the soft keyboard after the tag dialog closes. Work is only scheduled when some view
     * has focus and a window; after 50ms the focus is read again and the keyboard is hidden from
     * whichever view holds it then.
     */
    private void hideInput() {
        View focus = ((Activity) mContext).getCurrentFocus();
        if (focus != null && focus.getWindowToken() != null) {
            // The Handler uses the looper of the calling thread; the dismiss listener runs on the
            // main thread, so the delayed runnable runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Focus is read again at run time because it can change during the 50ms wait;
                    // with no focused view nothing is hidden.
                    View current = ((Activity) mContext).getCurrentFocus();
                    if (current != null) {
                        mInputMethodManager.hideSoftInputFromWindow(
                                current.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }, 50);
        }
    }

    /**
     * Called with each player status event. A new URL always replaces the stored pair and rebinds
     * every row; the same URL does so only when the status changed. Example: (a,1) then (a,1)
     * rebinds once; (a,1) then (b,1) rebinds twice, moving the pause icon from a's row to b's.
     */
    public void setPlayStatus(AudioPlayStatusEvent event) {
        String tempUrl = event.url;
        int tempPlayStatus = event.currentStatus;
        // 以下代码，判断是否是同一个录音
        if (!tempUrl.equals(currentPlayUrl)) {
            // Storing URL and status together keeps the voice bind's equality check and status
            // check in step.
            currentPlayUrl = tempUrl;
            currentPlayStatus = tempPlayStatus;
            // notifyDataSetChanged rebinds every row, not only the voice rows whose button
            // changes.
            notifyDataSetChanged();
        } else {
            if (tempPlayStatus != currentPlayStatus) {
                currentPlayUrl = tempUrl;
                currentPlayStatus = tempPlayStatus;
                notifyDataSetChanged();
            }
        }
    }
}
