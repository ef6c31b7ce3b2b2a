/*
 * Takes a background photo with the TuSdk camera, or picks one from the album component, and
 * routes it through the TuSdk edit component with this fragment as the delegate.
 * onComponentFinished then writes the edited image as a JPEG into the public Pictures/Young
 * folder, the same folder the avatar screen uses, has the media scanner index it, stores the path
 * in EditMainFragment.uploadBgImgFilePath and closes the activity. The camera is held only from
 * its start in viewDidLoad or onResume until its release in onPause or onDestroyView. Captures are
 * 562 by 750 rather than square.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvora.telvora.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.impl.components.TuEditComponentOption;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;
import org.lasque.tusdk.impl.components.camera.TuFocusTouchView;

public class SetBgImgFragment extends TuFragment implements TuSdkComponent.TuSdkComponentDelegate {

    /**
     * Reuses the avatar screen's layout, so the same view ids are looked up below.
     */
    public static final int layoutId = R.layout.fragment_set_avatar;
    private TuSdkCamera mCamera;
    private RelativeLayout cameraView;
    private TextView switchCameraButton;
    private Button captureButton;
    private Button albumButton;
    private View cancelButton;
    /**
     * Static and set before the storage check, so it keeps the last edited bitmap even when no
     * file gets written.
     */
    public static Bitmap resultPic;
    private ProgressDialog mProgressDialog;
        /**
         * 照相机闪光灯模式
         */
    private String mFlashModel = "off";

    public SetBgImgFragment() {
            // The constructor only picks the root layout; views are looked up later in loadView.
            setRootViewLayoutId(layoutId);
    }

    @Override
    protected void loadView(ViewGroup view) {
            cameraView = (RelativeLayout) getViewById(R.id.cameraView);
            switchCameraButton = (TextView) getViewById(R.id.switchCameraButton);
            switchCameraButton.setOnClickListener(this.mClickListener);

            // Hidden when the device has a single camera.
            showViewIn(switchCameraButton, CameraHelper.cameraCounts() > 1);
            captureButton = (Button) getViewById(R.id.captureButton);
            captureButton.setOnClickListener(this.mClickListener);
            albumButton = (Button) getViewById(R.id.albumButton);
            albumButton.setOnClickListener(this.mClickListener);

    }

    @Override
    protected void viewDidLoad(ViewGroup view) {
            mCamera = TuSdk.camera(getActivity(), 1, cameraView);
            mCamera.setCameraListener(mCameraListener);
            // Output size 562 by 750, not square like the avatar's.
            mCamera.setOutputSize(new TuSdkSize(562, 750));
            mCamera.setFocusTouchView(TuFocusTouchView.getLayoutId());

            mCamera.start();
    }

    @Override
    public void onResume() {
            super.onResume();

            if (isFragmentPause()) return;

            // Restarts the camera released in onPause; mCamera is null before viewDidLoad and
            // after onDestroyView.
            if (mCamera != null)
                    mCamera.start();
    }

    @Override
    public void onPause() {
            super.onPause();

            if (mCamera != null)
                    mCamera.release();
    }

    @Override
    public void onDestroyView() {
            super.onDestroyView();
            if (mCamera != null) {
                    mCamera.release();
                    // Cleared so that later resume and click handlers see no camera.
                    mCamera = null;
            }
    }

    ////////////////////////////////////////////////////////////// Camera Listener BEGIN ////////////////////////////////////////////////////////////

    /**
     * Camera 事件回调
     */
    private TuSdkCamera.TuSdkCameraListener mCameraListener = new TuSdkCamera.TuSdkCameraListener()
    {
            @Override
            public void onCameraStateChanged(TuSdkCamera camera, TuSdkCamera.CameraState stat)
            {
                    // Reapplies the flash mode after every start, since each pause releases the
                    // camera.
                    if (stat == TuSdkCamera.CameraState.StateStarted && camera.canSupportFlash())
                            camera.setFlashMode(mFlashModel);
            }

            @Override
            public void onCameraTakedPicture(final TuSdkCamera camera, final TuSdkResult result)
            {
                    // Posted to the main looper because processPicture shows the edit UI.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                    processPicture(result);
                            }
                    });
            }
    };

    ////////////////////////////////////////////////////////////// Camera Listener END ////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////// View Listener BEGIN ////////////////////////////////////////////////////////////
    private View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                    switch (v.getId())
                    {
                            case R.id.switchCameraButton:
                                    handleSwitchCameraAction();
                                    break;
                            case R.id.captureButton:
                                    handleCaptureAction();
                                    break;
                            case R.id.albumButton:
                                    handleAlbumAction();
                                    break;
                    }
            }
    };

    /**
     * Album picks get their own delegate and are sent through processPicture for editing, not
     * saved directly; a null result is ignored.
     */
    protected void handleAlbumAction() {
            TuSdk.albumCommponent(getActivity(),new TuSdkComponent.TuSdkComponentDelegate(){

                    @Override
                    public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                            if (result != null)
                                    processPicture(result);
                    }
            })
                            .setAutoDismissWhenCompleted(true)
                            .showComponent();


    }

    /**
     * 翻转摄像头
     */
    private void handleSwitchCameraAction() {
            if (mCamera != null)
                    mCamera.rotateCamera();
    }

    /**
     * 拍摄照片
     */
    private void handleCaptureAction() {
            if (mCamera != null)
                    mCamera.captureImage();
    }

    ////////////////////////////////////////////////////////////// View Listener END ////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////// 获取图片后的处理逻辑 BEGIN ////////////////////////////////////////////////////////////

    private void processPicture(TuSdkResult result)
    {
            if (result == null) return;

            // This fragment is the edit component's delegate, so the edited image returns to
            // onComponentFinished.
            TuEditComponent component = TuSdk.editCommponent(getActivity(),this);
            TuEditComponentOption tco =new TuEditComponentOption();
            // Album saving is off in the editor because onComponentFinished writes the file
            // itself.
            tco.editEntryOption().setSaveToAlbum(false);
            tco.editEntryOption().setEnableSticker(false);
            component.setComponentOption(tco);
            component.setImage(result.image)
                            .setImageSqlInfo(result.imageSqlInfo)
                            .setTempFilePath(result.imageFile)
                            .setAutoDismissWhenCompleted(true)
                            .showComponent();
    }

    /**
     * Folder under the public Pictures directory for saved images, shared with the avatar screen.
     */
    private static final String picAlbum = "Young";
        @Override
        public void onComponentFinished(final TuSdkResult tuSdkResult, Error error, TuFragment tuFragment) {
                if (tuSdkResult.image != null) {
                    resultPic = tuSdkResult.image;
                    File imageFile;
                    if (isExternalStorageWritable()) {
                        // A millisecond timestamp as the file name keeps each save distinct.
                        String fileName = System.currentTimeMillis() + ".jpg";
                        imageFile = new File(getAlbumStorageDir(picAlbum), fileName);
                        BufferedOutputStream bos = null;
                        try {
                            bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                            resultPic.compress(Bitmap.CompressFormat.JPEG,100,bos);
                            bos.flush();
                            // Closed here on success; finally closes it again for the paths where
                            // an exception skipped this line.
                            bos.close();
                            galleryAddPic(imageFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed write returns here after the finally block runs, so the
                            // path below is not set and the screen stays open.
                            return;
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // Only EditMainFragment receives this path. It is set only when the write
                        // succeeded.
                        EditMainFragment.uploadBgImgFilePath=imageFile.getPath();
                        // Closes only after a successful save; if storage is not mounted nothing
                        // happens and the screen stays open.
                        dismissActivityWithAnim();
                    }
                }
        }
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // Creates the album folder and any missing parents when absent.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private void galleryAddPic(File imageFile) {
        // Broadcasts a media scan request for the new file so it shows up in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }
}
