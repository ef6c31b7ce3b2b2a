// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the options of the rotate-and-crop screen.
package org.lasque.tusdk.impl.components.edit;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * Holds rotate-and-crop options; fragment() makes a new screen carrying the cut size and preview
 * flag.
 */
public class TuEditTurnAndCutOption {
    private boolean mEnableFilters;
    private TuSdkSize mCutSize;
    private boolean mShowResultPreview;

    public void setEnableFilters(boolean enableFilters) {
        mEnableFilters = enableFilters;
    }

    public void setCutSize(TuSdkSize cutSize) {
        mCutSize = cutSize;
    }

    public void setShowResultPreview(boolean showResultPreview) {
        mShowResultPreview = showResultPreview;
    }

    public TuEditTurnAndCutFragment fragment() {
        TuEditTurnAndCutFragment fragment = new TuEditTurnAndCutFragment();
        fragment.mCutSize = mCutSize;
        fragment.mShowResultPreview = mShowResultPreview;
        return fragment;
    }
}
