/*
 * Lays out tags as wrapped rows with a text input after the last tag, on an editing screen whose
 * deletions are written back to RegAddTagActivity. initView clears mRootView and fills horizontal
 * row layouts. It measures each tag's text plus 35 dp of padding, and starts a new row, preceded
 * by a 15 dp spacer, when the running width would exceed the screen width less 10 dp. The shared
 * EditText is moved after the last tag, or onto its own row if it does not fit.
 * checkNeedAddEditNewLine reruns the layout when typed text would overflow the row.
 */
package com.telvora.telvora.register;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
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
    /**
     * Tag objects with content, isFavored and type fields; a new array replaces this one on each
     * deletion.
     */
    public JSONArray mData;
    private Context mContext;
    private LinearLayout mRootView;
    private LayoutInflater mInflater;
    private boolean mItemClickable = false;
    /**
     * Running pixel width of the last row built by initView, including the edit field when it sits
     * on that row.
     */
    public int sum;
    /** Width in pixels of the edit field and its padding as counted in sum by the last layout. */
    private int mEditTextWidth;
    /**
     * Usable row width: screen width in pixels minus 10 dp, recomputed on each initView.
     */
    private int width;
    private EditText mEditText;
    private ScrollView mScrollView;
    /**
     * Extra dp added to the edit field's measured text width to account for its padding.
     */
    private static final int EDITTEXT_WHITE_LENGTH = 31;
    /**
     * itemClickable decides whether tags get the tap-to-delete listener.
     */
    public TagCloudEditView(Context context, JSONArray tagData, LinearLayout rootView, ScrollView scrollView, EditText editText, boolean itemClickable) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = tagData;
        mRootView = rootView;
        mEditText = editText;
        mScrollView = scrollView;
        this.mItemClickable = itemClickable;
    }
    public void initView() {
        // Every call rebuilds the layout from scratch, so it can run after any data change.
        mRootView.removeAllViews();
        width = mContext.getResources().getDisplayMetrics().widthPixels - SizeUtils.dip2px(mContext, 10);
        // A throwaway tag view supplies the Paint used to measure tag text in the same style as
        // the real tags.
        View dummyView = mInflater.inflate(R.layout.activity_post_tag_item, null, false);
        TextView dummyTv = (TextView)dummyView.findViewById(R.id.content);
        try {
            sum = 0;
            mEditTextWidth = 0;
            LinearLayout lineLayout = new LinearLayout(mContext);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            mRootView.addView(lineLayout);
            // With no tags the edit field sits alone on the first row. It is detached from its old
            // parent first, because an Android view may have only one parent; that parent is
            // assumed to be a LinearLayout.
            if (mData.length() == 0) {
                if (mEditText.getParent() != null) {
                    ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                }
                lineLayout.addView(mEditText);
            }
            for (int i = 0; i < mData.length(); i++) {
                String content = mData.getJSONObject(i).getString("content");
                Paint pFont = dummyTv.getPaint();
                int singlewidth = (int) pFont.measureText(content);
                // Example, taking 35 dp as 35 px and width as 710: tags measuring 300 and 300 give
                // sums of 335 and 670, so both fit on one row. An edit field measuring 50 adds 50
                // + 31 = 81, making 751, so it wraps to a new row and sum restarts at 81.
                sum = sum + singlewidth + SizeUtils.dip2px(mContext, 35);
                if (sum <= width) {
                    lineLayout.addView(onCreateTagViewItem(i));
                    // The edit field is placed only after the last tag, so it always follows all
                    // the tags.
                    if (i == mData.length() - 1) {
                        mEditTextWidth = (int) mEditText.getPaint().measureText(mEditText.getText().toString()) + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH);
                        sum += mEditTextWidth;
                        if (sum <= width) {
                            if (mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            lineLayout.addView(mEditText);
                        } else {
                            LinearLayout lineView = new LinearLayout(mContext);
                            // A 15 dp tall empty layout works as the spacer between rows.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 15));
                            lineView.setLayoutParams(params);
                            mRootView.addView(lineView);

                            lineLayout = new LinearLayout(mContext);
                            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                            mRootView.addView(lineLayout);
                            sum = mEditTextWidth;
                            if (mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            lineLayout.addView(mEditText);
                        }
                    }
                } else {
                    // The tag does not fit, so a new row starts with it and sum restarts at that
                    // tag's own width.
                    LinearLayout lineView = new LinearLayout(mContext);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 15));
                    lineView.setLayoutParams(params);
                    mRootView.addView(lineView);

                    lineLayout = new LinearLayout(mContext);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                    lineLayout.addView(onCreateTagViewItem(i));
                    mRootView.addView(lineLayout);
                    sum = singlewidth + SizeUtils.dip2px(mContext, 35);
                    if (i == mData.length() - 1) {
                        mEditTextWidth = (int) mEditText.getPaint().measureText(mEditText.getText().toString()) + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH);
                        sum += mEditTextWidth;
                        if (sum <= width) {
                            if (mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            lineLayout.addView(mEditText);
                        } else {
                            lineView = new LinearLayout(mContext);
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 15));
                            lineView.setLayoutParams(params);
                            mRootView.addView(lineView);

                            lineLayout = new LinearLayout(mContext);
                            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                            mRootView.addView(lineLayout);
                            sum = mEditTextWidth;
                            if (mEditText.getParent() != null) {
                                ((LinearLayout) mEditText.getParent()).removeView(mEditText);
                            }
                            lineLayout.addView(mEditText);
                        }
                    }
                }
            }
            // Focus returns to the input after each rebuild.
            mEditText.requestFocus();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the row width with the field's current text by swapping the width counted at
     * layout time for a fresh measurement. At or above the row width, the whole layout is rebuilt
     * so the field moves to a new row.
     */
    public boolean checkNeedAddEditNewLine() {
        boolean result = false;
        Paint pFont = mEditText.getPaint();
        int singlewidth = (int)pFont.measureText(mEditText.getText().toString());
        int temp = sum - mEditTextWidth + singlewidth + SizeUtils.dip2px(mContext, EDITTEXT_WHITE_LENGTH);
        if (temp >= width) {
            initView();
        }
        return result;
    }

    /**
     * Chosen tags get the qing background and white text, the others the gray background and gray
     * text. A venue type shows a location icon in the matching state.
     */
    public View onCreateTagViewItem(final int position) {
        View tagView = mInflater.inflate(R.layout.activity_post_tag_item, null, false);
        ViewHolder holder = new ViewHolder(tagView);
        try {
            JSONObject tag = mData.getJSONObject(position);
            String content = tag.optString("content");
            String isFavored = tag.optString("isFavored");
            holder.content.setText(content);
            // optString returns text, so both the boolean true and the string "true" mark a tag as
            // chosen.
            if (isFavored.equals("true")) {
                holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                holder.content.setTextColor(Color.parseColor("#ffffff"));
                if (tag.optString("type").equals("venue")) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                }else {
                    holder.mIcon.setVisibility(View.GONE);
                }
            } else {
                holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_gray);
                holder.content.setTextColor(Color.parseColor("#8D9492"));
                if (tag.optString("type").equals("venue")) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                }else {
                    holder.mIcon.setVisibility(View.GONE);
                }
            }
            // The index is stored on the view and read back in the click handler. It stays valid
            // because every deletion rebuilds all the tag views.
            holder.contentContainer.setTag(position);
            if (mItemClickable) {
                holder.contentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final int position = (Integer) view.getTag();
                            final String content = mData.getJSONObject(position).getString("content");

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage("您确定要删除“" + content + "”这个标签吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The context is cast to RegAddTagActivity so its
                                                // tag list follows the deletion. Any exception,
                                                // including a failed cast, is printed and the
                                                // rebuild is skipped.
                                                mData = removeJSONArrayItem(mData, position);
                                                ((RegAddTagActivity) mContext).mTagData = mData;
                                                initView();
                                            }catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton("点错了", null)
                                    .show();
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return tagView;
    }

    public class ViewHolder {
        View container;
        TextView content;
        View contentContainer;
        ImageView mIcon;
        public ViewHolder(View view) {
            container = view.findViewById(R.id.tag_container);
            content = (TextView)view.findViewById(R.id.content);
            contentContainer = view.findViewById(R.id.content_container);
            mIcon = (ImageView)view.findViewById(R.id.ic_type);
        }
    }

    /**
     * Copies every item except the one at removeIndex into a new array; an index out of range
     * gives a full copy.
     */
    private JSONArray removeJSONArrayItem(JSONArray tagsArray, int removeIndex) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < tagsArray.length(); i++) {
            if (i != removeIndex) {
                try {
                    result.put(tagsArray.get(i));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
