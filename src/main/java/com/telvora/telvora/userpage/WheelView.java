/*
 * Shows a list of strings as fixed-height rows in a vertical column, with blank rows above and
 * below, inside a scroll view that is always exactly three rows tall. setItems rebuilds the rows
 * and setSeletion jumps to an index. When a touch is lifted or cancelled, a check repeats until
 * the scroll position stops changing, then snaps to the nearest row, recolours the rows and calls
 * the listener. The snap, the colouring and the measuring all use mItemHeight and mSelectedIndex,
 * so they stay aligned only while every row is mItemHeight tall.
 */
package com.telvora.telvora.userpage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvora.telvora.util.SizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: a ScrollView over one row per item, showing the selected row in the middle
 * with one row above and below. When a scroll stops it snaps to the nearest row and reports that
 * row to the OnWheelViewListener.
 */
public class WheelView extends ScrollView {

    /**
     * Called only after a touch-driven scroll settles; setItems and setSeletion change the
     * selection without calling it. The index counts items in mItems, not child rows.
     */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * Empty rows above and below the items, so the first and last item can reach the middle.
     */
    private static final int OFFSET = 1;
    /**
     * Milliseconds between two reads of the scroll position; a scroll counts as stopped once two
     * reads taken this far apart match.
     */
    private static final int CHECK_DELAY = 50;

    private LinearLayout mViews;
    private List<String> mItems = new ArrayList<String>();
    /**
     * Row height in pixels, 40 dp converted once in the constructor; row layout, snapping and
     * measuring all depend on it.
     */
    private int mItemHeight;
    /**
     * Index into mItems, not into the child rows; the child at mSelectedIndex + OFFSET is the one
     * drawn dark.
     */
    private int mSelectedIndex;
    /**
     * Scroll position seen at the previous check, compared with the current one to tell whether
     * the scroll has ended.
     */
    private int mLastScrollY;
    private OnWheelViewListener mOnWheelViewListener;

    /**
     * The blank row on top puts item i at scroll offset i * mItemHeight, so scrollY divided by the
     * row height is the item in the middle. With 120 px rows, scrollY 170 gives 1.42, which rounds
     * to 1, so the wheel scrolls to 120 and reports item 1.
     */
    private final Runnable mScrollStopCheck = new Runnable() {
        @Override
        public void run() {
            // Still moving: store the new position and check again later; the snap happens on the
            // first check whose position matches the last.
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, CHECK_DELAY);
                return;
            }
            // With no items, mItems.get would throw, so nothing is snapped or reported.
            if (mItems.isEmpty()) {
                return;
            }
            int index = Math.round((float) getScrollY() / mItemHeight);
            index = Math.max(0, Math.min(index, mItems.size() - 1));
            smoothScrollTo(0, index * mItemHeight);
            // Set before refreshItems, which reads it to choose the dark row.
            mSelectedIndex = index;
            refreshItems();
            if (mOnWheelViewListener != null) {
                mOnWheelViewListener.onSelected(index, mItems.get(index));
            }
        }
    };

    /**
     * The single LinearLayout is the only child the ScrollView holds, and every row goes into it.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        mItemHeight = SizeUtils.dip2px(context, 40);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mOnWheelViewListener = listener;
    }

    /**
     * Copies the list, so later changes to the caller's list don't change the rows. Adds OFFSET
     * blank rows, then one row per item, then OFFSET blank rows, and resets the selection to item
     * 0 without scrolling or calling the listener.
     */
    public void setItems(List<String> items) {
        mItems = new ArrayList<String>(items);
        mViews.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            mViews.addView(createRow(""));
        }
        for (String item : mItems) {
            mViews.addView(createRow(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            mViews.addView(createRow(""));
        }
        mSelectedIndex = 0;
        refreshItems();
    }

    /**
     * Scrolls to the given item. Positions past either end select the first or the last item.
     */
    public void setSeletion(int position) {
        if (mItems.isEmpty()) {
            return;
        }
        // For 5 items, position 9 selects index 4 and -2 selects index 0.
        mSelectedIndex = Math.max(0, Math.min(position, mItems.size() - 1));
        refreshItems();
        // Posted so it runs after the pending layout, when the rows have height; it reads
        // mSelectedIndex when it runs, so a later call made before then wins.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, mSelectedIndex * mItemHeight);
            }
        });
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        // A fixed height for every row keeps row i at offset i * mItemHeight, which the snap
        // arithmetic relies on.
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(18);
        tv.setText(text);
        return tv;
    }

    /**
     * The selected row is dark, the others light grey.
     */
    private void refreshItems() {
        // Walks every child row, including the blank ones; child i shows item i - OFFSET, so the
        // blank rows never match a selection of 0 or more.
        for (int i = 0; i < mViews.getChildCount(); i++) {
            TextView tv = (TextView) mViews.getChildAt(i);
            tv.setTextColor(i - OFFSET == mSelectedIndex ? Color.parseColor("#222B2F") : Color.parseColor("#BBBBBB"));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the height to OFFSET rows above, the selected row, and OFFSET rows below,
        // whatever the parent asked for; with 120 px rows that is 360 px.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(mItemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a lifted or cancelled touch starts the stop check. Any pending check is removed
        // first, so only one chain of checks runs at a time.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastScrollY = getScrollY();
            removeCallbacks(mScrollStopCheck);
            postDelayed(mScrollStopCheck, CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }
}
