/*
 * Lets the logged-in user replace the picture of one of twelve feel slots, either by shooting with
 * an embedded camera or by picking and cropping an album image. loadView binds twelve image/label
 * pairs into two index-aligned lists, fills them from the user model's feel list and preselects a
 * slot; processClick keeps the highlight, preview and currentPosition in step. A captured or
 * cropped image goes through processPicture into the static resultPic and opens the confirm
 * activity. On confirm result 1, onActivityResult chains an upload-token request, a local save,
 * the upload and an updateFeel request, then refreshes the stored user and the views; result 2
 * re-applies the current selection.
 */
package com.telvora.telvora.setfeel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutFragment;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutOption;

/**
 * Hosted by NaviSetFeelActivity, which it casts getActivity() to in loadView to read the
 * preselected feel position.
 */
public class NaviSetFeelFragment extends TuFragment {

    /**
     * Handed to setRootViewLayoutId in the constructor, so the base fragment inflates this layout
     * before loadView runs.
     */
    public final static int layoutId = R.layout.fragment_navi_set_feel;

    /** 当前的相机SDK拍照类 */
    private TuSdkCamera mCamera;
    /** 摄像头视图 */
    private RelativeLayout cameraView;
    /** 拍照按钮 */
    private ImageView captureButton;
    /** 相册 */
    private View alumButton;
    /** 预览 */
    private CircleImageView preview;
    /** 预览上的文字 */
    private TextView previewName;

    /** 确认页请求代码 */
    public static final int CONFIRM_REQUEST_CODE = 1;


    /**
     * The pair highlighted last; processClick clears its highlight when another slot is chosen.
     * Both are null before the first selection and right after a confirm result of 2.
     */
    private CircleImageView lastImageView;
    private TextView lastTextView;
    /**
     * Index shared by imgViews, txtViews and the user's feel list; the click switch compares
     * against it, and processPicture and the upload read it to pick the feel name and its fid.
     */
    private int currentPosition;

    private APIManager apiManager;
    private UserManager userManager;
    /**
     * Shared by the capture and save flows: shown before captureImage or the token request,
     * dismissed in the camera callback, on success, on network error or in onSaveFailed.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Read once in loadView; its feel list supplies the labels, images and, at upload time, the
     * fid of the current slot.
     */
    private UserMod loginedUserMod;
    private String uId;

    /**
     * Only sets the layout id; views are looked up later in loadView.
     */
    public NaviSetFeelFragment() {
        this.setRootViewLayoutId(layoutId);
    }

