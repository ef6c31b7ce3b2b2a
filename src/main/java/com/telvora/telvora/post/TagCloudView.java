/*
 * Lays out a JSON array of tag objects as wrapped rows of tag views inside a vertical root layout
 * and, when enabled, lets the user delete a tag after confirming in a dialog. initView measures
 * each tag's text with the item TextView's paint and fills a horizontal row until the running
 * width passes the screen width, then adds a spacer and starts a new row. onCreateTagViewItem
 * builds each tag view, shows an icon for venue tags and stores the item's index as the view tag.
 * A confirmed delete rebuilds the array without that index, hands it back to the hosting
 * PostPreActivity and calls initView again, so rows and indices are rebuilt.
 */
package com.telvora.telvora.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class TagCloudView {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Tag objects, read by the keys "content" and "type"; when a tag is deleted this field is
     * replaced by a new array rather than edited in place.
     */
    private JSONArray mData;
    private LinearLayout mRootView;


    /**
     * Only when true does each tag view get the click listener that offers deletion.
     */
    private boolean mItemClickable = false;

    public TagCloudView(Context context, JSONArray data, LinearLayout rootView,
                        boolean itemClickable) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
        mRootView = rootView;
        mItemClickable = itemClickable;
    }

    public void initView() {
        // Cleared first so that calling this again after a delete rebuilds the rows instead of
        // appending to the old ones.
        mRootView.removeAllViews();
        int margin = 0;
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels
                - SizeUtils.dip2px(mContext, margin);
        int itemMargin = 40;


        // Inflated only to borrow its TextView's Paint, so text is measured in the same style the
        // real tag items use; it is never added to the screen.
        View testItem = mInflater.inflate(R.layout.activity_post_tag_item, null,
                false);
        TextView cloudItem = (TextView) testItem.findViewById(R.id.content);
        try {
            int totalWidth = 0;
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            mRootView.addView(layout);
            for (int i = 0; i < mData.length(); i++) {

                String content = mData.getJSONObject(i).getString("content");
                Paint textPaint = cloudItem.getPaint();
                int width = (int) textPaint.measureText(content);
                // Each tag adds its text width plus the item margin; with a screen width of 1080,
                // dip2px returning 120 for the margin, and tags 300, 400 and 200 wide, the running
                // totals are 420, 940 and 1260, so the third tag starts a new row.
                totalWidth += width
                        + SizeUtils.dip2px(mContext, itemMargin);
                if (totalWidth <= screenWidth) {
                    layout.addView(onCreateTagViewItem(i));
                } else {
                    // the tag does not fit: add a spacer and start a new row
                    LinearLayout marginView = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 15));
                    marginView.setLayoutParams(lp);
                    mRootView.addView(marginView);
                    layout = new LinearLayout(mContext);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(onCreateTagViewItem(i));
                    mRootView.addView(layout);
                    // The new row holds just this tag, so its width plus margin becomes the new
                    // running total; a tag wider than the screen still sits alone in its own row.
                    totalWidth = width
                            + SizeUtils.dip2px(mContext, itemMargin);
                }
            }
        } catch (JSONException e) {
            // A tag without "content" makes getString throw, which ends the loop; rows already
            // added stay on screen.
            e.printStackTrace();
        }
    }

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

    public View onCreateTagViewItem(int position) {
        View v = mInflater.inflate(R.layout.activity_post_tag_item, null, false);
        ViewHolder viewHolder = new ViewHolder(v);
        try {
            JSONObject item = mData.getJSONObject(position);

            String tag = item.optString("content");
            viewHolder.content.setText(tag);
            viewHolder.contentContainer
                    .setBackgroundResource(R.drawable.shape_rectangle_tag_gray);
            viewHolder.content.setTextColor(Color.parseColor("#8D9492"));
            if(item.optString("type").equals("venue")){
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                viewHolder.mIcon.setImageResource(R.drawable.ic_tag_location_default);

            }else{
                viewHolder.mIcon.setVisibility(View.GONE);
            }
            // The click listener reads this index back to find which array entry to remove.
            viewHolder.container.setTag(position);
            if (mItemClickable) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final int position = (Integer) v.getTag();
                            mData.getJSONObject(position);
                            new AlertDialog.Builder(mContext).setMessage("您确定要删除这个标签吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The venue check has to read mData before the removal,
                                        // because afterwards this position points at a different
                                        // tag or past the end; mContext must be a PostPreActivity
                                        // for the casts below, and if it is not, the exception is
                                        // caught and the tag stays.
                                        if(mData.getJSONObject(position).optString("type").equals("venue")){
                                            ((PostPreActivity)mContext).mVanueData = null;
                                        }
                                        mData = removeJSONArrayItem(mData,position);
                                        ((PostPreActivity)mContext).mTagData = mData;
                                        // Rebuilding gives every view a tag matching the shortened
                                        // array, so later clicks remove the right item.
                                        initView();
                                        ((PostPreActivity)mContext).updateTags();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("点错了", null).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    private JSONArray removeJSONArrayItem(JSONArray array,int p){
        // Copies every index except p into a new array; for [a, b, c] and p = 1 the result is [a,
        // c], and a p outside the range gives a full copy.
        JSONArray after = new JSONArray() ;
        for (int i = 0;i < array.length();i++){
            if(i!=p){
                try {
                    after.put(array.get(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return after;
    }
}
