/*
 * Camera screen built on TuSdk. It streams a preview into cameraView and lets the user switch
 * cameras, take a picture or pick one from the album. Both the captured and the picked picture go
 * through processPicture, which opens the TuSdk editor with this fragment as its delegate. When
 * editing finishes, onComponentFinished keeps the edited bitmap and a quality-50 JPEG copy in
 * public static fields, then opens PostPreActivity. The camera is started when the view loads,
 * restarted on resume, released on pause and discarded when the view is destroyed.
 */
package com.telvora.telvora.navi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.post.PostPreActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

public class MyCameraFragment extends TuFragment implements TuSdkComponent.TuSdkComponentDelegate {
    public final static int layoutId = R.layout.fragment_my_camera;
    /**
     * Name of the subfolder under the public Pictures directory that savePicToAlbum writes into.
     */
    public final static String picAlbum="Young";
    private RelativeLayout cameraView;
    private TextView switchCameraButton;
    private Button captureButton;
    private Button albumButton;
    private View cancelButton;

    private TuSdkCamera mCamera;

    /**
     * Reapplied each time the camera reaches the started state, if the device supports flash.
     */
    private String mFlashModel = "off";

    /**
     * These static fields are shared by every instance and overwritten by each finished edit.
     * resultPic holds the full edited image and compressedPic the recompressed copy.
     */
    public  static Bitmap compressedPic;
    public  static  Bitmap resultPic;

    /**
     * One listener serves every button and dispatches on the view id.
     */
    private View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener() {
        @Override
        public void onSafeClick(View sender)
        {
            switch (sender.getId())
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
                case R.id.btn_close:
                    getActivity().finish();
                    break;
            }
        }
    };

    public MyCameraFragment() {
        setRootViewLayoutId(layoutId);
    }

    @Override
    protected void loadView(ViewGroup view) {
        cameraView = (RelativeLayout) getViewById(R.id.cameraView);
        switchCameraButton = (TextView)getViewById(R.id.switchCameraButton);
        switchCameraButton.setOnClickListener(mClickListener);
        // The switch button is only visible when the device reports more than one camera.
        showViewIn(switchCameraButton, CameraHelper.cameraCounts() > 1);
        captureButton = (Button) getViewById(R.id.captureButton);
        captureButton.setOnClickListener(mClickListener);
        albumButton=(Button) getViewById(R.id.albumButton);
        albumButton.setOnClickListener(mClickListener);
    }

    @Override
    protected void viewDidLoad(ViewGroup view) {

        // The camera is created here rather than in loadView, because it needs cameraView, which
        // loadView has just looked up.
        mCamera =TuSdk.camera(getActivity(), 0, cameraView);
        mCamera.setCameraListener(mCameraListener);
        // Requests a 1920x1440 output, a 4:3 frame.
        mCamera.setOutputSize(new TuSdkSize(1920, 1440));
        mCamera.setFocusTouchView(TuFocusTouchView.getLayoutId());
        mCamera.start();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera that onPause released. After onDestroyView, mCamera is null, so
        // nothing is started.
        if (!isFragmentPause() && mCamera != null)
        {
            mCamera.start();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the fragment is paused, but the object is kept so that
        // onResume can start it again.
        if (mCamera != null) mCamera.release();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mCamera != null)
        {
            mCamera.release();
            // Nulling the field makes onResume and the switch and capture handlers skip the
            // released camera.
            mCamera = null;
        }
    }

    private TuSdkCamera.TuSdkCameraListener mCameraListener = new TuSdkCamera.TuSdkCameraListener()
    {
        @Override
        public void onCameraStateChanged(TuSdkCamera camera, TuSdkCamera.CameraState state)
        {
            if (state == TuSdkCamera.CameraState.StateStarted)
            {
                if (camera.canSupportFlash())
                    camera.setFlashMode(mFlashModel);
            }
        }

        @Override
        public void onCameraTakedPicture(TuSdkCamera camera, final TuSdkResult result)
        {
            // Posting to the main looper makes processPicture, which opens the editor UI, run on
            // the main thread whatever thread delivered the picture.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    processPicture(result);
                }
            });
        }
    };
    protected void handleAlbumAction() {
        TuSdk.albumCommponent(getActivity(), new TuSdkComponent.TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                // A null result, for example when the album is closed without a choice, is
                // ignored. Otherwise the picture goes through the same edit flow as a captured
                // one.
                if(result!=null)
                {
                    processPicture(result);
                }
            }
        }).showComponent();
    }


    private void handleSwitchCameraAction()
    {
        if (mCamera != null) mCamera.rotateCamera();
    }

    private void handleCaptureAction()
    {
        if (mCamera != null) mCamera.captureImage();
    }
    private void processPicture(TuSdkResult result)
    {
        if (result != null)
        {
            TuEditComponent component = TuSdk.editCommponent(getActivity(), this);

            TuEditComponentOption tco = new TuEditComponentOption();
            // The editor is told not to save to the album and not to offer stickers.
            tco.editEntryOption().setSaveToAlbum(false);
            tco.editEntryOption().setEnableSticker(false);
            component.setComponentOption(tco);

            boolean isAutoDis = false;
            // The editor closes itself on completion only when ActivityMainActivity.AID is
            // non-empty. With an empty AID it stays open after finishing.
            if (ActivityMainActivity.AID.equals(""))
                isAutoDis = false;
            else
                isAutoDis = true;

            component
                    .setImage(result.image)
                    .setImageSqlInfo(result.imageSqlInfo)
                    .setTempFilePath(result.imageFile)
                    .setAutoDismissWhenCompleted(isAutoDis)
                    .showComponent();
        }
    }
    /**
     * Called by the editor from processPicture. Nothing happens when the edited result has no
     * image.
     */
    @Override
    public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
        if(result.image!=null)
        {
            resultPic=result.image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is encoded to JPEG at quality 50 in memory and decoded back. compressedPic
            // therefore has the same pixel size as resultPic but carries the lossy JPEG detail.
            result.image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            compressedPic= BitmapFactory.decodeStream(isBm, null, null);
            Intent mIntent=new Intent(getActivity(),PostPreActivity.class);
            // This is started through the host activity with request code 1, so the result goes to
            // that activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(mIntent,1);


        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the folder if needed and returns the File whether or not mkdirs succeeded.
     */
    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named after the current time in milliseconds, then
     * asks the media scanner to index it. Nothing is written when storage is not mounted. Any
     * write error is printed, and in that case no scan is requested.
     */
    private void savePicToAlbum(Bitmap resultPic)
    {
        if (isExternalStorageWritable()) {

            final String fileName = System.currentTimeMillis() + ".jpg";
            final File imageFile = new File(getAlbumStorageDir(picAlbum), fileName);
            try {

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                resultPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                galleryAddPic(imageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void galleryAddPic(File file) {
        // The media scanner broadcast makes the new file show up in gallery apps without waiting
        // for a full rescan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

}
