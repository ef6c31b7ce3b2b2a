/*
 * Backs a ListView of posts and user cards held in one JSONArray, picking an image, voice or user
 * layout from each item's postType field. getView inflates or reuses a row, caches its holder in
 * the row's tag, and hands the position to one of three bind methods. Each bind method reads the
 * JSON object and wires handlers for the avatar, the more menu, tag likes, tag creation, sharing
 * and comments. Tag changes go through PostManager and, on success, are written back into the same
 * JSON objects held by mData and the TagCloud, which is then redrawn. Voice rows compare their URL
 * with the playback URL and status that setPlayStatus records before it refreshes the list.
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
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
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
import com.telvora.telvora.feed.ConfirmRemoveActivity;
import com.telvora.telvora.feed.ConfirmReportActivity;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.userpage.TagCloud;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.TimeUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are JSONObjects taken straight from mData, and getItemId returns the position, so ids
 * shift whenever the array is replaced or reordered.
 */
public class UserPageListAdapter extends BaseAdapter {

    /**
     * Used to inflate views, start activities and the media service, and show dialogs. Several
     * handlers and hideInput cast it to Activity, so it has to be an Activity for those clicks and
     * dismissals to work.
     */
    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * The rows' backing array. Bind methods keep references to its objects and write into them
     * (like counts, favored flags, new tags), and getData hands out this same instance.
     */
    private JSONArray mData;
    /**
     * One loader per adapter, used for avatars, the large post images and user-card backgrounds.
     */
    private ImageManager mImageManager;
    /**
     * Supplies the logged-in user, local remarks, cached UserMods and relationships, and performs
     * follow and profile requests.
     */
    private UserManager mUserManager;

    /**
     * View type ids returned by getItemViewType. They must stay in 0..getViewTypeCount()-1,
     * because ListView keeps one recycle pool per id.
     */
    private static final int TYPE_ITEM_IMAGE = 0;
    private static final int TYPE_ITEM_VOICE = 1;
    private static final int TYPE_ITEM_USER = 2;
    /**
     * Id of the logged-in user, read once in the constructor. It decides between remove and
     * report, whose name to show, and is sent as the acting user in every tag request. A login
     * change after construction is not seen.
     */
    private String mUId;
    /**
     * Looked up once in the constructor so hideInput can close the soft keyboard without fetching
     * the service each time.
     */
    private final InputMethodManager mInputMethodManager;

    /**
     * Last voice URL and status passed in through setPlayStatus. A voice row whose full URL equals
     * currentPlayUrl while the status is 1 shows the pause icon. The empty start value matches no
     * row until the first event arrives.
     */
    private String currentPlayUrl = "";
    private int currentPlayStatus = 0;
    /**
     * Receives the chat entries built after a successful tag like or tag creation.
     */
    private ChatManager mChatManager;

    /**
     * Creates its own ImageManager, UserManager and ChatManager from the context and keeps the
     * given array by reference. getLoginedUserMod must already return a user here, because its id
     * is read immediately.
     */
    public UserPageListAdapter(Context context, JSONArray data) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mData = data;
        mImageManager = new ImageManager(mContext);
        mUserManager = new UserManager(mContext);
        mChatManager = new ChatManager(context);
        // Caching the id here means later login state changes do not reach rows bound by this
        // adapter.
        mUId = mUserManager.getLoginedUserMod().getId();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns the live array, so a caller that edits it must then call notifyDataSetChanged or
     * updateData for the list to redraw.
     */
    public JSONArray getData() {
        return mData;
    }

