/*
 * Lays out a post's tags as wrapped rows of clickable chips and lets the logged-in user like or
 * unlike each one. initView walks the JSONArray, skips tags whose count is "0", and measures each
 * chip to decide when to start a new horizontal row. It builds each chip through
 * onCreateTagViewItem. Each chip's click handler sends an up or down request, writes the returned
 * count and favored flag back into the shared mData entry, then calls initView again so the whole
 * cloud is rebuilt. Totals go to a TagWraper stored on the root view and to the optional
 * OnChangeListener.
 */
package com.telvora.telvora.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCloud {
    /**
     * Values compared with each tag's "type" field; venue and activity tags get an icon and extra
     * measured width.
     */
    public static final String TAG_TYPE_DEFAULT = "normal";
    public static final String TAG_TYPE_ACTIVITY = "activity";
    public static final String TAG_TYPE_VENUE = "venue";
    public static final String TAG_TYPE_USER = "user";
    /**
     * These are the number of drawn tags and the sum of their counts, recomputed by each initView;
     * both stay 0 until initView has run.
     */
    public int mTagNum = 0;
    public int mUpNum = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Each entry is read for "content", "num", "isFavored", "type", "uid" and "id"; click handlers
     * edit these objects in place so the next rebuild shows the new state.
     */
    private JSONArray mData;
    private String mUId;
    private LinearLayout mRootView;
    private UserManager mUserManager;
    /**
     * The post the tags belong to; its "uid", "id" and the "f" of its first "img" entry fill the
     * chat message sent after a like.
     */
    private JSONObject mPostData;
    private ChatManager mChatManager;
    /**
     * Starts with null views, so initView skips the view updates until TvTagNum, TvUpNum or
     * tagLayout are set on the object read back from the root view's tag.
     */
    private TagWraper tagWraper;

    private OnChangeListener mOnChangeListener;


    public TagCloud(Context context, JSONArray data, String uid, JSONObject postData, LinearLayout rootView) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mPostData = postData;
        this.mRootView = rootView;
        this.mUId = uid;
        mUserManager = new UserManager(mContext);
        mChatManager = new ChatManager(mContext);

        // The counts start as the strings "0" because mUpNum and mTagNum are still 0 at this
        // point.
        tagWraper = new TagWraper("" + mUpNum, "" + mTagNum, null, null, null);
    }

    public OnChangeListener getOnChangeListener() {
        return mOnChangeListener;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.mOnChangeListener = onChangeListener;
    }

    /**
     * Clears and rebuilds all rows from mData, which is why the click handlers can call it again
     * after changing one entry.
     */
    public void initView() {
        mRootView.removeAllViews();
        // Usable row width is the screen width minus 40dp; at density 3 a 1080px screen gives 1080
        // - 120 = 960px.
        int containerWidth = mContext.getResources().getDisplayMetrics().widthPixels - SizeUtils.dip2px(mContext, 40);
        int lineWidth = 0;

        // This chip is inflated only to borrow its TextView's Paint for measuring text and is
        // never added to the layout.
        View oneTagItemView = mInflater.inflate(R.layout.activity_main_feed_tag_recycler_item, null, false);
        TextView contentTextView = (TextView) oneTagItemView.findViewById(R.id.content);

        LinearLayout currentLine = null;

        try {
            int num = 0;
            int tagNum = 0;
            // The first row is added before the loop, so the root holds one row even when no tag
            // is drawn.
            currentLine = new LinearLayout(mContext);
            currentLine.setOrientation(LinearLayout.HORIZONTAL);
            mRootView.addView(currentLine);
            for (int i = 0; i < mData.length(); i++) {
                JSONObject tag = mData.getJSONObject(i);
                String content = tag.getString("content");
                String upNum = tag.getString("num");
                // Tags whose count is "0" are neither counted nor drawn.
                if (!upNum.equals("0")) {
                    tagNum += 1;
                    // A non-numeric "num" makes Integer.valueOf throw NumberFormatException, which
                    // is not a JSONException and so leaves this method.
                    num += Integer.valueOf(upNum);
                    Paint p = contentTextView.getPaint();
                    // The chip width is estimated as the measured text of content plus count, plus
                    // 5px, plus 13dp for the icon on venue and activity tags, plus 34dp of chip
                    // padding. For example, 100px of text on a normal tag at density 3 gives 100 +
                    // 5 + 102 = 207px.
                    int tagLength = (int) p.measureText(content + upNum) + 5;
                    if (tag.getString("type").equals(TAG_TYPE_VENUE) || tag.getString("type").equals(TAG_TYPE_ACTIVITY)) {
                        tagLength += SizeUtils.dip2px(mContext, 13);
                    }
                    tagLength = tagLength + SizeUtils.dip2px(mContext, 34);
                    lineWidth += tagLength;
                    // Greedy wrapping: a chip joins the current row while the running width stays
                    // within the container; otherwise it opens a new row.
                    if (lineWidth <= containerWidth) {
                        currentLine.addView(onCreateTagViewItem(i));
                    } else {
                        // Tag does not fit: start a new line below a spacer
                        LinearLayout divider = new LinearLayout(mContext);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 10)));
                        mRootView.addView(divider);
                        currentLine = new LinearLayout(mContext);
                        currentLine.setOrientation(LinearLayout.HORIZONTAL);
                        currentLine.addView(onCreateTagViewItem(i));
                        mRootView.addView(currentLine);

                        // The new row's width starts at this chip alone, so a chip wider than the
                        // container still gets a row of its own rather than being dropped.
                        lineWidth = tagLength;
                    }
                }
            }

            // Totals are copied into the public fields, the wrapper and its optional views before
            // the listener hears about them.
            mUpNum = num;
            mTagNum = tagNum;
            tagWraper.upNum = num + "";
            tagWraper.tagNum = tagNum + "";

            if (tagWraper.TvTagNum != null) {
                tagWraper.TvTagNum.setText(tagWraper.tagNum);
            }
            if (tagWraper.TvUpNum != null) {
                tagWraper.TvUpNum.setText(tagWraper.upNum);
            }

            // The wrapper's tag section is hidden when no tag has a nonzero count.
            if(tagNum==0 && tagWraper.tagLayout != null){
                tagWraper.tagLayout.setVisibility(View.GONE);
            }
            // Storing the wrapper on the root view lets code that holds only the view reach the
            // counts and their views.
            mRootView.setTag(tagWraper);

            if (mOnChangeListener != null) {
                // The listener gets the drawn tag count first and the summed count second, both as
                // strings.
                mOnChangeListener.onChanged(mTagNum + "", mUpNum + "");
            }

        } catch (JSONException e) {
            // A malformed entry stops the build at that point, leaving the rows added so far and
            // skipping the count updates.
            e.printStackTrace();
        }

    }

    /**
     * Inflates one chip for the entry at position, styles it by "isFavored" and "type", and
     * attaches the like/unlike click handler; on a JSON error it returns the chip only partly
     * filled.
     */
    public View onCreateTagViewItem(int position) {
        View result = mInflater.inflate(R.layout.activity_main_feed_tag_recycler_item, null, false);
        ViewHolder holder = new ViewHolder(result);
        try {
            final JSONObject dataItem = mData.getJSONObject(position);

            String content = dataItem.getString("content");
            String upNum = dataItem.getString("num");
            String isLike = dataItem.getString("isFavored");

            holder.content.setText(content);
            holder.num.setText(upNum);

            // The container's view tag carries the position and liked state as a JSON string,
            // which the click handler parses back to find the entry.
            final JSONObject tagInfo = new JSONObject();
            tagInfo.put("position", position);

            // Only the exact string "true" counts as liked; liked chips get the filled
            // backgrounds, white text and clicked-style icons.
            if (isLike.equals("true")) {
                holder.contentContainer.setBackgroundResource(R.drawable.layer_list_tag_left_favored);
                holder.numContainer.setBackgroundResource(R.drawable.layer_list_tag_right_favored);
                holder.content.setTextColor(Color.parseColor("#ffffff"));
                holder.num.setTextColor(Color.parseColor("#ffffff"));
                tagInfo.put("isLiked", "true");
                holder.container.setTag(tagInfo.toString());
                if (dataItem.getString("type").equals(TAG_TYPE_VENUE)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                } else if (dataItem.getString("type").equals(TAG_TYPE_ACTIVITY)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.icon_tag_activity_clicked);
                } else {
                    holder.mIcon.setVisibility(View.GONE);
                }
            } else {
                holder.contentContainer.setBackgroundResource(R.drawable.layer_list_tag_left);
                holder.numContainer.setBackgroundResource(R.drawable.layer_list_tag_right);
                holder.content.setTextColor(Color.parseColor("#8D9492"));
                holder.num.setTextColor(Color.parseColor("#8D9492"));
                tagInfo.put("isLiked", "false");
                holder.container.setTag(tagInfo.toString());
                if (dataItem.getString("type").equals(TAG_TYPE_VENUE)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                } else if (dataItem.getString("type").equals(TAG_TYPE_ACTIVITY)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.icon_tag_activity_default);
                } else {
                    holder.mIcon.setVisibility(View.GONE);
                }
            }


            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Position and liked state come from the view tag, then the current mData
                        // entry at that position is looked up.
                        JSONObject tagData = new JSONObject((String) v.getTag());
                        final JSONObject data = mData.getJSONObject(tagData.getInt("position"));

                        String isLike = tagData.getString("isLiked");

                        if (isLike == null) {
                            return;
                        }

                        // Clicking an activity tag whose "uid" matches the logged-in user only
                        // shows a notice, and no request is sent.
                        if (data.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && data.getString("type").equals(TAG_TYPE_ACTIVITY)) {
                            ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");

                        } else if (isLike.equals("true")) {
                            // Unliking asks for confirmation first; the negative button just
                            // closes the dialog.
                            new AlertDialog.Builder(mContext)
                                    .setMessage("您确定要取消对这个标签的赞吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                PostManager postManager = new PostManager(mContext);
                                                // On code 200 the server's count replaces the local
                                                // one and the entry is marked not favored before the
                                                // cloud is rebuilt; other codes change nothing.
                                                postManager.downTag(data.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        try {
                                                            Log.e("test", response.toString());
                                                            if (response.getInt("code") == 200) {
                                                                String upNum = response.getJSONObject("content").getString("num");
                                                                data.put("num", upNum);
                                                                data.put("isFavored", "false");
                                                                initView();
                                                                Map<String, String> map = new HashMap<String, String>();
                                                                map.put("type", "0");
                                                                MobclickAgent.onEvent(mContext, "addTag", map);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // A network failure leaves mData and the chips
                                                        // unchanged and shows a toast.
                                                        Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
                                                        Log.e("TAG", error.getMessage(), error);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton("点错了", null)
                                    .show();
                        } else {
                            try {
                                final PostManager postManager = new PostManager(mContext);
                                // Liking has no confirmation step, so the request goes out on the
                                // first tap.
                                postManager.upTag(data.getString("id"), mUId, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // After a successful like, the entry is updated and
                                            // redrawn, then a type-3 chat message about the like
                                            // is built from the post data and added to the chat
                                            // list.
                                            if (response.getInt("code") == 200) {
                                                String upNum = response.getJSONObject("content").getString("num");
                                                data.put("num", upNum);
                                                data.put("isFavored", "true");
                                                initView();
                                                Map<String, String> map = new HashMap<String, String>();
                                                map.put("type", "0");
                                                MobclickAgent.onEvent(mContext, "addTag", map);
                                                final ChatMsgMod chatMsgMod = new ChatMsgMod();
                                                chatMsgMod.setType(3);
                                                // The message time is stored in seconds rather than
                                                // milliseconds.
                                                chatMsgMod.setTime(System.currentTimeMillis() / 1000l);
                                                chatMsgMod.setRead(true);
                                                chatMsgMod.setTo(mPostData.getString("uid"));
                                                chatMsgMod.setFrom(mUId);
                                                chatMsgMod.setPostId(mPostData.getString("id"));
                                                chatMsgMod.setContent("我赞了你照片上的标签");
                                                // An empty "img" array throws JSONException here,
                                                // after initView has already run, so the like is
                                                // shown but no chat message is sent.
                                                chatMsgMod.setPostImg(mPostData.getJSONArray("img").getJSONObject(0).getString("f"));
                                                chatMsgMod.setTag(data.getString("content"));
                                                chatMsgMod.setCount(Integer.valueOf(upNum));
                                                // The post owner's cached profile supplies the
                                                // sender name when present; otherwise the profile is
                                                // fetched and the message is added only on success.
                                                UserMod userMod = mUserManager.getUserMod(mPostData.getString("uid"));
                                                chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());
                                                if (userMod != null) {
                                                    chatMsgMod.setFromName(userMod.getUname());
                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                } else {
                                                    mUserManager.getUserInfo(mPostData.getString("uid"), new ResponseListener<UserMod>() {
                                                        @Override
                                                        public void onSuccess(int code, UserMod content) {
                                                            chatMsgMod.setFromName(content.getUname());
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

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Called after every initView with the drawn tag count and the summed count.
     */
    public interface OnChangeListener {
        public void onChanged(String num, String upNum);
    }

    /**
     * Holds the chip's sub-views, looked up once for each inflated chip.
     */
    public class ViewHolder {
        TextView content;
        TextView num;
        View container;
        View contentContainer;
        View numContainer;
        ImageView mIcon;

        public ViewHolder(View itemView) {
            container = itemView.findViewById(R.id.tag_container);
            content = (TextView) itemView.findViewById(R.id.content);
            num = (TextView) itemView.findViewById(R.id.num);
            contentContainer = itemView.findViewById(R.id.content_container);
            numContainer = itemView.findViewById(R.id.num_container);
            mIcon = (ImageView) itemView.findViewById(R.id.ic_type);
        }

    }
}
