/*
 * Lays out tags held in a JSONArray as wrapped rows inside a vertical LinearLayout, with one
 * shared EditText placed after the last tag so typing can continue on the same row when it fits.
 * initView rebuilds every row from scratch. It measures each tag's text with the item layout's
 * Paint, adds a fixed 35 dp per tag, and starts a new row after a 15 dp spacer when the running
 * width would pass the screen width minus 10 dp. The last row's running width stays in sum so
 * checkNeedAddEditNewLine can rerun the layout when typed text no longer fits. When item clicks
 * are enabled, tapping a tag flips its isFavored field in mData and redraws.
 */
package com.telvora.telvora.post;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvora.telvora.R;
import com.telvora.telvora.util.SizeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCloudEditView {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Tag objects read through the content, isFavored and type keys; clicks change them in place,
	 * so holders of this public array see the toggled values.
	 */
	public JSONArray mData;
	private LinearLayout mRootView;
    /**
     * Usable row width in pixels, set by initView and zero before it runs.
     */
    private int width;
    /**
     * Extra dp reserved beyond the EditText's measured text when deciding whether it fits on the
     * current row.
     */
    private static final int EDITTEXT_WHITE_LENGTH = 31;
	private EditText mEditText;
	/**
	 * Pixel width used on the last row when initView finished; 0 when the EditText was moved to a
	 * row of its own.
	 */
	public int sum;
	private ScrollView mScrollView;
    private boolean mItemClickable = false;

	public TagCloudEditView (Context ctx, JSONArray data, LinearLayout rootv, ScrollView scrollv, EditText edittext, boolean itemClickable) {
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		mRootView = rootv;
		mEditText = edittext;
		mScrollView = scrollv;
        mItemClickable = itemClickable;
	}

    /**
     * 重绘本view 实现内容和edittext换行。
     *
     */
    public void initView() {
        // Each call clears and rebuilds all rows from mData, so views from the previous layout are
        // discarded.
        mRootView.removeAllViews();
        width = mContext.getResources().getDisplayMetrics().widthPixels - SizeUtils.dip2px(mContext, 10);
        // This throwaway item view only supplies the Paint used to measure tag text in the same
        // font the real tags use.
        View view = mInflater.inflate(R.layout.activity_post_tag_item, null, false);
        TextView content = (TextView) view.findViewById(R.id.content);
        /* 生成内容容器 */
        try {
            sum = 0;
            LinearLayout oneLine = new LinearLayout(mContext);
            oneLine.setOrientation(LinearLayout.HORIZONTAL);
            mRootView.addView(oneLine);
            // With no tags the EditText alone fills the first row; it is detached from any old
            // parent first, since a view can have only one parent.
            if(mData.length() == 0){
                if(mEditText.getParent() != null){
                    ((LinearLayout)mEditText.getParent()).removeView(mEditText);
                }
                oneLine.addView(mEditText);
            }
            // Each tag costs its text width plus 35 dp; if dip2px gives 30 px for 10 dp and 105 px
            // for 35 dp, a 1080 px screen has width 1050 and a tag measuring 200 px adds 305.
            for (int i = 0; i < mData.length(); i++) {

                String contentStr = mData.getJSONObject(i).getString("content");
                Paint paint = content.getPaint();
                int w = (int)paint.measureText(contentStr);
                sum = sum + w + SizeUtils.dip2px(mContext, 35);
                if (sum <= width) {
                    oneLine.addView(onCreateTagViewItem(i));
                    //如果文字多了 可以让edittext显示不下
                    if(i == mData.length()-1){
                        // Only after the last tag is the EditText placed: on this row if the tags,
                        // its text and 31 dp fit, otherwise on a new row after a spacer, with sum
                        // reset to 0.
                        if(sum + (int)mEditText.getPaint().measureText(mEditText.getText().toString()) + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH) <= width){
                            if(mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            oneLine.addView(mEditText);
                        }else{
                            /* 生成分隔高度 */
                            LinearLayout divider = new LinearLayout(mContext);
                            divider.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(
                                    mContext, 15)));
                            mRootView.addView(divider);
                            oneLine = new LinearLayout(mContext);
                            oneLine.setOrientation(LinearLayout.HORIZONTAL);
                            mRootView.addView(oneLine);
                            sum = 0;
                            if(mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            oneLine.addView(mEditText);
                        }
                    }
                } else {
                    /* 生成分隔高度 */
                    LinearLayout divider = new LinearLayout(mContext);
                    // The tag overflowed, so a spacer and a fresh row begin with this tag, and sum
                    // restarts at this tag's own cost.
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(
                            mContext, 15)));
                    mRootView.addView(divider);
                    oneLine = new LinearLayout(mContext);
                    oneLine.setOrientation(LinearLayout.HORIZONTAL);
                    oneLine.addView(onCreateTagViewItem(i));
                    mRootView.addView(oneLine);
                    sum =  SizeUtils.dip2px(mContext, 35) + w;
                    if(i == mData.length()-1){
                        // Same EditText fit check as above, now measured against the new row.
                        if(sum + (int)mEditText.getPaint().measureText(mEditText.getText().toString()) + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH) <= width){
                            if(mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            oneLine.addView(mEditText);
                        }else{
                             /* 生成分隔高度 */
                             LinearLayout divider2 = new LinearLayout(mContext);
                             divider2.setLayoutParams(new LinearLayout.LayoutParams(
                                     LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(
                                     mContext, 15)));
                             mRootView.addView(divider2);
                            oneLine = new LinearLayout(mContext);
                            oneLine.setOrientation(LinearLayout.HORIZONTAL);
                            mRootView.addView(oneLine);
                            sum = 0;
                            if(mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            oneLine.addView(mEditText);
                        }
                    }
                }
            }
            // Focus is requested on the EditText after each rebuild so typing continues wherever
            // it was placed.
            mEditText.requestFocus();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 检测edittext内容是否需要换行。
     */
    public boolean checkNeedAddEditNewLine() {
        // Adds the typed text width and 31 dp to the last row's sum and rebuilds the layout once
        // that reaches the width, which moves the EditText to its own row; it returns false in
        // every case.
        Paint paint = mEditText.getPaint();
        int w = (int) paint.measureText(mEditText.getText().toString());
        int temp = (sum + w + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH));
        if(temp >= width){
            initView();
        }
        return false;
    }

	/**
	 * Holds the subviews of one inflated tag item, looked up by id.
	 */
	public class ViewHolder {
		View container;
		TextView content;
		View contentContainer;
		ImageView mIcon;

		public ViewHolder(View view) {
			container = view.findViewById(R.id.tag_container);
			content = (TextView) view.findViewById(R.id.content);
			contentContainer = view.findViewById(R.id.content_container);
			mIcon = (ImageView) view.findViewById(R.id.ic_type);
		}

	}

	/**
	 * Inflates one tag view for the item at position: a favored tag gets the highlighted
	 * background and white text, others the gray style, and type venue shows a location icon in
	 * the matching state. Keys that are missing read as empty strings through optString, which
	 * gives the gray style with no icon.
	 */
	public View onCreateTagViewItem(int position) {
        View view = mInflater.inflate(R.layout.activity_post_tag_item, null, false);
		ViewHolder holder = new ViewHolder(view);
		try {
			JSONObject item = mData.getJSONObject(position);
			String content = item.optString("content");
			String isFavored = item.optString("isFavored");
			holder.content.setText(content);
			if(isFavored.equals("true")){
				holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
				holder.content.setTextColor(Color.parseColor("#ffffff"));
                if(item.optString("type").equals("venue")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                }else{
                    holder.mIcon.setVisibility(View.GONE);
                }
			} else {
				holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_gray);
				holder.content.setTextColor(Color.parseColor("#8D9492"));
                if(item.optString("type").equals("venue")){
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                }else{
                    holder.mIcon.setVisibility(View.GONE);
                }
			}
			// The position stored on the view tells the click listener which item to toggle; it
			// stays accurate because every click rebuilds all views through initView.
			holder.contentContainer.setTag(position);
            if(mItemClickable) {
                holder.contentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int position = (Integer) v.getTag();
                            // isFavored is stored as the string true or false rather than a
                            // boolean, and any value other than true becomes true on click.
                            String flag = mData.getJSONObject(position)
                                    .optString("isFavored");
                            if (flag.equals("true")) {
                                mData.getJSONObject(position).put("isFavored", "false");
                            } else {
                                mData.getJSONObject(position).put("isFavored", "true");
                            }
                            initView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}


	/**
	 * JsonArray 移除item
	 * 
	 * @param data
	 * @param position
	 */
	private JSONArray removeJSONArrayItem(JSONArray data, int position) {
		// Builds a new array holding every element except the one at position; a position out of
		// range copies all of them, and the input array is not changed.
		JSONArray newData = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			if (i != position) {
				try {
					newData.put(data.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return newData;
	}

}
