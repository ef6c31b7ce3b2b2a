// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the rotate-and-crop screen. There is no
// interactive editor here: when first shown it reads the album picture, cuts its centre to the cut
// size (no rotation, no filter) and hands it to the delegate: EditedAsync first, then, when that
// returns false, Edited. An unreadable picture goes to onComponentError.
package org.lasque.tusdk.impl.components.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.StandInAnswerFragment;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StandInImages;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuEditTurnAndCutFragment extends StandInAnswerFragment {

    public interface TuEditTurnAndCutFragmentDelegate {
        void onTuEditTurnAndCutFragmentEdited(TuEditTurnAndCutFragment fragment, TuSdkResult result);

        boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnAndCutFragment fragment, TuSdkResult result);

        void onComponentError(TuFragment fragment, TuSdkResult result, Error error);
    }

    TuSdkSize mCutSize;
    boolean mShowResultPreview;
    private ImageSqlInfo mImageSqlInfo;
    private TuEditTurnAndCutFragmentDelegate mDelegate;

    public void setImageSqlInfo(ImageSqlInfo imageSqlInfo) {
        mImageSqlInfo = imageSqlInfo;
    }

    public void setDelegate(TuEditTurnAndCutFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    public boolean isShowResultPreview() {
        return mShowResultPreview;
    }

    @Override
    protected boolean canAnswer() {
        return mDelegate != null;
    }

    @Override
    protected void answer() {
        Bitmap source = mImageSqlInfo == null ? null : BitmapFactory.decodeFile(mImageSqlInfo.path);
        if (source == null) {
            mDelegate.onComponentError(this, null, new Error("picture not readable"));
            return;
        }
        TuSdkResult result = new TuSdkResult();
        result.image = mCutSize == null ? source
                : StandInImages.cropTo(source, mCutSize.width, mCutSize.height);
        result.imageSqlInfo = mImageSqlInfo;
        if (!mDelegate.onTuEditTurnAndCutFragmentEditedAsync(this, result)) {
            mDelegate.onTuEditTurnAndCutFragmentEdited(this, result);
        }
    }
}
