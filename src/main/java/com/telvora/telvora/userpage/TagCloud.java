/*
 * Builds a wrapped, row-based layout of tag chips from a JSON array inside a caller-supplied
 * LinearLayout. initView clears that root and measures each tag's text to decide where rows break.
 * It adds a chip from onCreateTagViewItem to the current horizontal row or to a new one, totals
 * the tags' counts into mHotNum, and then notifies the create listener. Each chip's look comes
 * from its favored flag and type, and a tap hands the whole array, its index and this TagCloud to
 * the click listener. setData only swaps the array; the root view changes on the next initView.
 */
package com.telvora.telvora.userpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvora.telvora.R;
import com.telvora.telvora.util.SizeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCloud {

    /**
     * Values of each item's "type" field; venue and activity chips get an icon and extra measured
     * width, other types do not.
     */
    public static final String TAG_TYPE_DEFAULT = "normal";
    public static final String TAG_TYPE_USER = "user";
    public static final String TAG_TYPE_VENUE = "venue";
    public static final String TAG_TYPE_ACTIVITY = "activity";

    /**
     * Array of tag objects, each read for the string fields content, num, type and isFavored.
     */
    private JSONArray mData;
    /**
     * Sum of num over the displayed tags, reset to zero and recomputed by each initView, so a
     * value from setHotNum lasts only until then.
     */
    private int mHotNum;
    private Context mContext;
    private LayoutInflater mInflater;
    private LinearLayout mRootView;
    private OnClickTagListener mOnClickTagListener;
    private OnTagCloudCreateListener mOnTagCloudCreateListener;

    public TagCloud(Context context, JSONArray tagData,LinearLayout rootView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData=tagData;
        mRootView=rootView;
    }

    public JSONArray getData() {
        return mData;
    }

    public void setData(JSONArray data) {
        mData = data;
    }

    public OnTagCloudCreateListener getOnTagCloudCreateListener() {
        return mOnTagCloudCreateListener;
    }

    public void setOnTagCloudCreateListener(OnTagCloudCreateListener onTagCloudCreateListener) {
        mOnTagCloudCreateListener = onTagCloudCreateListener;
    }

    public int getHotNum() {
        return mHotNum;
    }

    public void setHotNum(int hotNum) {
        mHotNum = hotNum;
    }

    public OnClickTagListener getOnClickTagListener() {
        return mOnClickTagListener;
    }

    public void setOnClickTagListener(OnClickTagListener onClickTagListener) {
        mOnClickTagListener = onClickTagListener;
    }

    /**
     * Rebuilds the whole cloud, and can be called again because the root is emptied first. Tags
     * whose num is "0" get no chip and add nothing to mHotNum.
     */
    public void initView(){
        mRootView.removeAllViews();
        // Available row width is the screen width in pixels less 40dp.
        int winWidth=mContext.getResources().getDisplayMetrics().widthPixels;
        winWidth=winWidth- SizeUtils.dip2px(mContext,40);
        // A spare inflated chip supplies the TextView whose Paint measures text, so widths follow
        // the chip's text style; this view is never attached.
        View configureView= mInflater.inflate(
                 R.layout.activity_main_feed_tag_recycler_item, null, false);
        TextView content=(TextView)configureView.findViewById(R.id.content);
        try {
            int sumWidth = 0;
            mHotNum = 0;
            LinearLayout fristlayout = new LinearLayout(mContext);
            fristlayout.setOrientation(LinearLayout.HORIZONTAL);
            // The first row is attached before any tag is examined, so an array with no nonzero
            // tags leaves one empty row.
            mRootView.addView(fristlayout);
            for (int i = 0; i < mData.length(); i++) {
                JSONObject jsonObject=mData.getJSONObject(i);
                String contentTag = jsonObject.getString("content");
                String numTag = jsonObject.getString("num");
                if (!numTag.equals("0")) {
                    mHotNum+=Integer.valueOf(numTag);
                    Paint paint = content.getPaint();
                    // Estimated chip width: content and num measured as one string plus 5 px;
                    // venue and activity chips add 13dp, and every chip adds a fixed 34dp below.
                    int textWidth = (int) paint.measureText(contentTag + numTag) + 5;
                    if(jsonObject.getString("type").equals(TAG_TYPE_VENUE)||jsonObject.getString("type").equals(TAG_TYPE_ACTIVITY)){
                        textWidth+= SizeUtils.dip2px(mContext,13);
                    }
                    sumWidth += textWidth + SizeUtils.dip2px(mContext,34);
                    // wrap to a new row once the measured tags exceed the available width
                    if (sumWidth <= winWidth) {
                        fristlayout.addView(onCreateTagViewItem(i));
                    } else {
                            // A 10dp-high empty layout separates consecutive rows vertically.
                            LinearLayout margin=new LinearLayout(mContext);
                            margin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SizeUtils.dip2px(mContext,10)));
                            mRootView.addView(margin);
                        fristlayout = new LinearLayout(mContext);
                        fristlayout.setOrientation(LinearLayout.HORIZONTAL);
                        fristlayout.addView(onCreateTagViewItem(i));
                        mRootView.addView(fristlayout);
                        // The running width restarts at the width of the chip that opened the row,
                        // 202 in the example above.
                        sumWidth = textWidth + SizeUtils.dip2px(mContext,34);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener runs even when a JSONException cut the loop short, with the rows built so
        // far left in place.
        if (mOnTagCloudCreateListener != null) {
            mOnTagCloudCreateListener.onTagCloudCreated(this);
        }
    }

    /**
     * Inflates one chip for mData[position] without touching any row state. On a JSONException the
     * chip keeps whatever fields were set so far, gets no click handler, and is still returned.
     */
    public View onCreateTagViewItem(final int position) {
        View view = mInflater.inflate(R.layout.activity_main_feed_tag_recycler_item, null, false);
        final ViewHolder holder = new ViewHolder(view);
        try {
            JSONObject jsonObject = mData.getJSONObject(position);
            String contentTag = jsonObject.getString("content");
            String numTag = jsonObject.getString("num");
            String isFavoredTag = jsonObject.getString("isFavored");
            holder.content.setText(contentTag);
            holder.num.setText(numTag);
            // Favored means the exact string "true": favored chips use the filled backgrounds,
            // white text and clicked icons, while others use grey text and default icons.
            if (isFavoredTag.equals("true")) {
                holder.contentContainer.setBackgroundResource(R.drawable.layer_list_tag_left_favored);
                holder.numContainer.setBackgroundResource(R.drawable.layer_list_tag_right_favored);
                holder.content.setTextColor(Color.parseColor("#ffffff"));
                holder.num.setTextColor(Color.parseColor("#ffffff"));
                if (jsonObject.getString("type").equals(TAG_TYPE_VENUE)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                } else if (jsonObject.getString("type").equals(TAG_TYPE_ACTIVITY)) {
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
                if (jsonObject.getString("type").equals(TAG_TYPE_VENUE)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                } else if (jsonObject.getString("type").equals(TAG_TYPE_ACTIVITY)) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.icon_tag_activity_default);
                } else {
                    holder.mIcon.setVisibility(View.GONE);
                }
            }
            // position is captured, so the listener gets the index into mData, which counts
            // skipped zero-count tags, rather than the on-screen order.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickTagListener != null) {
                        mOnClickTagListener.onClickTag(mData, position, TagCloud.this);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Holds the chip's subviews looked up by id; one holder is built per chip and is not kept
     * after the chip is filled.
     */
    public class ViewHolder{
        View container;
        TextView content;
        TextView num;
        View contentContainer;
        View numContainer;
        ImageView mIcon;

        public ViewHolder(View view){
            container=view.findViewById(R.id.tag_container);
            content =(TextView)view.findViewById(R.id.content);
            num =(TextView)view.findViewById(R.id.num);
            contentContainer =view.findViewById(R.id.content_container);
            numContainer=view.findViewById(R.id.num_container);
            mIcon=(ImageView)view.findViewById(R.id.ic_type);
        }
    }

    public interface OnTagCloudCreateListener {
        public void onTagCloudCreated(TagCloud tagCloud);
    }

    public interface OnClickTagListener {
        public void onClickTag(JSONArray data, int position, TagCloud tagCloud);
    }

}
