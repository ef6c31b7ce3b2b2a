// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the image editor component. There is no
// image editor here: when the editor screen is first shown it hands the input picture back
// unchanged (from setImage, else read from the temp file or the album path) to the delegate, with
// the editor screen as lastFragment.
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.StandInAnswerFragment;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

import java.io.File;

public class TuEditComponent extends TuSdkComponent {
    private Bitmap mImage;
    private ImageSqlInfo mImageSqlInfo;
    private File mTempFile;

    public TuEditComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }

    public void setComponentOption(TuEditComponentOption option) {
    }

    public TuEditComponent setImage(Bitmap image) {
        mImage = image;
        return this;
    }

    public TuEditComponent setImageSqlInfo(ImageSqlInfo imageSqlInfo) {
        mImageSqlInfo = imageSqlInfo;
        return this;
    }

    public TuEditComponent setTempFilePath(File tempFile) {
        mTempFile = tempFile;
        return this;
    }

    @Override
    public void showComponent() {
        EditFragment fragment = new EditFragment();
        fragment.mComponent = this;
        presentFragment(fragment);
    }

    private Bitmap inputImage() {
        if (mImage != null) {
            return mImage;
        }
        if (mTempFile != null) {
            return BitmapFactory.decodeFile(mTempFile.getPath());
        }
        if (mImageSqlInfo != null && mImageSqlInfo.path != null) {
            return BitmapFactory.decodeFile(mImageSqlInfo.path);
        }
        return null;
    }

    public static class EditFragment extends StandInAnswerFragment {
        private TuEditComponent mComponent;

        @Override
        protected boolean canAnswer() {
            return mComponent != null;
        }

        @Override
        protected void answer() {
            TuSdkResult result = new TuSdkResult();
            result.image = mComponent.inputImage();
            result.imageFile = mComponent.mTempFile;
            result.imageSqlInfo = mComponent.mImageSqlInfo;
            Error error = result.image == null ? new Error("no picture to edit") : null;
            mComponent.notifyComponentFinished(result, error, this);
        }
    }
}