    /**
     * Fills a recycled voice row for mData[position]. It resets optional views, then sets author,
     * time, description, cover image, play button, tag cloud with like/unlike and add, share, and
     * comment entry. A JSONException from a missing required key stops binding at that step and is
     * only logged, so the rest of the row keeps what the reset or its previous item left.
     */
    public void onBindVoiceItemViewHolder(VoiceItemViewHolder viewHolder, final int position) {
        try {
            final VoiceItemViewHolder holder = (VoiceItemViewHolder) viewHolder;
            final JSONObject postData = mData.getJSONObject(position);

            // Rows are reused across positions, so each optional view is hidden first and shown
            // again only where this item's data calls for it. Without the reset, a previous item's
            // description or loading text could stay visible.
            holder.expandTextView.setVisibility(View.GONE);
            holder.loadingTv.setVisibility(View.GONE);
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.noDesc.setVisibility(View.GONE);
            holder.hasDesc.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);

            // The uid travels in the view tag instead of being captured, so the click always reads
            // the value from the item last bound to this recycled view.
            holder.feedFeelView.setTag(postData.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 去查看用户页面
                    String uid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", uid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    mContext.startActivity(mIntent);
                }
            });

            // The avatar loads asynchronously. Its drawable is later read by the play and share
            // handlers, which cast it to BitmapDrawable.
            mImageManager.displayAvatar(postData.getString("avatar"),
                    holder.feedFeelView);
            // Own posts show the logged-in user's current name. Other authors show the local
            // remark when it is not blank, and otherwise the uname sent with the post.
            if (postData.getString("uid").equals(mUId)) {
                holder.userNameView.setText(mUserManager.getLoginedUserMod()
                        .getUname());
            } else {
                if (StringUtils.isBlank(mUserManager.getRemark(postData
                        .getString("uid")))) {
                    holder.userNameView.setText(postData.getString("uname"));
                } else {
                    holder.userNameView.setText(mUserManager
                            .getRemark(postData.getString("uid")));
                }
            }

            // A missing or JSON-null type counts as a followed-feed post. Only that case fills in
            // the relative time. Every other type leaves the time view empty after the clear on
            // the next line.
            String postType;
            if (!postData.isNull("type")) {
                postType = postData.getString("type");
            } else {
                postType = "follow";
            }
            holder.timeView.setText("");
            if (postType.equals("follow")) {
                // createdAt arrives as a string of digits. A non-numeric value throws
                // NumberFormatException, which is not a JSONException and so leaves this method
                // uncaught.
                String time = postData.getString("createdAt");
                long createTime = Long.parseLong(time);
                time = TimeUtils.timeStrBefore(createTime);
                holder.timeView.setText(time);
            }

            // The more button's tag carries the post id and author uid as a JSON string. It is
            // rebuilt on every bind so a reused row never acts on an earlier post.
            JSONObject removeInfo = new JSONObject();
            removeInfo.put("pid", postData.getString("id"));
            removeInfo.put("uid", postData.getString("uid"));
            holder.mIvMore.setTag(removeInfo.toString());
            holder.mIvMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String tag = (String) v.getTag();

                        JSONObject removeJson = new JSONObject(tag);

                        // If the current user wrote the post, the remove confirmation opens with
                        // request code 2 and receives the pid, uid and the captured position.
                        // Otherwise the report screen opens with the post id as its content and
                        // type "1", and no result is awaited.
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
            //for展开截断的内容
            String desc = postData.getString("desc");
            // An empty string shows the no-description placeholder instead of the text. A missing
            // desc key throws before this check and stops the rest of the bind.
            if (!desc.equals("")) {

                holder.expandTextView.setText(desc);
                holder.expandTextView.setVisibility(View.VISIBLE);
                holder.hasDesc.setVisibility(View.VISIBLE);
            } else {
                holder.noDesc.setVisibility(View.VISIBLE);
            }


            // The cover image comes from the voice object's bgImage and is loaded at full screen
            // width. Unlike image rows, no explicit size is set, so the layout decides its height.
            String imgUrl = postData.getJSONObject("voice").getString("bgImage");
            mImageManager.displayBigImage(imgUrl, holder.imgView, SizeUtils.getScreenWidth(mContext));

            // 播放器图标
            final int time = postData.getJSONObject("voice").getInt("length");
            String playTime = calcPlayTime(time);
            ((TextView) holder.playTimeTxv).setText(playTime);

            final ImageView btn = (ImageView)holder.playImg;
            // The stream URL is APIManager.IMG_DOMAIN followed by the voice's relative path. This
            // full string is what gets compared with currentPlayUrl and sent to the player.
            final String url = APIManager.IMG_DOMAIN
                    + postData.getJSONObject("voice").getString("url");
            final String avatarUrl = postData.getString("avatar");
            // Reads the name just displayed, remark or uname, so this line has to stay after the
            // name-setting block above.
            final String nickName = (String)holder.userNameView.getText();

            // Only a row whose URL matches the reported one while the status is 1 shows pause. Any
            // other row, including the same URL in another status, shows play. setPlayStatus
            // refreshes the list, so this choice is made again whenever playback changes.
            if (currentPlayUrl.equals(url) && currentPlayStatus == 1) {
                holder.loadingTv.setVisibility(View.GONE);
                btn.setImageResource(R.drawable.pause);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The avatar bitmap reaches MediaService through a static field set before
                        // the event is posted, so the avatar view must hold a BitmapDrawable at
                        // click time.
                        MediaService.avatar = ((BitmapDrawable) holder.feedFeelView.getDrawable())
                                .getBitmap();
                        // Posts action code 2 for this URL over EventBus only while the service is
                        // running. When it is not running, this tap does nothing.
                        if (MediaService.isRunning)
                            EventBus.getDefault().post(new AudioEvent(url, 2, avatarUrl, nickName));
                    }
                });
            } else {
                btn.setImageResource(R.drawable.play);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The loading text appears immediately and stays until the row is bound
                        // again, since each bind hides it at the top.
                        holder.loadingTv.setVisibility(View.VISIBLE);
                        MediaService.avatar = ((BitmapDrawable) holder.feedFeelView.getDrawable())
                                .getBitmap();
                        // A running service gets action code 1 over EventBus along with the avatar
                        // URL and name. Otherwise the service is started with just the url and
                        // nickName extras.
                        if (MediaService.isRunning)
                            EventBus.getDefault().post(new AudioEvent(url, 1, avatarUrl, nickName));
                        else {
                            Intent mIntent = new Intent(mContext, MediaService.class);
                            mIntent.putExtra("url", url);
                            mIntent.putExtra("nickName", nickName);
                            mContext.startService(mIntent);
                        }
                    }
                });
            }

            // 标签
            JSONArray tagJsonArray = postData.getJSONArray("tag");
            holder.tagLayout.setVisibility(View.VISIBLE);
            LinearLayout list = (LinearLayout) holder.tagLayout
                    .findViewById(R.id.tag_list);
            final TagCloud tagCloud = new TagCloud(mContext, tagJsonArray, list);
            // These first counts come from the raw array. onTagCloudCreated replaces the tag count
            // and hot number with values based on the filtered list.
            holder.upNum.setText("" + tagCloud.getHotNum());
            holder.tagNum.setText("" + tagJsonArray.length());
            // The post must hold a comment array, even an empty one, because optJSONArray returns
            // null when the key is missing or is not an array.
            holder.commentNum.setText(""
                    + postData.optJSONArray("comment").length());
            // With no comments, both the number and its title are hidden, so a post never shows a
            // count of zero.
            if (postData.optJSONArray("comment").length() == 0) {
                holder.commentNum.setVisibility(View.GONE);
                holder.commentNumTitle.setVisibility(View.GONE);
            } else {
                holder.commentNum.setVisibility(View.VISIBLE);
                holder.commentNumTitle.setVisibility(View.VISIBLE);
            }
            // Final copies of the holder views for the callback. Each bind creates a new TagCloud,
            // so the callback updates the row it was made for.
            final TextView mTagNum = holder.tagNum;
            final TextView mTagUpNum = holder.upNum;
            final View mTagView3 = holder.tagLayout;
            tagCloud.setOnTagCloudCreateListener(new TagCloud.OnTagCloudCreateListener() {

                @Override
                public void onTagCloudCreated(TagCloud tagCloud) {
                    // Tags whose num is "0" are left out before counting. For example, nums 2, 0
                    // and 5 give a count of 2, and an empty result hides the whole tag area.
                    JSONArray tags = tagCloud.getData();

                    tags = filterZeroTag(tags);

                    mTagNum.setText("" + tags.length());
                    mTagUpNum.setText("" + tagCloud.getHotNum());
                    if (tags == null || tags.length() == 0) {
                        mTagView3.setVisibility(View.GONE);
                    } else {
                        mTagView3.setVisibility(View.VISIBLE);
                    }
                }
            });
            tagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {

                @Override
                public void onClickTag(final JSONArray tags, int position,
                                       final TagCloud tagCloud) {
                    try {
                        final JSONObject tagData = tags.getJSONObject(position);
                        // isFavored is read as the string "true" or "false". A tag without it
                        // throws, the catch at the end logs it, and the tap has no effect.
                        String isFavored = tagData.getString("isFavored");
                        if (isFavored != null) {

                            // 自己的活动专属标签不能取消
                            if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {
                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            } else {
                                // A liked tag asks for confirmation before unliking. An unliked
                                // tag sends the like at once.
                                if (isFavored.equals("true")) {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage("您确定要取消对这个标签的赞吗？")
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                PostManager pm = new PostManager(
                                                                        mContext);
                                                                // Sends the tag id and current user. Local state
                                                                // changes only if the response's code field is 200.
                                                                pm.downTag(tagData.getString("id"),
                                                                        mUId,
                                                                        new Response.Listener<JSONObject>() {

                                                                            @Override
                                                                            public void onResponse(
                                                                                    JSONObject response) {
                                                                                try {
                                                                                    Log.e("test", response.toString());
                                                                                    if (response.getInt("code") == 200) {
                                                                                        // The server's count replaces the local num, so the
                                                                                        // number shown matches the server even if others
                                                                                        // liked or unliked in between. initView then redraws
                                                                                        // from the updated array.
                                                                                        String upNum = response
                                                                                                .getJSONObject(
                                                                                                        "content")
                                                                                                .getString("num");
                                                                                        tagData.put("num", upNum);
                                                                                        tagData.put("isFavored", "false"); //告诉adapter自己本地要取消赞了
                                                                                        tagCloud
                                                                                                .initView();
                                                                                        // Records the addTag event through MobclickAgent
                                                                                        // with type 0, the value the like path also sends.
                                                                                        // Creating a tag sends type 1.
                                                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                                                        map.put("type", "0");
                                                                                        MobclickAgent
                                                                                                .onEvent(mContext,
                                                                                                        "addTag",
                                                                                                        map);
                                                                                    }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        },
                                                                        new Response.ErrorListener() {

                                                                            @Override
                                                                            public void onErrorResponse(
                                                                                    VolleyError error) {
                                                                                // A network failure only shows a toast and logs. The
                                                                                // tag's local state is untouched, so it still shows
                                                                                // as liked.
                                                                                Toast.makeText(
                                                                                        mContext,
                                                                                        "网络错误,取消失败",
                                                                                        Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                                Log.e("TAG",
                                                                                        error.getMessage(),
                                                                                        error);

                                                                            }
                                                                        }
                                                                );
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("点错了", null)
                                            .show();
                                } else {
                                    try {
                                        PostManager pm = new PostManager(mContext);
                                        // Sends a like for the tag. num and isFavored change
                                        // locally only after a 200 response, so a failed request
                                        // leaves the cloud as it was.
                                        pm.upTag(tagData.getString("id"), mUId,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(
                                                            JSONObject response) {
                                                        try {
                                                            if (response.getInt("code") == 200) {
                                                                String upNum = response.getJSONObject("content").getString("num");
                                                                tagData.put("num", upNum);
                                                                tagData.put("isFavored", "true");
                                                                tagCloud.initView();

                                                                HashMap<String, String> map = new HashMap<String, String>();
                                                                map.put("type", "0");
                                                                MobclickAgent
                                                                        .onEvent(mContext,
                                                                                "addTag",
                                                                                map);
                                                                // After a successful like, a chat entry is built
                                                                // with the post author as recipient and the current
                                                                // user as sender. It carries the post id, the first
                                                                // img entry's f path, the tag text and the new
                                                                // count, with a timestamp in seconds. A post without
                                                                // an img array throws here, after the tag update has
                                                                // already been applied, and no entry is added.
                                                                final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                                chatMsgMod.setType(3);
                                                                chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                                chatMsgMod.setRead(true);
                                                                chatMsgMod.setTo(postData.getString("uid"));
                                                                chatMsgMod.setFrom(mUId);
                                                                chatMsgMod.setPostId(postData.getString("id"));
                                                                chatMsgMod.setContent("我赞了你照片上的标签");
                                                                chatMsgMod.setPostImg(postData.getJSONArray("img").getJSONObject(0).getString("f"));
                                                                chatMsgMod.setTag(tagData.getString("content"));
                                                                chatMsgMod.setCount(Integer.valueOf(upNum));
                                                                // The author's UserMod is looked up in the local
                                                                // cache first. On a miss it is fetched, and the
                                                                // entry is added only when that fetch succeeds; a
                                                                // failed fetch adds nothing.
                                                                UserMod userMod = mUserManager.getUserMod(postData.getString("uid"));
                                                                chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                                if (userMod != null) {
                                                                    chatMsgMod.setFromName(userMod.getUname());
                                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                } else {
                                                                    mUserManager.getUserInfo(postData.getString("uid"), new ResponseListener<UserMod>() {
                                                                        @Override
                                                                        public void onSuccess(int responseCode, UserMod response) {
                                                                            chatMsgMod.setFromName(response.getUname());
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
                                                },
                                                new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error) {
                                                        Toast.makeText(
                                                                mContext,
                                                                "网络错误,发送失败",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        Log.e("TAG",
                                                                error.getMessage(),
                                                                error);

                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Both listeners are attached before initView draws the cloud, so whatever initView
            // triggers reaches them for this bind.
            tagCloud.initView();
            // The position is stored as a string tag. The voice handler below does not read it and
            // captures postData directly.
            holder.tagBtn.setTag("" + position);
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new dialog view is inflated on every tap, so text typed into an earlier
                    // dialog never carries over.
                    View dialogView = mInflater.inflate(
                            R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView
                            .findViewById(R.id.tag_text);

                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);
                    tagText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // The counter shows half the measured length, rounded up, out of 10.
                            // For example, a measured 7 gives (7+1)/2 = 4, shown as 4/10, and 21
                            // gives 11/10.
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = (textCount + 1) / 2 + "/10";
                            textNum.setText(inputNum);
                            // Going over 20 only turns the counter red. The send handler enforces
                            // the same limit with a toast.
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // The dialog is created bare and given the custom view. The EditText is
                    // focused and SOFT_INPUT_STATE_VISIBLE is set before show, so the keyboard
                    // opens with the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .create();
                    tagText.requestFocus();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    // Every way of closing, whether cancel, successful send or back, ends in
                    // hideInput, so the keyboard does not stay up over the list.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dl) {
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
                    sendBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Trimmed text is measured the same way as the counter. Over 20 the
                            // send is refused and the dialog stays open. An empty string passes
                            // this check and is sent.
                            final String tagContent = tagText.getText().toString().trim();
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                                return;
                            } else {
                                try {
                                    final String pId = postData.getString("id");
                                    final String oid = postData.getString("uid");
                                    // The chat entry built later needs the first img entry's f
                                    // path. A post without an img array throws here before addTag
                                    // is called, so nothing is sent and the dialog stays open.
                                    final String content = postData.getJSONArray("img").getJSONObject(0).getString("f");
                                    PostManager pm = new PostManager(mContext);

                                    // A code of 200 means the tag was created. Any other code
                                    // shows the already-exists toast and keeps the dialog open so
                                    // the text can be changed.
                                    pm.addTag(pId, mUId,
                                            tagContent,
                                            new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(
                                                        JSONObject response) {
                                                    try {
                                                        if (response
                                                                .getInt("code") == 200) {
                                                            // The server's new tag object is appended to the
                                                            // post's own tag array, which the TagCloud holds, so
                                                            // initView shows it without reloading the list. The
                                                            // dialog closes only after this step.
                                                            postData.getJSONArray("tag").put(response.getJSONObject("content"));
                                                            tagCloud.initView();
                                                            dialog.dismiss();
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", "1");
                                                            MobclickAgent
                                                                    .onEvent(mContext,
                                                                            "addTag",
                                                                            map);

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
                                                            // A newly created tag starts the chat entry's count
                                                            // at 1, while the like path uses the count returned
                                                            // by the server.
                                                            chatMsgMod.setCount(1);
                                                            chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                            UserMod userMod = mUserManager.getUserMod(oid);
                                                            if (userMod != null) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                            } else {
                                                                mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                                    @Override
                                                                    public void onSuccess(int responseCode, UserMod response) {
                                                                        chatMsgMod.setFromName(response.getUname());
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
                                            },
                                            new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(
                                                        VolleyError error) {
                                                    Toast.makeText(
                                                            mContext,
                                                            "网络错误,发送失败",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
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

            // 分享
            holder.shareBtn.setTag(new DataHolder(holder.feedFeelView, postData.getString("id")));
            final String uname = postData.getString("uname");
            // Voice rows also give the share screen the voice name and, at click time, the full
            // stream URL built above.
            final String voiceDesc = postData.getJSONObject("voice").getString("name");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext,
                            ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;
                    // The shared picture is whatever the view shows at click time, and its
                    // drawable must be a BitmapDrawable.
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable())
                            .getBitmap();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The copy is scaled to a fixed 320-pixel width keeping the aspect ratio, then
                    // encoded as JPEG at quality 85 into the byte array sent as an extra. For
                    // example, 640x480 gives a ratio of 0.75 and a 320x240 copy.
                    int w = 320;
                    double dw = bmp.getWidth();
                    double dh = bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (w * ratio);

                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    final byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    intent.putExtra("voiceDesc", voiceDesc);
                    intent.putExtra("voiceUrl", url);
                    // This row sends type 3 together with the voice extras. Image and user rows
                    // send neither.
                    intent.putExtra("type", 3);
                    mContext.startActivity(intent);
                }
            });

            // The comment button sends the whole array serialized as a string, the position and
            // addComment true, and waits for request code 100. The detail screen works on that
            // string copy, not on mData.
            holder.commentBtn.setTag("" + position);
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt((String) v.getTag());

                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("feedData", mData.toString());
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 4);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });
            // Made visible only after every step above succeeded. An exception earlier leaves it
            // hidden from the reset.
            holder.commentBtn.setVisibility(View.VISIBLE);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fills an image-post row. Author, time, more menu, description, tags, share and comment are
     * wired the same way as in voice rows. In addition, the image view is sized from the image's
     * dimensions and a corner badge marks bis and hot posts.
     */
    public void onBindItemViewHolder(ImageItemViewHolder viewHolder, final int position) {
        try {
            final ImageItemViewHolder holder = (ImageItemViewHolder) viewHolder;
            final JSONObject postData = mData.getJSONObject(position);

            // The reset also hides the corner badge, which only bis and hot posts switch back on
            // further down.
            holder.expandTextView.setVisibility(View.GONE);
            holder.tagView.setVisibility(View.GONE);
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.noDesc.setVisibility(View.GONE);
            holder.hasDesc.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);

            // The author uid is kept in the avatar's tag so the click reads the item currently
            // bound to this reused view.
            holder.feedFeelView.setTag(postData.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 去查看用户页面
                    String uid = (String) v.getTag();
                    Intent mIntent = new Intent(mContext, UserPageActivity.class);
                    mIntent.putExtra("oid", uid);
                    mIntent.putExtra("isCanBack", "true");
                    mIntent.putExtra("isFromFeed", "true");
                    mContext.startActivity(mIntent);
                }
            });

            mImageManager.displayAvatar(postData.getString("avatar"),
                    holder.feedFeelView);
            // Own posts use the logged-in user's name, other authors a non-blank remark or else
            // the post's uname.
            if (postData.getString("uid").equals(mUId)) {
                holder.userNameView.setText(mUserManager.getLoginedUserMod()
                        .getUname());
            } else {
                if (StringUtils.isBlank(mUserManager.getRemark(postData
                        .getString("uid")))) {
                    holder.userNameView.setText(postData.getString("uname"));
                } else {
                    holder.userNameView.setText(mUserManager
                            .getRemark(postData.getString("uid")));
                }
            }

            String postType;
            // No type means a followed-feed post, which is the only kind given a relative time.
            // bis and hot posts show a badge instead.
            if (!postData.isNull("type")) {
                postType = postData.getString("type");
            } else {
                postType = "follow";
            }
            holder.timeView.setText("");
            if (postType.equals("follow")) {
                String time = postData.getString("createdAt");
                long createTime = Long.parseLong(time);
                time = TimeUtils.timeStrBefore(createTime);
                holder.timeView.setText(time);
            }

            // Post id and author are packed into the more button's tag on every bind. Clicking
            // either removes the post (own) or reports it (others').
            JSONObject removeInfo = new JSONObject();
            removeInfo.put("pid", postData.getString("id"));
            removeInfo.put("uid", postData.getString("uid"));
            holder.mIvMore.setTag(removeInfo.toString());
            holder.mIvMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String tag = (String) v.getTag();

                        JSONObject removeJson = new JSONObject(tag);

                        if (removeJson.getString("uid").equals(mUId)) { //是自己发的feed可以删除
                            Intent intent = new Intent(mContext, ConfirmRemoveActivity.class);
                            intent.putExtra("pid", removeJson.getString("pid"));
                            intent.putExtra("uid", mUId);
                            // The position is captured at bind time and sent with request code 2
                            // alongside the post id.
                            intent.putExtra("position", position);
                            ((Activity) mContext).startActivityForResult(intent, 2);
                        } else { //不是自己的feed可以举报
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
            //for展开截断的内容
            String desc = postData.getString("desc");
            // A non-empty desc shows the text and its container. An empty one shows the
            // no-description placeholder.
            if (!desc.equals("")) {

                holder.expandTextView.setText(desc);
                holder.expandTextView.setVisibility(View.VISIBLE);
                holder.hasDesc.setVisibility(View.VISIBLE);
            } else {
                holder.noDesc.setVisibility(View.VISIBLE);
            }

            // Only the first image is displayed. Its f, h and w fields are strings, and h and w
            // must parse as integers or the bind throws NumberFormatException.
            String imgUrl = postData.getJSONArray("img").getJSONObject(0)
                    .getString("f");
            int height = Integer.parseInt(postData.getJSONArray("img")
                    .getJSONObject(0).getString("h"));
            int width = Integer.parseInt(postData.getJSONArray("img")
                    .getJSONObject(0).getString("w"));

            // The width is the screen minus 20dp, and the height keeps the image's aspect ratio.
            // For example, a 1080px screen with 20dp as 60px gives 1020, and h 800 with w 600
            // gives 1020*800/600 = 1360. A w of 0 makes the float ratio infinite, and the int cast
            // becomes Integer.MAX_VALUE.
            int imgWeight = SizeUtils.getScreenWidth(mContext) -
                    SizeUtils.dip2px(mContext, 20);

            int imgHeight = (int) (imgWeight * (float) (height / (float) width));

            // Fixing the size before the asynchronous load reserves the final height for the
            // image.
            holder.imgView.setLayoutParams(new RelativeLayout.LayoutParams(imgWeight, imgHeight));

            // The loader is given the full screen width, not the narrower width just computed for
            // the view.
            mImageManager.displayBigImage(imgUrl, holder.imgView, SizeUtils.getScreenWidth(mContext));

            // 角标
            if (postType.equals("bis")) {
                holder.tagView.setImageResource(R.drawable.erdu);
                holder.tagView.setVisibility(View.VISIBLE);
            } else if (postType.equals("hot")) {
                holder.tagView.setImageResource(R.drawable.jingxuan);
                holder.tagView.setVisibility(View.VISIBLE);
            }
            // 标签
            JSONArray tagJsonArray = postData.getJSONArray("tag");
            holder.tagLayout.setVisibility(View.VISIBLE);
            LinearLayout list = (LinearLayout) holder.tagLayout
                    .findViewById(R.id.tag_list);
            // The cloud keeps this post's tag array by reference, so likes and new tags written
            // into it show after initView.
            final TagCloud tagCloud = new TagCloud(mContext, tagJsonArray, list);
            holder.upNum.setText("" + tagCloud.getHotNum());
            holder.tagNum.setText("" + tagJsonArray.length());
            holder.commentNum.setText(""
                    + postData.optJSONArray("comment").length());
            if (postData.optJSONArray("comment").length() == 0) {
                holder.commentNum.setVisibility(View.GONE);
                holder.commentNumTitle.setVisibility(View.GONE);
            } else {
                holder.commentNum.setVisibility(View.VISIBLE);
                holder.commentNumTitle.setVisibility(View.VISIBLE);
            }
            final TextView mTagNum = holder.tagNum;
            final TextView mTagUpNum = holder.upNum;
            final View mTagView3 = holder.tagLayout;
            final TextView commentNum = holder.commentNum;
            tagCloud.setOnTagCloudCreateListener(new TagCloud.OnTagCloudCreateListener() {

                @Override
                public void onTagCloudCreated(TagCloud tagCloud) {
                    JSONArray tags = tagCloud.getData();

                    // Counts only tags whose num is not "0". If none remain, the tag area is
                    // hidden.
                    tags = filterZeroTag(tags);

                    mTagNum.setText("" + tags.length());
                    mTagUpNum.setText("" + tagCloud.getHotNum());
                    if (tags == null || tags.length() == 0) {
                        mTagView3.setVisibility(View.GONE);
                    } else {
                        mTagView3.setVisibility(View.VISIBLE);
                    }
                }
            });
            tagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {

                @Override
                public void onClickTag(final JSONArray tags, int position,
                                       final TagCloud tagCloud) {
                    try {
                        // tagData is the object inside the cloud's own array, so the updates below
                        // change what the cloud shows.
                        final JSONObject tagData = tags.getJSONObject(position);
                        String isFavored = tagData.getString("isFavored");
                        if (isFavored != null) {
                            // An own activity tag is only refused with a toast, whether liked or
                            // not, because this test comes before the favored check.
                            if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {
                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            } else {
                                // Unliking a tag goes through a confirmation dialog, whose
                                // negative button simply closes it. Liking is sent without asking.
                                if (isFavored.equals("true")) {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage("您确定要取消对这个标签的赞吗？")
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                PostManager pm = new PostManager(
                                                                        mContext);
                                                                pm.downTag(tagData.getString("id"),
                                                                        mUId,
                                                                        new Response.Listener<JSONObject>() {

                                                                            @Override
                                                                            public void onResponse(
                                                                                    JSONObject response) {
                                                                                try {
                                                                                    Log.e("test", response.toString());
                                                                                    // Only a code of 200 applies the server's count and
                                                                                    // clears isFavored. Any other code leaves the tag
                                                                                    // unchanged without a message.
                                                                                    if (response.getInt("code") == 200) {
                                                                                        String upNum = response
                                                                                                .getJSONObject(
                                                                                                        "content")
                                                                                                .getString("num");
                                                                                        tagData.put("num", upNum);
                                                                                        tagData.put("isFavored", "false");
                                                                                        tagCloud
                                                                                                .initView();
                                                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                                                        map.put("type", "0");
                                                                                        MobclickAgent
                                                                                                .onEvent(mContext,
                                                                                                        "addTag",
                                                                                                        map);
                                                                                    }
                                                                                } catch (JSONException e1) {
                                                                                    e1.printStackTrace();
                                                                                }
                                                                            }
                                                                        },
                                                                        new Response.ErrorListener() {

                                                                            @Override
                                                                            public void onErrorResponse(
                                                                                    VolleyError error) {
                                                                                // On network failure the tag keeps its liked state
                                                                                // and only a toast and a log entry are produced.
                                                                                Toast.makeText(
                                                                                        mContext,
                                                                                        "网络错误,取消失败",
                                                                                        Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                                Log.e("TAG",
                                                                                        error.getMessage(),
                                                                                        error);

                                                                            }
                                                                        }
                                                                );
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("点错了", null)
                                            .show();
                                } else {
                                    try {
                                        PostManager pm = new PostManager(mContext);
                                        // Like request for the tapped tag. The cloud changes only
                                        // after the server returns code 200.
                                        pm.upTag(tagData.getString("id"), mUId,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(
                                                            JSONObject response) {
                                                        try {
                                                            if (response.getInt("code") == 200) {
                                                                String upNum = response.getJSONObject("content").getString("num");
                                                                tagData.put("num", upNum);
                                                                tagData.put("isFavored", "true");
                                                                tagCloud.initView();
                                                                HashMap<String, String> map = new HashMap<String, String>();
                                                                map.put("type", "0");
                                                                MobclickAgent
                                                                        .onEvent(mContext,
                                                                                "addTag",
                                                                                map);
                                                                // The chat entry describes the like. It is addressed
                                                                // to the post author, sent from the current user,
                                                                // with the first image path, tag text and the
                                                                // server's count.
                                                                final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                                chatMsgMod.setType(3);
                                                                chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                                chatMsgMod.setRead(true);
                                                                chatMsgMod.setTo(postData.getString("uid"));
                                                                chatMsgMod.setFrom(mUId);
                                                                chatMsgMod.setPostId(postData.getString("id"));
                                                                chatMsgMod.setContent("我赞了你照片上的标签");
                                                                chatMsgMod.setPostImg(postData.getJSONArray("img").getJSONObject(0).getString("f"));
                                                                chatMsgMod.setTag(tagData.getString("content"));
                                                                chatMsgMod.setCount(Integer.valueOf(upNum));
                                                                // A cached author record lets the entry be added
                                                                // right away. Otherwise it is added only if the
                                                                // profile fetch succeeds.
                                                                UserMod userMod = mUserManager.getUserMod(postData.getString("uid"));
                                                                chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                                if (userMod != null) {
                                                                    chatMsgMod.setFromName(userMod.getUname());
                                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                } else {
                                                                    mUserManager.getUserInfo(postData.getString("uid"), new ResponseListener<UserMod>() {
                                                                        @Override
                                                                        public void onSuccess(int responseCode, UserMod response) {
                                                                            chatMsgMod.setFromName(response.getUname());
                                                                            mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                        }

                                                                        @Override
                                                                        public void onError(VolleyError error) {

                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error) {
                                                        Toast.makeText(
                                                                mContext,
                                                                "网络错误,发送失败",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        Log.e("TAG",
                                                                error.getMessage(),
                                                                error);

                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            tagCloud.initView();
            holder.tagBtn.setTag("" + position);
            // Opens the tag-creation dialog for this post. The stored position is not read by this
            // handler.
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View dialogView = mInflater.inflate(
                            R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView
                            .findViewById(R.id.tag_text);

                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);
                    tagText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // The counter halves the measured length, rounding up. At 21 or more
                            // it reads 11/10 and turns red.
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = (textCount + 1) / 2 + "/10";
                            textNum.setText(inputNum);
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // The keyboard opens with the dialog because the text field is focused and the
                    // window asks for visible soft input before show.
                    final AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .create();
                    tagText.requestFocus();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    // hideInput runs on every dismissal so the keyboard closes along with the
                    // dialog.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dl) {
                            hideInput();
                        }
                    });
                    Button cancelBtn = (Button) dialogView
                            .findViewById(R.id.cancel_button);
                    Button sendBtn = (Button) dialogView
                            .findViewById(R.id.send_button);

                    cancelBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    sendBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Text longer than 20 by the shared measure is refused here and the
                            // dialog stays open. Trimming happens before the check, so surrounding
                            // spaces do not count.
                            final String tagContent = tagText.getText().toString().trim();
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                                return;
                            } else {
                                try {
                                    final String pId = postData.getString("id");
                                    final String oid = postData.getString("uid");
                                    // The post id, author and first image path are read before
                                    // sending. A missing field throws here, and no request is
                                    // made.
                                    final String content = postData.getJSONArray("img").getJSONObject(0).getString("f");
                                    PostManager pm = new PostManager(mContext);

                                    pm.addTag(pId, mUId,
                                            tagContent,
                                            new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(
                                                        JSONObject response) {
                                                    try {
                                                        if (response
                                                                .getInt("code") == 200) {
                                                            // Appending to postData's tag array updates the
                                                            // cloud's own array, so initView shows the new tag
                                                            // in place.
                                                            postData.getJSONArray("tag").put(response.getJSONObject("content"));
                                                            tagCloud.initView();
                                                            dialog.dismiss();
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", "1");
                                                            MobclickAgent
                                                                    .onEvent(mContext,
                                                                            "addTag",
                                                                            map);

                                                            final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                            chatMsgMod.setType(3);
                                                            chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                            chatMsgMod.setRead(true);
                                                            chatMsgMod.setTo(oid);
                                                            chatMsgMod.setFrom(mUId);
                                                            chatMsgMod.setPostId(pId);
                                                            // Creation entries carry a count of 1 and the
                                                            // trimmed tag text as typed.
                                                            chatMsgMod.setContent("我为你照片创建了TAG");
                                                            chatMsgMod.setPostImg(content);
                                                            chatMsgMod.setTag(tagContent);
                                                            chatMsgMod.setCount(1);
                                                            chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                            UserMod userMod = mUserManager.getUserMod(oid);
                                                            if (userMod != null) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                            } else {
                                                                mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                                    @Override
                                                                    public void onSuccess(int responseCode, UserMod response) {
                                                                        chatMsgMod.setFromName(response.getUname());
                                                                        mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                    }

                                                                    @Override
                                                                    public void onError(VolleyError error) {

                                                                    }
                                                                });
                                                            }
                                                        } else {
                                                            // A non-200 code is taken to mean the tag already
                                                            // exists; the dialog stays open for another try.
                                                            ToastUtils.show(mContext, "已经有人发过这个标签了哟");
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(
                                                        VolleyError error) {
                                                    Toast.makeText(
                                                            mContext,
                                                            "网络错误,发送失败",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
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

            // 分享
            holder.shareBtn.setTag(new DataHolder(holder.imgView, postData.getString("id")));
            final String uname = postData.getString("uname");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,
                            ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;
                    // The post image's drawable must be a BitmapDrawable at click time, because it
                    // is cast directly to read the bitmap.
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable())
                            .getBitmap();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Same 320-pixel-wide JPEG at quality 85 as the other rows. For example, a
                    // 1020x1360 bitmap gives ratio 1.333 and 320x426.
                    int w = 320;
                    double dw = bmp.getWidth();
                    double dh = bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (w * ratio);

                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    final byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    mContext.startActivity(intent);
                }
            });

            // Opens the detail screen for adding a comment, with the serialized array, type 4 and
            // request code 100.
            holder.commentBtn.setTag("" + position);
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt((String) v.getTag());

                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("feedData", mData.toString());
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 4);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });
            holder.commentBtn.setVisibility(View.VISIBLE);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens the profile for uid with isFromFeed only. Unlike the avatar handlers in post rows, it
     * does not pass isCanBack.
     */
    private void goToUserPage(String uid) {
        Intent mIntent = new Intent(mContext, UserPageActivity.class);
        mIntent.putExtra("oid", uid);
        mIntent.putExtra("isFromFeed", "true");
        mContext.startActivity(mIntent);
    }

    /**
     * Fills a user card: avatar, name with the remark preferred, background image, a follow button
     * driven by the cached relationship, and the same tag cloud, share and comment wiring used for
     * posts.
     */
    private void onBindUserItemViewHolder(final UserItemViewHolder holder, final int position) {
        try {
            final JSONObject data = mData.getJSONObject(position);

            // Only the tag area and comment button are reset. The follow button is set in every
            // branch below, so no old state survives recycling.
            holder.tagLayout.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);

            holder.feedFeelView.setTag(data.getString("uid"));
            holder.feedFeelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String uid = (String) v.getTag();
                    goToUserPage(uid);
                }
            });

            mImageManager
                    .displayAvatar(data.getString("avatar"), holder.feedFeelView);

            // A non-blank remark replaces uname in both name views.
            if (StringUtils.isBlank(mUserManager.getRemark(data.getString("uid")))) {
                holder.userNameView.setText(data.getString("uname"));
                holder.userName.setText(data.getString("uname"));
            } else {
                holder.userNameView.setText(mUserManager.getRemark(data.getString("uid")));
                holder.userName.setText(mUserManager.getRemark(data.getString("uid")));
            }

            // The same avatar URL also fills the large avatar view, which the share button uses as
            // its image.
            mImageManager.displayAvatar(data.getString("avatar"), holder.imgView);
            // optString gives an empty string when bgImage is missing, and a blank value falls
            // back to the bundled background drawable.
            String bgImg = data.optString("bgImage");
            if (!StringUtils.isBlank(bgImg)) {
                mImageManager.displayThumbImage(bgImg, holder.imgBg);
            } else {
                holder.imgBg.setImageResource(R.drawable.feedbg);
            }

            final String uid = data.getString("uid");
            // The follow button is hidden on the user's own card. Otherwise the cached
            // relationship decides its look: 3 and 1 each show a grey label on a transparent
            // background with the click handler cleared, which also removes a listener left on a
            // recycled row. Any other value shows an active follow button.
            if (uid.equals(mUserManager.getLoginedUserMod().getId())) {
                holder.btnFollow.setVisibility(View.GONE);
            } else {
                int rela = mUserManager.getRelationship(uid);
                holder.btnFollow.setVisibility(View.VISIBLE);
                if (rela == 3) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("互为好友");
                    holder.btnFollow.setOnClickListener(null);
                } else if (rela == 1) {
                    holder.btnFollow.setBackgroundResource(R.color.lsq_color_transparent);
                    holder.btnFollow.setTextColor(Color.parseColor("#A0A0A0"));
                    holder.btnFollow.setText("已关注");
                    holder.btnFollow.setOnClickListener(null);
                } else {
                    holder.btnFollow.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                    holder.btnFollow.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.btnFollow.setText("关注");
                    holder.btnFollow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A progress dialog covers the follow request. Success, refusal and
                            // network error each dismiss it.
                            final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "关注中...");
                            mUserManager.follow(uid, new ResponseListener<Boolean>() {
                                @Override
                                public void onSuccess(int responseCode, Boolean response) {
                                    // A successful follow refreshes the whole list, so this card
                                    // is bound again and reads getRelationship once more.
                                    if (response == true) {
                                        notifyDataSetChanged();
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        // A refusal with code 408 or 409 shows a one-line
                                        // explanation in a dialog that closes when its view is
                                        // tapped. Other refusal codes only close the progress
                                        // dialog.
                                        if (responseCode == 408) {
                                            View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            TextView info = (TextView) dialogView.findViewById(R.id.info);
                                            info.setText("由于对方的设置，你暂时无法关注Ta");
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
                                            View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                            TextView info = (TextView) dialogView.findViewById(R.id.info);
                                            info.setText("关注前请先将Ta解除黑名单");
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
                                    // Network errors close the progress dialog and show a toast.
                                    // The button keeps its follow state.
                                    ToastUtils.show(mContext, "网络抽风咯。。。");
                                }
                            });
                            // Runs alongside the follow request, not after it, and only feeds
                            // analytics. When the profile loads with code 200, the clickFollow
                            // event records both users' sex, even if the follow itself fails.
                            mUserManager.getUserInfo(uid, new ResponseListener<UserMod>() {

                                @Override
                                public void onSuccess(int responseCode,
                                                      UserMod response) {
                                    if (responseCode == 200) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("mSex", mUserManager
                                                .getLoginedUserMod().getSex());
                                        map.put("oSex", response.getSex());
                                        MobclickAgent
                                                .onEvent(mContext, "clickFollow", map);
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

            // The card's tag cloud draws from the item's own tag array. No tag or like counters
            // are set on user cards.
            JSONArray tagJsonArray = data.getJSONArray("tag");
            holder.tagLayout.setVisibility(View.VISIBLE);
            LinearLayout list = (LinearLayout) holder.tagLayout
                    .findViewById(R.id.tag_list);
            final TagCloud tagCloud = new TagCloud(mContext, tagJsonArray, list);
            tagCloud.setOnTagCloudCreateListener(new TagCloud.OnTagCloudCreateListener() {

                @Override
                public void onTagCloudCreated(TagCloud tagCloud) {
                    JSONArray tags = tagCloud.getData();

                    filterZeroTag(tags);
                }
            });
            tagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {

                @Override
                public void onClickTag(final JSONArray tags, int position,
                                       final TagCloud tagCloud) {
                    try {
                        // tagData is the live object in the cloud's array, so updating its num and
                        // isFavored changes the cloud on the next initView.
                        final JSONObject tagData = tags.getJSONObject(position);
                        String isFavored = tagData.getString("isFavored");
                        if (isFavored != null) {
                            // An own activity tag cannot be liked or unliked from the card either;
                            // only the toast is shown.
                            if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {
                                ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
                            } else {
                                if (isFavored.equals("true")) {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage("您确定要取消对这个标签的赞吗？")
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                PostManager pm = new PostManager(
                                                                        mContext);
                                                                pm.downTag(tagData.getString("id"),
                                                                        mUId,
                                                                        new Response.Listener<JSONObject>() {

                                                                            @Override
                                                                            public void onResponse(
                                                                                    JSONObject response) {
                                                                                try {
                                                                                    Log.e("test", response.toString());
                                                                                    // Only a 200 response lowers the local state to not
                                                                                    // favored and applies the returned count.
                                                                                    if (response.getInt("code") == 200) {
                                                                                        String upNum = response
                                                                                                .getJSONObject(
                                                                                                        "content")
                                                                                                .getString("num");
                                                                                        tagData.put("num", upNum);
                                                                                        tagData.put("isFavored", "false");
                                                                                        tagCloud
                                                                                                .initView();
                                                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                                                        map.put("type", "0");
                                                                                        MobclickAgent
                                                                                                .onEvent(mContext,
                                                                                                        "addTag",
                                                                                                        map);
                                                                                    }
                                                                                } catch (JSONException e1) {
                                                                                    e1.printStackTrace();
                                                                                }
                                                                            }
                                                                        },
                                                                        new Response.ErrorListener() {

                                                                            @Override
                                                                            public void onErrorResponse(
                                                                                    VolleyError error) {
                                                                                Toast.makeText(
                                                                                        mContext,
                                                                                        "网络错误,取消失败",
                                                                                        Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                                Log.e("TAG",
                                                                                        error.getMessage(),
                                                                                        error);

                                                                            }
                                                                        }
                                                                );
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("点错了", null)
                                            .show();
                                } else {
                                    try {
                                        PostManager pm = new PostManager(mContext);
                                        pm.upTag(tagData.getString("id"), mUId,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(
                                                            JSONObject response) {
                                                        try {
                                                            // After a 200 response the card's tag takes the
                                                            // server count and is marked favored before the
                                                            // cloud is redrawn.
                                                            if (response.getInt("code") == 200) {
                                                                String upNum = response.getJSONObject("content").getString("num");
                                                                tagData.put("num", upNum);
                                                                tagData.put("isFavored", "true");
                                                                tagCloud.initView();
                                                                HashMap<String, String> map = new HashMap<String, String>();
                                                                map.put("type", "0");
                                                                MobclickAgent
                                                                        .onEvent(mContext,
                                                                                "addTag",
                                                                                map);
                                                                final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                                chatMsgMod.setType(3);
                                                                chatMsgMod.setTime(System.currentTimeMillis() / 1000);
                                                                chatMsgMod.setRead(true);
                                                                // The chat entry uses this card item's uid, id and
                                                                // img. An item without an img array throws after the
                                                                // like is already applied locally, and no entry is
                                                                // added.
                                                                chatMsgMod.setTo(data.getString("uid"));
                                                                chatMsgMod.setFrom(mUId);
                                                                chatMsgMod.setPostId(data.getString("id"));
                                                                chatMsgMod.setContent("我赞了你照片上的标签");
                                                                chatMsgMod.setPostImg(data.getJSONArray("img").getJSONObject(0).getString("f"));
                                                                chatMsgMod.setTag(tagData.getString("content"));
                                                                chatMsgMod.setCount(Integer.valueOf(upNum));
                                                                // Looks up the recipient in the local cache and
                                                                // falls back to a profile fetch. A failed fetch adds
                                                                // no entry.
                                                                UserMod userMod = mUserManager.getUserMod(data.getString("uid"));
                                                                chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                                if (userMod != null) {
                                                                    chatMsgMod.setFromName(userMod.getUname());
                                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                } else {
                                                                    mUserManager.getUserInfo(data.getString("uid"), new ResponseListener<UserMod>() {
                                                                        @Override
                                                                        public void onSuccess(int responseCode, UserMod response) {
                                                                            chatMsgMod.setFromName(response.getUname());
                                                                            mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                        }

                                                                        @Override
                                                                        public void onError(VolleyError error) {

                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error) {
                                                        Toast.makeText(
                                                                mContext,
                                                                "网络错误,发送失败",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        Log.e("TAG",
                                                                error.getMessage(),
                                                                error);

                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            tagCloud.initView();
            holder.tagBtn.setTag("" + position);
            holder.tagBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The stored position is read back and used below as an index into
                    // FeedListFragment.feedData, not into mData.
                    final String index = (String) v.getTag();

                    View dialogView = mInflater.inflate(
                            R.layout.dialog_publish_tag, null);
                    final EditText tagText = (EditText) dialogView
                            .findViewById(R.id.tag_text);

                    final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);
                    tagText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            int textCount = StringUtils.calChineseLength(tagText.getText().toString());
                            String inputNum = (textCount + 1) / 2 + "/10";
                            textNum.setText(inputNum);
                            if (textCount > 20) {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                textNum.setTextColor(mContext.getResources().getColor(R.color.tag_hint));
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    final AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .create();
                    tagText.requestFocus();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setView(dialogView);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dl) {
                            hideInput();
                        }
                    });
                    Button cancelBtn = (Button) dialogView
                            .findViewById(R.id.cancel_button);
                    Button sendBtn = (Button) dialogView
                            .findViewById(R.id.send_button);

                    cancelBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    sendBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final String tagContent = tagText.getText().toString().trim();
                            // Same length limit as the post rows: over 20 measured units shows a
                            // toast and keeps the dialog open.
                            if (StringUtils.calChineseLength(tagContent) > 20) {
                                ToastUtils.show(mContext, "标签字数不能超过10个哟");
                                return;
                            } else {
                                try {
                                    // The post id, author and image path come from
                                    // FeedListFragment.feedData at the tapped index, so that array
                                    // must hold an object at that index with id, uid and img.
                                    final JSONObject item = FeedListFragment.feedData.getJSONObject(Integer.parseInt(index));
                                    final String pId = item.getString("id");
                                    final String oid = item.getString("uid");
                                    final String content = item.getJSONArray("img").getJSONObject(0).getString("f");
                                    PostManager pm = new PostManager(mContext);

                                    pm.addTag(pId, mUId,
                                            tagContent,
                                            new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(
                                                        JSONObject response) {
                                                    try {
                                                        if (response
                                                                .getInt("code") == 200) {
                                                            // The new tag is appended to that feedData item's
                                                            // tag array, and initView is not called in this
                                                            // handler, so this card's cloud is not redrawn by
                                                            // it.
                                                            item.getJSONArray("tag").put(response.getJSONObject("content"));
                                                            dialog.dismiss();
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", "1");
                                                            MobclickAgent
                                                                    .onEvent(mContext,
                                                                            "addTag",
                                                                            map);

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
                                                            UserMod userMod = mUserManager.getUserMod(oid);
                                                            if (userMod != null) {
                                                                chatMsgMod.setFromName(userMod.getUname());
                                                                mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                            } else {
                                                                mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                                    @Override
                                                                    public void onSuccess(int responseCode, UserMod response) {
                                                                        chatMsgMod.setFromName(response.getUname());
                                                                        mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                                    }

                                                                    @Override
                                                                    public void onError(VolleyError error) {

                                                                    }
                                                                });
                                                            }
                                                        } else {
                                                            // A non-200 code is reported as an existing tag and
                                                            // the dialog stays open.
                                                            ToastUtils.show(mContext, "已经有人发过这个标签了哟");
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(
                                                        VolleyError error) {
                                                    Toast.makeText(
                                                            mContext,
                                                            "网络错误,发送失败",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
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

            // 分享
            holder.shareBtn.setTag(new DataHolder(holder.imgView, data.getString("id")));
            // The share screen receives the card's avatar image, item id and uname.
            final String uname = data.getString("uname");
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,
                            ShareActivity.class);
                    DataHolder dataHolder = (DataHolder) v.getTag();
                    ImageView imageView = dataHolder.mImageView;
                    String id = dataHolder.mId;
                    Bitmap bmp = ((BitmapDrawable) imageView.getDrawable())
                            .getBitmap();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int w = 320;
                    double dw = bmp.getWidth();
                    double dh = bmp.getHeight();
                    double ratio = dh / dw;
                    int h = (int) (w * ratio);

                    bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    final byte[] bitmapByte = baos.toByteArray();
                    Log.d("size", "size = " + bitmapByte.length);
                    intent.putExtra("bmp", bitmapByte);
                    intent.putExtra("id", id);
                    intent.putExtra("uname", uname);
                    mContext.startActivity(intent);
                }
            });

            // The comment button carries the position as a string tag, parsed back at click time.
            holder.commentBtn.setTag("" + position);
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt((String) v.getTag());

                    // This comment entry sends the position, addComment and type 1 with request
                    // code 100, but no feedData, unlike post rows, which send the serialized array
                    // with type 4.
                    Intent intent = new Intent(mContext, MyHereFeedDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("addComment", true);
                    intent.putExtra("type", 1);
                    ((Activity) mContext).startActivityForResult(intent, 100);
                }
            });
            holder.commentBtn.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // The row count is the array length. A replaced array must come through updateData so the
        // list is told about it.
        return mData.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an index out of range or an entry that is not an object,
        // instead of throwing.
        return mData.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    /**
     * Swaps in the new array by reference and redraws. Dialogs and callbacks created by earlier
     * binds still hold objects from the old array.
     */
    public void updateData(JSONArray data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Formats seconds as mm:ss with each part zero-padded to two digits. For example, 75 gives 1
     * and 15, so 01:15; 600 gives 10:00; 3725 gives 62:05, since minutes are not capped. Negative
     * input keeps its sign: -5 gives 00:0-5.
     */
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

    @Override
    public int getItemViewType(int position) {
        // Image, Voice and User map to the three layouts. Any other or missing postType is treated
        // as an image row, and the entry must be a JSONObject because optJSONObject returns null
        // otherwise.
        String type = mData.optJSONObject(position).optString("postType");

        if (type.equals("Image")) {
            return TYPE_ITEM_IMAGE;
        } else if (type.equals("Voice")) {
            return TYPE_ITEM_VOICE;
        } else if (type.equals("User")) {
            return TYPE_ITEM_USER;
        } else {
            return TYPE_ITEM_IMAGE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three type ids above, so ListView keeps a separate recycle pool per
        // layout and never hands a voice row to the image binder.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            if (type == TYPE_ITEM_IMAGE) {
                convertView = mInflater.inflate(
                        R.layout.activity_user_page_post_item, parent, false);
                ImageItemViewHolder imageItemViewHolder = new ImageItemViewHolder(
                        convertView);
                convertView.setTag(imageItemViewHolder);
            } else if (type == TYPE_ITEM_VOICE) {
                convertView = mInflater.inflate(
                        R.layout.activity_user_page_post_item_voice, parent,
                        false);
                VoiceItemViewHolder voiceItemViewHolder = new VoiceItemViewHolder(
                        convertView);
                convertView.setTag(voiceItemViewHolder);
            } else {
                convertView = mInflater.inflate(
                        R.layout.activity_user_page_post_item_user, parent,
                        false);
                UserItemViewHolder userItemViewHolder = new UserItemViewHolder(
                        convertView);
                convertView.setTag(userItemViewHolder);
            }
        }

        // The holder cast matches the type because convertView either came from this type's
        // recycle pool or was just inflated for it.
        if (type == TYPE_ITEM_IMAGE) {
            ImageItemViewHolder imageItemViewHolder = (ImageItemViewHolder) convertView
                    .getTag();
            onBindItemViewHolder(imageItemViewHolder, position);
        } else if (type == TYPE_ITEM_VOICE) {
            VoiceItemViewHolder voiceItemViewHolder = (VoiceItemViewHolder) convertView
                    .getTag();
            onBindVoiceItemViewHolder(voiceItemViewHolder, position);
        } else {
            UserItemViewHolder userItemViewHolder = (UserItemViewHolder) convertView
                    .getTag();
            onBindUserItemViewHolder(userItemViewHolder, position);
        }

        // A new row click listener is set on each bind, capturing this position. It opens the
        // detail screen with the serialized array, the position and type 4, waiting for request
        // code 100. The two log calls record timestamps around the start call.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("time1", System.currentTimeMillis() + "");
                Intent intent = new Intent(mContext,
                        MyHereFeedDetailActivity.class);
                intent.putExtra("feedData", mData.toString());
                intent.putExtra("position", position);
                intent.putExtra("type", 4);
                ((Activity) mContext).startActivityForResult(intent, 100);
                Log.e("time2", System.currentTimeMillis() + "");
            }
        });
        return convertView;
    }

    /**
     * Caches the user-card layout's views, looked up once when the row is inflated. findViewById
     * returns null for any id missing from the layout.
     */
    static class UserItemViewHolder {
        ImageView feedFeelView;
        TextView userNameView;

        TextView userName;
        ImageView imgView;
        ImageView imgBg;
        Button btnFollow;
        ImageView mIvSex;
        View tagLayout;
        View mInteractiveLayout;
        View mRecomLayout;

        View tagBtn;
        View commentBtn;
        View shareBtn;

        /**
         * Casts assume each id names a view of the declared class in the user-card layout.
         */
        public UserItemViewHolder(View view) {
            feedFeelView = (ImageView) view
                    .findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);

            userName = (TextView) view.findViewById(R.id.tv_uname);
            imgView = (ImageView) view.findViewById(R.id.user_avatar);
            imgBg = (ImageView) view.findViewById(R.id.img_bg);
            btnFollow = (Button) view.findViewById(R.id.btn_follow);
            mIvSex = (ImageView) view.findViewById(R.id.iv_sex);

            tagLayout = view.findViewById(R.id.tag_layout);
            mInteractiveLayout = view.findViewById(R.id.interactive_layout);
            mRecomLayout = view.findViewById(R.id.recomm_friends_layouts);

            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);

            shareBtn = view.findViewById(R.id.user_tag_share);
        }
    }

    /**
     * Caches the views of the image-post layout, found once at inflation and reused by every later
     * bind of that row.
     */
    static class ImageItemViewHolder {
        ImageView feedFeelView;
        TextView userNameView;
        View mIvMore;
        TextView timeView;
        TextView expandTextView;
        ImageView imgView;
        ImageView tagView;
        View tagLayout;

        TextView upNum;
        TextView tagNum;

        TextView commentNum;
        TextView commentNumTitle;

        View tagBtn;
        View commentBtn;

        View shareBtn;

        View noDesc;
        View hasDesc;

        /**
         * tagView is the corner badge, shown for bis and hot posts. tagLayout holds the tag_list
         * that the TagCloud fills.
         */
        public ImageItemViewHolder(View view) {
            feedFeelView = (ImageView) view
                    .findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            mIvMore = view.findViewById(R.id.iv_more);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view
                    .findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            tagView = (ImageView) view.findViewById(R.id.tag);
            tagLayout = view.findViewById(R.id.tag_layout);

            upNum = (TextView) view.findViewById(R.id.tv_up_num);
            tagNum = (TextView) view.findViewById(R.id.tv_tag_num);
            commentNum = (TextView) view.findViewById(R.id.tv_comment_num);
            commentNumTitle = (TextView) view.findViewById(R.id.tv_comment_num_title);

            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);

            shareBtn = view.findViewById(R.id.user_tag_share);
            noDesc = view.findViewById(R.id.no_desc);
            hasDesc = view.findViewById(R.id.has_desc);
        }
    }

    /**
     * Holds the voice layout's views. playImg and playTimeTxv are plain Views that the bind method
     * casts to ImageView and TextView, so their ids must name views of those kinds.
     */
    static class VoiceItemViewHolder {
        ImageView feedFeelView;
        TextView userNameView;
        View mIvMore;
        TextView timeView;
        TextView expandTextView;
        ImageView imgView;
        View tagLayout;
        TextView loadingTv; // 加载动画

        // for voice
        View audioLayout;
        View audioView;
        View playImg;
        View playTimeTxv;

        TextView upNum;
        TextView tagNum;
        TextView commentNum;
        TextView commentNumTitle;

        View mRecomLayout;

        View tagBtn;
        View commentBtn;

        View shareBtn;
        View noDesc;
        View hasDesc;

        public VoiceItemViewHolder(View view) {
            feedFeelView = (ImageView) view
                    .findViewById(R.id.feed_feel);
            userNameView = (TextView) view.findViewById(R.id.user_name);
            mIvMore = view.findViewById(R.id.iv_more);
            timeView = (TextView) view.findViewById(R.id.time);
            expandTextView = (TextView) view
                    .findViewById(R.id.expand_text_view);
            imgView = (ImageView) view.findViewById(R.id.img);
            // loadingTv is shown when play is tapped and hidden again on each bind.
            loadingTv = (TextView) view.findViewById(R.id.loading_text);
            tagLayout = view.findViewById(R.id.tag_layout);

            upNum = (TextView) view.findViewById(R.id.tv_up_num);
            tagNum = (TextView) view.findViewById(R.id.tv_tag_num);
            commentNum = (TextView) view.findViewById(R.id.tv_comment_num);
            commentNumTitle = (TextView) view.findViewById(R.id.tv_comment_num_title);

            tagBtn = view.findViewById(R.id.user_tag_add);
            commentBtn = view.findViewById(R.id.user_tag_comment);
            shareBtn = view.findViewById(R.id.user_tag_share);

            noDesc = view.findViewById(R.id.no_desc);
            hasDesc = view.findViewById(R.id.has_desc);

            audioLayout = view.findViewById(R.id.audio_layout);
            audioView = view.findViewById(R.id.audio_view);
            playImg = view.findViewById(R.id.play_pause_btn);
            playTimeTxv = view.findViewById(R.id.play_time);
        }
    }

    /**
     * Runs when a tag dialog is dismissed. mContext must be an Activity.
     */
    private void hideInput() {
        // Schedules the hide only when a view in the activity has focus and is attached to a
        // window. Otherwise there is no keyboard target to close.
        View focus = ((Activity) mContext).getCurrentFocus();
        if (focus != null && focus.getWindowToken() != null) {
            // The Handler uses the calling thread's Looper; dismiss callbacks arrive on the main
            // thread. The delayed task hides the keyboard from whichever view holds focus 50 ms
            // later, not the one seen now.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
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
     * Returns a new array with only the tags whose num string is not exactly "0", leaving the
     * input unchanged. Null input gives an empty array. If any entry lacks num or is not an
     * object, the partial result is dropped and an empty array is returned, which hides the tag
     * area in post rows. The comparison is textual: nums "3", "0" and "00" keep the first and
     * third.
     */
    private JSONArray filterZeroTag(JSONArray tags) {
        JSONArray tempTags = null;
        try {
            tempTags = new JSONArray();
            if (tags != null) {
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tag = tags.getJSONObject(j);
                    if (tag.getString("num").equals("0")) {
                        continue;
                    } else {
                        tempTags.put(tag);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tempTags = new JSONArray();
        }
        return tempTags;
    }

    /**
     * Stores the URL and status from an audio event. The list is refreshed only when either
     * differs from the stored pair, so repeated identical events cause no rebind. event.url must
     * not be null, because equals is called on it.
     */
    public void setPlayStatus(AudioPlayStatusEvent event) {
        String tempUrl = event.url;
        int tempPlayStatus = event.currentStatus;
        if (!tempUrl.equals(currentPlayUrl)) {
            currentPlayUrl = tempUrl;
            currentPlayStatus = tempPlayStatus;
            notifyDataSetChanged();
        } else {
            if (tempPlayStatus != currentPlayStatus) {
                currentPlayUrl = tempUrl;
                currentPlayStatus = tempPlayStatus;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Pairs the view to share with the post id and is stored as the share button's tag. The view
     * belongs to the recycled row, so the bitmap read at click time is whatever that view shows
     * then.
     */
    public class DataHolder {
        public ImageView mImageView;
        public String mId;

        public DataHolder(ImageView imageView, String id) {
            mImageView = imageView;
            mId = id;
        }
    }
}
