// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the camera. There is no camera device here:
// start() shows a plain preview (a solid colour, one per side) in the holder and reports
// StateStarted; captureImage() hands the listener a placeholder picture of the output size in that
// colour, also written to the cache folder. No flash, no focus.
package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StandInImages;

public class TuSdkCamera {

    public enum CameraState {
        StateStarted
    }

    public interface TuSdkCameraListener {
        void onCameraStateChanged(TuSdkCamera camera, CameraState state);

        void onCameraTakedPicture(TuSdkCamera camera, TuSdkResult result);
    }

    private static final int BACK_COLOR = 0xFF546E7A;
    private static final int FRONT_COLOR = 0xFF8D6E63;

    private final Context mContext;
    private final RelativeLayout mHolder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mFacing;
    private TuSdkSize mOutputSize = new TuSdkSize(640, 480);
    private boolean mAutoReleaseAfterCaptured;
    private TuSdkCameraListener mListener;
    private View mPreview;

    public TuSdkCamera(Context context, int facing, RelativeLayout holder) {
        mContext = context;
        mFacing = facing;
        mHolder = holder;
    }

    public void setCameraListener(TuSdkCameraListener listener) {
        mListener = listener;
    }

    public void setOutputSize(TuSdkSize size) {
        mOutputSize = size;
    }

    /** The stand-in camera has no focus, so no tap-to-focus overlay is shown. */
    public void setFocusTouchView(int layoutId) {
    }

    public void setAutoReleaseAfterCaptured(boolean autoRelease) {
        mAutoReleaseAfterCaptured = autoRelease;
    }

    public void cancelAutoFocus() {
    }

    public boolean canSupportFlash() {
        return false;
    }

    public void setFlashMode(String flashMode) {
    }

    /** Shows the preview; does nothing while it is already shown. */
    public void start() {
        if (mPreview != null) {
            return;
        }
        mPreview = new View(mContext);
        mPreview.setBackgroundColor(color());
        mHolder.addView(mPreview, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && mPreview != null) {
                    mListener.onCameraStateChanged(TuSdkCamera.this, CameraState.StateStarted);
                }
            }
        });
    }

    public void release() {
        if (mPreview != null) {
            mHolder.removeView(mPreview);
            mPreview = null;
        }
    }

    public void rotateCamera() {
        mFacing = mFacing == 0 ? 1 : 0;
        if (mPreview != null) {
            mPreview.setBackgroundColor(color());
        }
    }

    /** Takes a picture; each call delivers exactly one. */
    public void captureImage() {
        final TuSdkResult result = new TuSdkResult();
        result.image = StandInImages.solid(mOutputSize.width, mOutputSize.height, color());
        result.imageFile = StandInImages.saveToCache(mContext, result.image, "capture_");
        if (mAutoReleaseAfterCaptured) {
            release();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCameraTakedPicture(TuSdkCamera.this, result);
                }
            }
        });
    }

    private int color() {
        return mFacing == 0 ? BACK_COLOR : FRONT_COLOR;
    }
}
