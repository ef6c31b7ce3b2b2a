/*
 * Lays out a JSON array of tag objects as wrapped rows of inflated tag views inside a
 * caller-supplied LinearLayout. A new row starts when the measured text widths plus a fixed gap
 * would pass the screen width. addTag, both removeTag overloads and unFavored each change mData
 * and then call initView, which clears the container and rebuilds every row, so stored click
 * positions match the current array. The constructor draws nothing; initView must be called once
 * to show the tags.
 */
package com.telvora.telvora.register;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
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


    private boolean mItemClickable = false;

    /**
     * The tags being shown. Each needs a string content field and may carry isFavored and type. It
     * is held by reference, so addTag and unFavored change the caller's array, while both
     * removeTag overloads swap in a new array and return it.
     */
    private JSONArray mData;
    private LinearLayout mRootView;

    private TagCloudView.OnTagItemClickListener mOnTagItemClickListener;

    public TagCloudView(Context context, JSONArray tagData, LinearLayout rootView, boolean itemClickable){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = tagData;
        mRootView = rootView;
        mItemClickable = itemClickable;
    }

    public void initView(){

        // Rebuilding from scratch on every call keeps the row breaks and stored click positions in
        // step with mData after any change.
        mRootView.removeAllViews();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        //单行tag宽度总和不能大于屏幕宽度
        int maxWidth = dm.widthPixels - SizeUtils.dip2px(mContext, 0);

        // A throwaway item is inflated only so its TextView's Paint can measure tag text with the
        // item's own text settings; it is never added to the layout.
        View contentView=mInflater.inflate(R.layout.activity_post_tag_item, null, false);
        TextView content = (TextView) contentView.findViewById(R.id.content);

        try{
            //单行Item宽度总和
            int totalWidth = 0;
            View itemView = null ;
            // Added in dp to each measured text width. The row check counts only the text width
            // plus this gap, not the inflated item's real measured width.
            int spaceSize = 40;
            //记录当前行
            LinearLayout lineLy = new LinearLayout(mContext);
            lineLy.setOrientation(LinearLayout.HORIZONTAL);
            mRootView.addView(lineLy);
            for (int i = 0; i < mData.length();i ++){
                JSONObject item = mData.getJSONObject(i);
                String str = item.getString("content");
                Paint etPaint = content.getPaint();
                int width = (int) etPaint.measureText(str);
                // Example: with maxWidth 1080 and the gap converting to 120 px, tags measuring
                // 300, 400 and 200 px give running totals 420, 940 and 1260, so the third tag
                // starts a new row.
                totalWidth += width + SizeUtils.dip2px(mContext, spaceSize);

                if (totalWidth <= maxWidth) {
                    itemView = onCreateTagViewItem(i);
                    lineLy.addView(itemView);
                }else{

                    // An overflowing tag first adds an empty layout 15 dp high as vertical
                    // spacing, then a fresh horizontal row holding the tag. If the very first tag
                    // already overflows, the initial row stays empty above the spacer.
                    LinearLayout ly = new LinearLayout(mContext);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(mContext, 15.0F));
                    ly.setLayoutParams(params);
                    mRootView.addView(ly);

                    lineLy = new LinearLayout(mContext);
                    lineLy.setOrientation(LinearLayout.HORIZONTAL);
                    itemView = onCreateTagViewItem(i);
                    lineLy.addView(itemView);
                    mRootView.addView(lineLy);
                    // The new row's total restarts from this tag alone, so a tag wider than the
                    // screen gets a row of its own and pushes the next tag onto another row.
                    totalWidth = width + SizeUtils.dip2px(mContext, spaceSize);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public View onCreateTagViewItem(int position) {


        View convertView = mInflater.inflate(R.layout.activity_post_tag_item,null,false);

        ViewHolder holder = new ViewHolder(convertView);

        try {
            JSONObject item = mData.getJSONObject(position);
            String content = item.optString("content");
            // This is read as a string, so a boolean true also matches "true"; unFavored stores
            // boolean false here.
            String isFavored = item.optString("isFavored");
            holder.content.setText(content);

            // Favored tags get the filled background and white text, and the others get the gray
            // one. In both cases only type venue shows the location icon, in the variant that
            // matches the state.
            if (isFavored.equals("true")) {
                holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                holder.content.setTextColor(Color.parseColor("#ffffff"));
                if (item.optString("type").equals("venue")) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_clicked);
                }else{
                    holder.mIcon.setVisibility(View.GONE);
                }
            }else{
                holder.contentContainer.setBackgroundResource(R.drawable.shape_rectangle_tag_gray);
                holder.content.setTextColor(Color.parseColor("#8D9492"));
                if (item.optString("type").equals("venue")) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageResource(R.drawable.ic_tag_location_default);
                }else{
                    holder.mIcon.setVisibility(View.GONE);
                }
            }

            // The index at build time stays valid because every change to mData rebuilds all the
            // views.
            holder.container.setTag(position);

            //设置点击事件
            if (mItemClickable){
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = (int) v.getTag();
                            if (mOnTagItemClickListener != null) {
                                mOnTagItemClickListener.onTagItemClick(mData, index);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Returns a copy without the element at index; an out-of-range index yields a full copy. The
     * input array is left unchanged.
     */
    private JSONArray removeJSONArrayItem(JSONArray ja, int index){
        JSONArray newData = new JSONArray();
        for (int i = 0; i < ja.length(); i++){
            if (i != index){
                try {
                    newData.put(ja.get(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }

        return newData;
    }

    /**
     * Callers must use the returned array from now on, because the old one is no longer held here.
     */
    public JSONArray removeTag(int index){
        mData = removeJSONArrayItem(mData, index);
        initView();
        return mData;
    }

    /**
     * Appends in place and redraws. There is no duplicate check, so the same content can appear
     * twice.
     */
    public void addTag(JSONObject item){
        mData.put(item);
        initView();
    }

    /**
     * Drops every tag whose content equals text, not just the first. If any tag lacks content, the
     * exception stops the method before mData is replaced, and the old array is returned
     * unchanged.
     */
    public JSONArray removeTag(String text){
        try {
            JSONArray newData = new JSONArray();
            for (int i = 0; i < mData.length(); i++){
                if (!mData.getJSONObject(i).getString("content").equals(text))
                    newData.put(mData.getJSONObject(i));
            }
            mData = newData;
            initView();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return mData;
    }

    public void setOnTagItemClickListener(TagCloudView.OnTagItemClickListener onTagItemClickListener) {
        this.mOnTagItemClickListener = onTagItemClickListener;
    }

    public interface OnTagItemClickListener {
        void onTagItemClick(JSONArray data, int position);
    }

    /**
     * Only the first matching tag is changed, and the view is redrawn just once. With no match,
     * nothing is redrawn.
     */
    public void unFavored(String tag){
        try {
            for (int i = 0; i < mData.length(); i++) {
                if (mData.getJSONObject(i).getString("content").equals(tag)) {
                    mData.getJSONObject(i).put("isFavored", false);
                    initView();
                    return;
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    public class ViewHolder{

        View container;
        TextView content;
        View contentContainer;
        ImageView mIcon;

        public ViewHolder(View view){
            container = view.findViewById(R.id.tag_container);
            content = (TextView) view.findViewById(R.id.content);
            contentContainer = view.findViewById(R.id.content_container);
            mIcon = (ImageView) view.findViewById(R.id.ic_type);
        }
    }
}
