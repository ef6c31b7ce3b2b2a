/*
 * Draws a section index strip along the list's right edge and turns touches on it into list jumps.
 * The owning list must pass on size changes (onSizeChanged builds the strip rectangle), adapter
 * changes (setAdapter caches the section labels), drawing and touches. Until both a rectangle and
 * a non-empty label array exist, drawing, hit testing and jumping do nothing. A down inside the
 * strip starts indexing, each move jumps again by the finger's y, and up or cancel ends indexing
 * and clears the preview letter.
 */
package com.telvora.telvora.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The index bar of IndexableListView: the adapter's sections drawn top to bottom in a strip on
 * the right. Touching or dragging on the strip jumps the list to the section under the finger
 * (SectionIndexer.getPositionForSection) and shows that letter large in the middle of the list.
 */
class IndexScroller {

    private final ListView mListView;
    /**
     * Pixels per dp. Strip width, margins, corner radii and preview size are given in dp and
     * multiplied by this.
     */
    private final float mDensity;
    /**
     * Pixels per sp, so letter sizes follow the user's font scale.
     */
    private final float mScaledDensity;
    private final Paint mBarPaint;
    private final Paint mIndexPaint;
    private final Paint mPreviewPaint;
    private final Paint mPreviewTextPaint;

    /**
     * setAdapter sets this and mSections together, and clears both when the adapter is no
     * SectionIndexer.
     */
    private SectionIndexer mIndexer;
    private String[] mSections;
    private RectF mBarRect;
    private int mListWidth;
    private int mListHeight;
    /**
     * Index into mSections of the letter under the finger, or -1 when there is none. The large
     * preview is drawn only while this is 0 or more.
     */
    private int mCurrentSection = -1;
    private boolean mIsIndexing;

    IndexScroller(Context context, ListView listView) {
        mListView = listView;
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(Color.argb(40, 0, 0, 0));
        mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndexPaint.setColor(Color.rgb(0x3F, 0xBF, 0xB5));
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPreviewPaint.setColor(Color.argb(160, 0, 0, 0));
        mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextSize(40 * mScaledDensity);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Labels are cached as strings once per call, so a later change in the adapter's sections
     * shows only after setAdapter runs again.
     */
    void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            mIndexer = (SectionIndexer) adapter;
            Object[] sections = mIndexer.getSections();
            mSections = new String[sections.length];
            for (int i = 0; i < sections.length; i++) {
                mSections[i] = String.valueOf(sections[i]);
            }
        } else {
            mIndexer = null;
            mSections = null;
        }
    }

    void onSizeChanged(int w, int h) {
        mListWidth = w;
        mListHeight = h;
        // Example: with density 2 and a list 1080 wide and 1800 high, the strip spans x 1032 to
        // 1072 and y 8 to 1792.
        float width = 20 * mDensity;
        float margin = 4 * mDensity;
        mBarRect = new RectF(w - margin - width, margin, w - margin, h - margin);
    }

    boolean contains(float x, float y) {
        // Only the strip's left edge is tested for x, so a touch in the right margin beyond the
        // strip still counts as on the bar.
        return mBarRect != null && mSections != null && mSections.length > 0
                && x >= mBarRect.left && y >= mBarRect.top && y <= mBarRect.bottom;
    }

    void draw(Canvas canvas) {
        if (mBarRect == null || mSections == null || mSections.length == 0) {
            return;
        }
        canvas.drawRoundRect(mBarRect, 5 * mDensity, 5 * mDensity, mBarPaint);

        // Each label gets an equal slice of the strip. Text is 12sp unless the slice is smaller,
        // and then it is 90% of the slice. textOffset centres the ascent-to-descent box in the
        // slice, and subtracting ascent (a negative value) turns that top into a baseline.
        float sectionHeight = mBarRect.height() / mSections.length;
        mIndexPaint.setTextSize(Math.min(12 * mScaledDensity, sectionHeight * 0.9f));
        float textOffset = (sectionHeight - (mIndexPaint.descent() - mIndexPaint.ascent())) / 2
                - mIndexPaint.ascent();
        for (int i = 0; i < mSections.length; i++) {
            canvas.drawText(mSections[i], mBarRect.centerX(),
                    mBarRect.top + sectionHeight * i + textOffset, mIndexPaint);
        }

        if (mIsIndexing && mCurrentSection >= 0) {
            // The preview is a 72dp square centred in the list. The baseline subtracts half of
            // descent plus ascent from the centre so the glyph is vertically centred.
            float size = 72 * mDensity;
            RectF preview = new RectF((mListWidth - size) / 2, (mListHeight - size) / 2,
                    (mListWidth + size) / 2, (mListHeight + size) / 2);
            canvas.drawRoundRect(preview, 8 * mDensity, 8 * mDensity, mPreviewPaint);
            float baseline = preview.centerY()
                    - (mPreviewTextPaint.descent() + mPreviewTextPaint.ascent()) / 2;
            canvas.drawText(mSections[mCurrentSection], preview.centerX(), baseline, mPreviewTextPaint);
        }
    }

    /**
     * Returns true while the touch is the bar's: from a down on the bar to the up or cancel.
     */
    boolean onTouchEvent(MotionEvent ev) {
        // A down outside the strip returns false and stays with the list. Moves belong to the bar
        // only after it has taken the down.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(ev.getX(), ev.getY())) {
                    mIsIndexing = true;
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing) {
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsIndexing) {
                    mIsIndexing = false;
                    mCurrentSection = -1;
                    // Redraws so the preview letter disappears.
                    mListView.invalidate();
                    return true;
                }
                break;
        }
        return false;
    }

    private void scrollToSection(float y) {
        if (mIndexer == null || mSections == null || mSections.length == 0) {
            return;
        }
        // Example: strip top 8, height 1784 and 26 labels give slices of about 68.6 px, so y 300
        // gives (300 - 8) / 68.6 = 4.26, which is section 4. Dragging above or below the strip
        // gives an index out of range, and the next line clamps it to the first or last label.
        int section = (int) ((y - mBarRect.top) / (mBarRect.height() / mSections.length));
        mCurrentSection = Math.max(0, Math.min(mSections.length - 1, section));
        // getPositionForSection maps the label index to an adapter position. invalidate redraws
        // the preview with the new letter.
        mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
        mListView.invalidate();
    }
}