    /**
     * Order matters here: preview and previewName are bound before processClick runs, and both
     * lists are filled before any index is read. Feel entry i goes to slot i, with its "f" value
     * passed to displayImage and its "n" value used as the label.
     */
    @Override
    protected void loadView(ViewGroup view) {

        // 获取相机 SDK 容器
        cameraView = (RelativeLayout) this.getViewById(R.id.cameraView);

        // 拍照按钮
        captureButton = (ImageView) this.getViewById(R.id.captureButton);
        captureButton.setOnClickListener(mClickListener);
        // 相册
        alumButton = this.getViewById(R.id.albumButton);
        alumButton.setOnClickListener(mClickListener);

        preview = (CircleImageView)this.getViewById(R.id.preview);
        previewName = (TextView)this.getViewById(R.id.preview_name);

        // The add order fixes each slot's index, happy 0 through calm 11; the constants in
        // mClickListener's switch and the order of the user's feel list must match it.
        imgViews.add((CircleImageView) this.getViewById(R.id.happy));
        imgViews.add((CircleImageView) this.getViewById(R.id.surprise));
        imgViews.add((CircleImageView) this.getViewById(R.id.kiss));
        imgViews.add((CircleImageView) this.getViewById(R.id.delicious));
        imgViews.add((CircleImageView) this.getViewById(R.id.mad));
        imgViews.add((CircleImageView) this.getViewById(R.id.angry));
        imgViews.add((CircleImageView) this.getViewById(R.id.sad));
        imgViews.add((CircleImageView) this.getViewById(R.id.clever));
        imgViews.add((CircleImageView) this.getViewById(R.id.doubt));
        imgViews.add((CircleImageView) this.getViewById(R.id.admire));
        imgViews.add((CircleImageView) this.getViewById(R.id.boring));
        imgViews.add((CircleImageView) this.getViewById(R.id.calm));
        txtViews.add((TextView) this.getViewById(R.id.happy_text));
        txtViews.add((TextView) this.getViewById(R.id.surprise_text));
        txtViews.add((TextView) this.getViewById(R.id.kiss_text));
        txtViews.add((TextView) this.getViewById(R.id.delicious_text));
        txtViews.add((TextView) this.getViewById(R.id.mad_text));
        txtViews.add((TextView) this.getViewById(R.id.angry_text));
        txtViews.add((TextView) this.getViewById(R.id.sad_text));
        txtViews.add((TextView) this.getViewById(R.id.clever_text));
        txtViews.add((TextView) this.getViewById(R.id.doubt_text));
        txtViews.add((TextView) this.getViewById(R.id.admire_text));
        txtViews.add((TextView) this.getViewById(R.id.boring_text));
        txtViews.add((TextView) this.getViewById(R.id.calm_text));

        // All twelve images share mClickListener, which tells them apart by view id.
        for (int j = 0; j < imgViews.size(); j++){
            imgViews.get(j).setOnClickListener(mClickListener);
        }


        apiManager = APIManager.getInstance();

        // Built from the application context; the same manager later stores the user returned by
        // updateFeel.
        userManager = new UserManager(getActivity().getApplicationContext());
        loginedUserMod = userManager.getLoginedUserMod();
        uId = loginedUserMod.getId();

        ImageManager mImageManager = new ImageManager(getActivity());
        //读取loginedUser的feels,并设置到按钮上
        List<Map<String, String>> userfeels = loginedUserMod.getFeel();
        // Loops over the user's feels, not over the views, so each feel entry sets the image and
        // label at the same index.
        for(int i=0;i<userfeels.size();i++){
            Map<String, String> map = userfeels.get(i);
            CircleImageView circleImageView = imgViews.get(i);
            mImageManager.displayImage(map.get("f"),circleImageView);
            txtViews.get(i).setText(map.get("n"));
        }

        // -1 means the host activity has no preselection and slot 0 is used. Example: if the
        // activity returns 3, slot delicious is highlighted and the preview shows feel 3.
        selectedFeelPosition = ((NaviSetFeelActivity)getActivity()).getSelectedFeelPosition();
        if (selectedFeelPosition != -1){
            processClick(selectedFeelPosition);
            // processClick copied whatever drawable the slot had at that moment, so the preview is
            // also loaded directly from the feel's own "f" value.
            mImageManager.displayImage(userfeels.get(selectedFeelPosition).get("f"), preview);
            previewName.setText(userfeels.get(selectedFeelPosition).get("n"));
        }
        else {
            processClick(0);
            mImageManager.displayImage(userfeels.get(0).get("f"), preview);
            previewName.setText(userfeels.get(0).get("n"));
        }
    }

    /**
     * Highlights the new slot first, then resets the previous one. Callers must not pass the
     * position that lastTextView and lastImageView already point at, or the reset would turn the
     * new highlight white and borderless again; the switch guards with currentPosition and the
     * result-2 path nulls both references first.
     */
    private void processClick(int position){
        TextView textView = txtViews.get(position);
        textView.setTextColor(this.getResColor(R.color.theme_bg));

        CircleImageView circleImageView = imgViews.get(position);
        // Copies the slot's current drawable instead of reloading its image source.
        preview.setImageDrawable(circleImageView.getDrawable());
        previewName.setText(textView.getText());
        circleImageView.setBorderWidth((int) getResources().getDimension(R.dimen.img_border));
        circleImageView.setBorderColor(this.getResColor(R.color.theme_bg));

        // Null on the first call, when there is no previous slot to reset.
        if (lastTextView != null){
            lastTextView.setTextColor(this.getResColor(R.color.white));
        }
        if (lastImageView != null){
            lastImageView.setBorderWidth(0);
        }
        // Recorded so the next call can reset this pair and the click switch can skip reselecting
        // it.
        lastTextView = textView;
        lastImageView = circleImageView;
        currentPosition = position;

    }

    /**
     * Runs after loadView, so cameraView is already bound. The 360x360 output matches the crop
     * size in openTuEditTurnAndCut, so camera and album pictures come out the same square size.
     * Because the camera releases itself after each capture, onResume starts it again.
     */
    @Override
    protected void viewDidLoad(ViewGroup view) {
        mCamera = TuSdk.camera(getActivity(), 1, cameraView);
        mCamera.setCameraListener(mCameraListener);
        mCamera.setOutputSize(new TuSdkSize(360, 360));
        mCamera.setAutoReleaseAfterCaptured(true);
        mCamera.cancelAutoFocus();
        mCamera.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mCamera is null after onDestroyView, so a resume after the view is gone starts nothing.
        if (!this.isFragmentPause() && mCamera != null) {
            mCamera.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause and started again in onResume.
        if (mCamera != null) {
            mCamera.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that onResume and handleCaptureAction skip the released camera.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private TuSdkCamera.TuSdkCameraListener mCameraListener = new TuSdkCamera.TuSdkCameraListener() {
        @Override
        public void onCameraStateChanged(TuSdkCamera camera,
                                         TuSdkCamera.CameraState state) {
            if (state != TuSdkCamera.CameraState.StateStarted) {
            }
        }

        @Override
        public void onCameraTakedPicture(TuSdkCamera camera,
                                         final TuSdkResult result) {
            // Hands the result to the main looper so dismissing the dialog and starting the
            // confirm activity run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // This dialog was shown by handleCaptureAction just before captureImage.
                    mProgressDialog.dismiss();
                    processPicture(result);
                }
            });
        }
    };

    /** 点击事件 */
    private View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            // Feel cases map each view id to the index its view was added at in loadView, and skip
            // the call when that slot is already current.
            switch (v.getId()) {
                case R.id.captureButton:
                    handleCaptureAction();
                    break;
                case R.id.albumButton:
                    handleAlbumAction();
                    break;
                case R.id.happy:
                    if(currentPosition!=0) processClick(0);
                    break;
                case R.id.surprise:
                    if(currentPosition!=1) processClick(1);
                    break;
                case R.id.kiss:
                    if(currentPosition!=2) processClick(2);
                    break;
                case R.id.delicious:
                    if(currentPosition!=3) processClick(3);
                    break;
                case R.id.mad:
                    if(currentPosition!=4) processClick(4);
                    break;
                case R.id.angry:
                    if(currentPosition!=5) processClick(5);
                    break;
                case R.id.sad:
                    if(currentPosition!=6) processClick(6);
                    break;
                case R.id.clever:
                    if(currentPosition!=7) processClick(7);
                    break;
                case R.id.doubt:
                    if(currentPosition!=8) processClick(8);
                    break;
                case R.id.admire:
                    if(currentPosition!=9) processClick(9);
                    break;
                case R.id.boring:
                    if(currentPosition!=10) processClick(10);
                    break;
                case R.id.calm:
                    if(currentPosition!=11) processClick(11);
                    break;
                case R.id.cancelButton:
                    handleCancelAction();
                    break;
                default:
                    break;
            }
        }
    };

    /** 处理返回键点击 */
    private void handleCancelAction() {
        // Closes the host activity, which ends this screen.
        this.getActivity().finish();
    }

    /** 处理快门点击 */
    private void handleCaptureAction() {
        // The dialog stays up until onCameraTakedPicture dismisses it on the main thread.
        if (mCamera != null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, "正在处理...");
            mCamera.captureImage();
        }
    }

    /** 处理相册点击 */
    protected void handleAlbumAction() {
        TuSdk.albumCommponent(this.getActivity(),
                new TuSdkComponent.TuSdkComponentDelegate() {
                    @Override
                    public void onComponentFinished(TuSdkResult result,
                                                    Error error, TuFragment lastFragment) {
                        // A null result is ignored, so nothing is opened for it.
                        if(result!=null){
                            openTuEditTurnAndCut(result, error, lastFragment);
                        }

                    }
                }).showComponent();
    }

    /**
     * Opens the crop editor only when there is a result, a parent fragment and no error. It
     * enables filters, crops to 360x360, turns off the result preview and pushes the editor onto
     * the album component's fragment stack.
     */
    private void openTuEditTurnAndCut(TuSdkResult result, Error error, TuFragment lastFragment) {
        if(result != null && lastFragment != null && error == null){
            TuEditTurnAndCutOption option = new TuEditTurnAndCutOption();
            option.setEnableFilters(true);
            option.setCutSize(new TuSdkSize(360, 360));
            option.setShowResultPreview(false);

            TuEditTurnAndCutFragment versatileFragment = option.fragment();
            // Passes the picked image's info from the album result to the editor.
            versatileFragment.setImageSqlInfo(result.imageSqlInfo);

            versatileFragment.setDelegate(new TuEditTurnAndCutFragment.TuEditTurnAndCutFragmentDelegate() {
                @Override
                public void onComponentError(TuFragment tuFragment, TuSdkResult tuSdkResult, Error error) {

                }

                @Override
                public void onTuEditTurnAndCutFragmentEdited(
                        TuEditTurnAndCutFragment tuEditTurnAndCutFragment,
                        TuSdkResult tuSdkResult) {
                    // 未显示结果预览
                    if (!tuEditTurnAndCutFragment.isShowResultPreview())
                    {
                        // With the result preview off, the editor is closed here right away before
                        // the picture is handled.
                        tuEditTurnAndCutFragment.hubDismissRightNow();
                        tuEditTurnAndCutFragment.dismissActivityWithAnim();
                    }
                    // Set before processPicture, which reads it to show the album background.
                    isFromAlbum = true;
                    processPicture(tuSdkResult);

                }

                @Override
                public boolean onTuEditTurnAndCutFragmentEditedAsync(
                        TuEditTurnAndCutFragment tuEditTurnAndCutFragment,
                        TuSdkResult tuSdkResult) {
                    return false;
                }
            });
            lastFragment.pushFragment(versatileFragment);
        }
    }

    /**
     * Static holder of the latest captured or cropped bitmap. processPicture sets it; the upload
     * flow saves it and shows it in the preview and the slot.
     */
    public static Bitmap resultPic;
    /**
     * True from the end of an album edit until onActivityResult hides the background and clears it
     * again.
     */
    private boolean isFromAlbum;

    /**
     * Shared end point of both paths: the camera callback and the crop editor's edited callback.
     */
    private void processPicture(TuSdkResult result){
        resultPic = result.image;

        //如果从相册导入,拍摄结果Bg
        if(isFromAlbum){
            // Shows the picked image in album_image_bg while the confirm screen is open;
            // onActivityResult hides it again.
            ImageView imageView = (ImageView)getViewById(R.id.album_image_bg);
            imageView.setImageBitmap(resultPic);
            imageView.setVisibility(View.VISIBLE);
        }

        Intent mIntent = new Intent(getActivity(), ConfirmSetFeelActivity.class);
        // The label of the current slot is passed to the confirm activity as the "feelName" extra.
        mIntent.putExtra("feelName",(String)txtViews.get(currentPosition).getText());
        startActivityForResult(mIntent, CONFIRM_REQUEST_CODE);
    }

    /**
     * Filled in loadView from the host activity; -1 selects slot 0.
     */
    private int selectedFeelPosition = -1;
    /**
     * Set by savePicToFile and read by the upload that follows, so the two must run in that order.
     */
    private File file;
    /**
     * Subfolder created under the public Pictures directory by getAlbumStorageDir.
     */
    private final String feelAlbum = "这里的FEEL";

    /**
     * The album flag is cleared before the result code is checked, so the background is hidden
     * whatever the confirm screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //从相册导入执行到此,拍摄用图恢复原状
        if(isFromAlbum){
            ImageView imageView = (ImageView)getViewById(R.id.album_image_bg);
            imageView.setVisibility(View.GONE);
            isFromAlbum = false;
        }
        // Result 1 from the confirm screen starts the save chain: token request, local file,
        // upload, then updateFeel.
        if (requestCode == CONFIRM_REQUEST_CODE && resultCode == 1) {
            try {
                // Start point for the event duration sent after updateFeel succeeds.
                final long startTime = System.currentTimeMillis();

                JSONObject para = new JSONObject();
                // Request body for the upload token, {"type":"feels"}.
                para.put("type", "feels");

                String controller = "Post";
                String method = "getQiniuUploadToken";
                String p = para.toString();

                // Name and file name are fixed before the async calls. Example: label "abc" at
                // millisecond 123456 gives "abc123456.jpg".
                final String feelName = (String)txtViews.get(currentPosition).getText();
                final String fileName = feelName + System.currentTimeMillis() + ".jpg";
                mProgressDialog = ProgressDialog.show(this.getActivity(), null, "正在保存...");
                apiManager.sendRequest(controller, method, p, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", response.toString());
                        try {
                            // Only code 200 carries content with the upload key and token; any
                            // other code goes to onSaveFailed.
                            int code = response.getInt("code");
                            if (code == 200) {
                                JSONObject content = response
                                        .getJSONObject("content");
                                final String key = content.getString("key");
                                final String token = content.getString("token");

                                // The bitmap is written to disk first because the upload takes the
                                // file field; if that fails, nothing is uploaded.
                                if(savePicToFile(resultPic,fileName)){
                                    UploadManager uploadManager = new UploadManager();
                                    uploadManager.put(file, key, token, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            // A failed upload stops here and skips updateFeel.
                                            if (!info.isOK()) {
                                                onSaveFailed();
                                                return;
                                            }
                                            try {
                                                // The fid comes from the feel at currentPosition in
                                                // the user model, read when the upload completes.
                                                String fId = (String)loginedUserMod.getFeel().get(currentPosition).get("id");
                                                // feelUrl carries the upload key, not the local file
                                                // path; id is the user id read in loadView.
                                                JSONObject para = new JSONObject();
                                                para.put("id",uId);
                                                para.put("feelName",feelName);
                                                para.put("feelUrl",key);
                                                para.put("fid",fId);

                                                String controller = "User";
                                                String method = "updateFeel";
                                                String p = para.toString();
                                                apiManager.sendRequest(controller, method, p, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        try {
                                                            int code = response.getInt("code");
                                                            if(code == 200){
                                                                JSONObject content = response.getJSONObject("content");
                                                                // The user in the response replaces the stored
                                                                // logged-in user.
                                                                userManager.saveLoginedUserMod(content);

                                                                // Both the preview and the slot show the new bitmap
                                                                // without reloading it from the server.
                                                                preview.setImageBitmap(resultPic);
                                                                imgViews.get(currentPosition).setImageBitmap(resultPic);
                                                                mProgressDialog.dismiss();

                                                                // Milliseconds from the token request to updateFeel
                                                                // success, cast to int and sent as the event value
                                                                // with the feel name.
                                                                long endTime = System.currentTimeMillis();
                                                                int spendTime = (int)(endTime - startTime);

                                                                HashMap<String, String> map = new HashMap<>();
                                                                map.put("feelName",feelName);
                                                                MobclickAgent.onEventValue(getActivity(),"uploadFeel",map,spendTime);
                                                            } else {
                                                                onSaveFailed();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            onSaveFailed();
                                                        }
                                                    }
                                                },new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error) {
                                                        // A network failure shows a toast and dismisses the
                                                        // dialog instead of calling onSaveFailed.
                                                        Toast.makeText(getActivity(),
                                                                "网络错误,请检查网络连接",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        mProgressDialog.dismiss();
                                                        Log.e("TAG", error.getMessage(), error);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                onSaveFailed();
                                            }
                                        }
                                    }, null); // 参数：上传的图片，指定的key，TOKEN，上传完成动作


                                } else {
                                    onSaveFailed();
                                }
                            } else {
                                onSaveFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(
                            VolleyError error) {
                        Toast.makeText(getActivity(),
                                "网络错误,请检查网络连接",
                                Toast.LENGTH_SHORT)
                                .show();
                        mProgressDialog.dismiss();
                        Log.e("TAG", error.getMessage(), error);
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        // Result 2 clears the last references so processClick re-highlights the current slot and
        // puts its drawable back in the preview, without the reset undoing the highlight.
        if (requestCode == CONFIRM_REQUEST_CODE && resultCode == 2) {
            lastTextView = null;
            lastImageView = null;
            processClick(currentPosition);
        }
    }


    /**
     * Needs mProgressDialog to have been shown earlier in the same flow.
     */
    private void onSaveFailed() {
        mProgressDialog.dismiss();
        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when external storage is mounted and the JPEG is written and closed
     * without an exception; any exception leaves it false.
     */
    private boolean savePicToFile(Bitmap pic,String fileName){

        boolean isSuc = false;

        if(isExternalStorageWritable()){
            // Sets the shared file field that the upload reads next.
            file = new File(getAlbumStorageDir(feelAlbum),fileName);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                // JPEG at quality 100, the highest setting.
                resultPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();

                // Runs only after the stream is closed, so the scanner sees the finished file.
                galleryAddPic(file);
                isSuc = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return isSuc;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED is the state in which external storage can be read and written.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Creates the album folder under the public Pictures directory if it is absent, and returns it
     * either way.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    /**
     * Sends the media-scanner broadcast with a file Uri so the saved picture appears in the
     * gallery.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(
                "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Index-aligned lists of the twelve slot images and labels, filled in loadView in the same
     * order.
     */
    private ArrayList<CircleImageView> imgViews = new ArrayList<CircleImageView>();
    private ArrayList<TextView> txtViews = new ArrayList<TextView>();
}
