/*
 * Lets the user pick one of twelve feel slots, take a 360x360 photo with an embedded camera or
 * choose and crop one from the album, confirm it in a second activity, then save it, upload it and
 * record it on the server for that slot. loadView binds the slot views and fills them from the
 * logged-in user's feel list, and viewDidLoad then starts the camera inside the container that
 * loadView found. Both photo paths end in processPicture, which keeps the bitmap in the static
 * resultPic and starts the confirm activity. onActivityResult then runs a chain of callbacks:
 * token request, local JPEG write, upload, and feel update. currentPosition, resultPic, file and
 * mProgressDialog are the state shared across these steps.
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
import java.io.OutputStream;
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

public class SetFeelFragment extends TuFragment {

    /**
     * Set to true only by the crop delegate, just before processPicture. processPicture reads it
     * to show the album image behind the UI, and onActivityResult reads it to hide that image and
     * reset the flag.
     */
    private boolean isFromAlbum = false;
    private CircleImageView preview;
    private TextView previewName;
    private TextView lastTextView;
    private CircleImageView lastImageView;
    /**
     * imgViews and txtViews are parallel lists indexed by feel position 0..11. Index i must match
     * entry i of the user's feel list and case i of the click switch.
     */
    private ArrayList<CircleImageView> imgViews = new ArrayList<>();
    private ArrayList<TextView> txtViews = new ArrayList<>();
    private RelativeLayout cameraView;
    private TuSdkCamera mCamera;
    /**
     * The last captured or cropped bitmap. Because it is static, it outlives this fragment
     * instance. The save and upload callbacks read it after the confirm activity returns.
     */
    public static Bitmap resultPic;
    /**
     * One dialog field shared by the capture and save flows. Each one overwrites it before it
     * starts, and its callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog mProgressDialog;
    private UserMod loginedUserMod;
    /**
     * Index of the selected slot. It is 0 until loadView selects one, and the click switch
     * compares against it.
     */
    private int currentPosition;
    /**
     * Used both as the request code and as the success result code expected back from the confirm
     * activity.
     */
    public final static int CONFIRM_REQUEST_CODE = 1;
    private UserManager userManager;
    private APIManager apiManager;
    private String uId;
    /**
     * Assigned by savePicToFile and then handed to the upload, so the save has to run before the
     * upload starts.
     */
    private File file;

    @Override
    protected void loadView(ViewGroup view) {
        cameraView = (RelativeLayout) getViewById(R.id.cameraView);

        View cancelButton = getViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this.mClickListener);

        ImageView captureButton = (ImageView) getViewById(R.id.captureButton);
        captureButton.setOnClickListener(this.mClickListener);

        View alumButton = getViewById(R.id.albumButton);
        alumButton.setOnClickListener(this.mClickListener);

        this.preview = (CircleImageView) getViewById(R.id.preview);
        this.previewName = (TextView) getViewById(R.id.preview_name);

        // The order of the adds defines the slot indices: happy is 0 and calm is 11, the same
        // numbering the click switch uses.
        this.imgViews.add((CircleImageView) getViewById(R.id.happy));
        this.imgViews.add((CircleImageView) getViewById(R.id.surprise));
        this.imgViews.add((CircleImageView) getViewById(R.id.kiss));
        this.imgViews.add((CircleImageView) getViewById(R.id.delicious));
        this.imgViews.add((CircleImageView) getViewById(R.id.mad));
        this.imgViews.add((CircleImageView) getViewById(R.id.angry));

        this.imgViews.add((CircleImageView) getViewById(R.id.sad));
        this.imgViews.add((CircleImageView) getViewById(R.id.clever));
        this.imgViews.add((CircleImageView) getViewById(R.id.doubt));
        this.imgViews.add((CircleImageView) getViewById(R.id.admire));
        this.imgViews.add((CircleImageView) getViewById(R.id.boring));
        this.imgViews.add((CircleImageView) getViewById(R.id.calm));

        this.txtViews.add((TextView) getViewById(R.id.happy_text));
        this.txtViews.add((TextView) getViewById(R.id.surprise_text));
        this.txtViews.add((TextView) getViewById(R.id.kiss_text));
        this.txtViews.add((TextView) getViewById(R.id.delicious_text));
        this.txtViews.add((TextView) getViewById(R.id.mad_text));
        this.txtViews.add((TextView) getViewById(R.id.angry_text));

        this.txtViews.add((TextView) getViewById(R.id.sad_text));
        this.txtViews.add((TextView) getViewById(R.id.clever_text));
        this.txtViews.add((TextView) getViewById(R.id.doubt_text));
        this.txtViews.add((TextView) getViewById(R.id.admire_text));
        this.txtViews.add((TextView) getViewById(R.id.boring_text));
        this.txtViews.add((TextView) getViewById(R.id.calm_text));

        // Every slot shares mClickListener. The listener maps the view id back to a fixed index.
        for(int i = 0; i < imgViews.size(); i++) {
            this.imgViews.get(i).setOnClickListener(this.mClickListener);
        }

        this.apiManager = APIManager.getInstance();
        this.userManager = new UserManager(this.getActivity().getApplicationContext());
        this.loginedUserMod = this.userManager.getLoginedUserMod();
        this.uId = this.loginedUserMod.getId();

        ImageManager mImageManager = new ImageManager(this.getActivity());
        List<Map<String, String>> userfeels = this.loginedUserMod.getFeel();
        // Entry i of the feel list fills slot i, using key f for the image and n for the label. A
        // list with more than 12 entries fails in imgViews.get. With fewer entries, the remaining
        // slots keep their layout defaults.
        for(int i = 0; i < userfeels.size(); i++) {
            Map<String, String> feel= userfeels.get(i);
            CircleImageView feelImageView = this.imgViews.get(i);
            mImageManager.displayImage(feel.get("f"), feelImageView);
            txtViews.get(i).setText(feel.get("n"));
        }

        // A position of -1 means the host activity preselected nothing, so slot 0 is chosen.
        // Either branch reads userfeels.get(...), so the feel list must be non-empty and must
        // cover the chosen index.
        int selectedFeelPosition = ((SetFeelActivity) getActivity()).getSelectedFeelPosition();
        if(selectedFeelPosition != -1) {
            processClick(selectedFeelPosition);
            // The preview is also loaded from the feel's own image URL rather than relying only on
            // the drawable that processClick copied from the slot.
            mImageManager.displayImage(userfeels.get(selectedFeelPosition).get("f"), preview);
            previewName.setText(userfeels.get(selectedFeelPosition).get("n"));
        } else {
            processClick(0);
            mImageManager.displayImage(userfeels.get(0).get("f"), preview);
            previewName.setText(userfeels.get(0).get("n"));
        }

    }

    /**
     * Makes position the selected slot. It colours the slot's label and border with theme_bg,
     * copies the slot's drawable and label into the preview, and then returns the previously
     * selected label to white and its border to zero width. The caller has to pass an index in
     * 0..11.
     */
    private void processClick(int position) {
        TextView text = this.txtViews.get(position);
        text.setTextColor(getResColor(R.color.theme_bg));
        CircleImageView imgView = this.imgViews.get(position);
        this.preview.setImageDrawable(imgView.getDrawable());
        this.previewName.setText(text.getText());
        imgView.setBorderWidth((int) getResources().getDimension(R.dimen.img_border));
        imgView.setBorderColor(getResColor(R.color.theme_bg));
        // On the very first call nothing has been selected yet, so both previous-selection fields
        // are null and nothing is reset.
        if (this.lastTextView!=null) {
            this.lastTextView.setTextColor(getResColor(R.color.white));
        }
        if (this.lastImageView!=null) {
            this.lastImageView.setBorderWidth(0);
        }

        this.lastTextView = text;
        this.lastImageView = imgView;
        this.currentPosition = position;
    }

    public static final int layoutId = R.layout.fragment_set_feel;
    /**
     * The root layout id is set in the constructor so the base fragment has a layout to inflate
     * before loadView looks up views in it.
     */
    public SetFeelFragment() {
        this.setRootViewLayoutId(layoutId);
    }

    @Override
    protected void viewDidLoad(ViewGroup view) {
        // The camera is attached to cameraView, which loadView assigned. The output size of
        // 360x360 matches the crop size used on the album path, so both paths produce bitmaps of
        // the same size.
        mCamera = TuSdk.camera(getActivity(), 1, cameraView);
        mCamera.setCameraListener(mCameraListener);
        mCamera.setOutputSize(new TuSdkSize(360, 360));
        // The camera releases itself after each capture. onResume is what starts it again when the
        // fragment returns from the confirm activity.
        mCamera.setAutoReleaseAfterCaptured(true);
        mCamera.cancelAutoFocus();
        mCamera.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restart happens only while mCamera exists, meaning after viewDidLoad and before
        // onDestroyView clears it.
        if (!this.isFragmentPause() && mCamera != null) {
            mCamera.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released here but the field stays set, so onResume can start the same
        // instance again.
        if (mCamera != null) {
            mCamera.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field makes later capture clicks and resume calls do nothing instead of
        // touching a released camera.
        if (mCamera!=null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void handleCancelAction() {
        // Sends the activity's own launching intent back with result code 1 and closes the
        // activity.
        Intent i = this.getActivity().getIntent();
        int resultCode = 1;
        this.getActivity().setResult(resultCode, i);
        this.getActivity().finish();
    }

    private void handleCaptureAction() {
        if (mCamera != null) {
            // The dialog is shown only when a camera exists. The capture callback dismisses it
            // before processing the picture.
            this.mProgressDialog = ProgressDialog.show(this.getActivity(), null, "正在处理...");
            mCamera.captureImage();
        }
    }

    protected void handleAlbumAction() {
        // Opens the album picker. A null result means nothing was picked and the flow stops.
        // Otherwise the picked image goes on to the rotate-and-crop editor.
        TuSdk.albumCommponent(getActivity(), new TuSdkComponent.TuSdkComponentDelegate() {
            /**
             * 组件被关闭
             * @param result
             * @param error
             * @param lastFragment
             */
            @Override
            public void onComponentFinished(TuSdkResult result, Error error,
                                            TuFragment lastFragment) {
                if (result == null) return;

                openTuEditTurnAndCut(result,error,lastFragment);
            }
        }).showComponent();
    }

    /**
     * 扣图和旋转
     * @param result 图片结果
     * @param error 错误
     * @param lastFragment 最后的视图
     */
    private void openTuEditTurnAndCut(TuSdkResult result, Error error, TuFragment lastFragment)
    {
        // The editor is opened only when there is an image, a fragment to push onto, and no error.
        if (result == null ||
                lastFragment == null ||
                error != null)
            return;

        // Configures the editor with filters enabled, a 360x360 cut size and no result preview, so
        // the edited callback receives the final image directly.
        TuEditTurnAndCutOption option = new TuEditTurnAndCutOption();

        option.setEnableFilters(true);

        option.setCutSize(new TuSdkSize(360, 360));

        // 不显示生成结果页面
        option.setShowResultPreview(false);

        // 视图委托
        TuEditTurnAndCutFragment fragment = option.fragment();
        fragment.setImageSqlInfo(result.imageSqlInfo);
        fragment.setDelegate(new TuEditTurnAndCutFragment.TuEditTurnAndCutFragmentDelegate() {
            @Override
            public void onTuEditTurnAndCutFragmentEdited(TuEditTurnAndCutFragment fragment, TuSdkResult result) {
                // With the result preview turned off, the editor has to close its own hub and
                // activity here before control returns to this fragment.
                if(!fragment.isShowResultPreview())
                {
                    fragment.hubDismissRightNow();
                    fragment.dismissActivityWithAnim();
                }

                // Must be set before processPicture so that the cropped image is shown in the
                // album background view.
                isFromAlbum = true;
                processPicture(result);
            }

            @Override
            public boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnAndCutFragment fragment,
                                                                 TuSdkResult result) {
                return false;
            }

            @Override
            public void onComponentError(TuFragment fragment, TuSdkResult result, Error error)
            {

            }
        });


        // The editor is pushed onto the album component's last fragment, so it opens inside that
        // flow.
        lastFragment.pushFragment(fragment);
    }

    /**
     * Common end of the camera and album paths. It stores the bitmap in resultPic, shows it behind
     * the UI when it came from the album, and opens the confirm activity with the selected slot's
     * label as feelName.
     */
    private void processPicture(TuSdkResult result) {
        resultPic = result.image;
        if(isFromAlbum) {
            ImageView resultView = (ImageView) getViewById(R.id.album_image_bg);
            resultView.setImageBitmap(resultPic);
            resultView.setVisibility(View.VISIBLE);
        }
        Intent mIntent = new Intent(getActivity(), ConfirmSetFeelActivity.class);
        mIntent.putExtra("feelName", (String) txtViews.get(currentPosition).getText());
        startActivityForResult(mIntent, CONFIRM_REQUEST_CODE);
    }

    /**
     * Whatever the result, the album background is hidden and the flag is reset first. Result code
     * 1 (CONFIRM_REQUEST_CODE) starts the save chain, and result code 2 re-applies the current
     * slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(isFromAlbum) {
            ImageView resultView = (ImageView) getViewById(R.id.album_image_bg);
            resultView.setVisibility(View.GONE);
            isFromAlbum = false;
        }


        if(requestCode == CONFIRM_REQUEST_CODE && resultCode == CONFIRM_REQUEST_CODE) {
            try {
                // The start time is taken before the first request, so the reported duration
                // covers the token request, the file write, the upload and the feel update. For
                // example, a start of 1000 ms and an end of 4500 ms report 3500.
                final long startTime = System.currentTimeMillis();
                JSONObject para = new JSONObject();
                    // The first step asks the Post controller for an upload token, with type
                    // feels.
                    para.put("type", "feels");
                String controller = "Post";
                String method = "getQiniuUploadToken";
                String p = para.toString();

                final String feelName = (String) txtViews.get(this.currentPosition).getText();
                // The name is the label followed by the current milliseconds. For example, label X
                // at 123456 ms gives X123456.jpg, so successive saves get different file names.
                final String fileName = feelName + System.currentTimeMillis() + ".jpg";
                // The dialog stays up until one of the outcome branches below dismisses it.
                this.mProgressDialog = ProgressDialog.show(this.getActivity(), null, "正在保存...");

                apiManager.sendRequest(controller, method, p, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", response.toString());
                        try {
                            final int code = response.getInt("code");

                            // A code of 200 supplies the storage key and the token that the upload
                            // needs. Any other code ends the flow with the failure toast.
                            if (code == 200) {
                                JSONObject content = response.getJSONObject("content");
                                final String key = content.getString("key");
                                String token = content.getString("token");
                                // The bitmap is written locally first, because the upload sends
                                // the file that savePicToFile assigned, not the bitmap.
                                if(!savePicToFile(resultPic, fileName)) {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                UploadManager uploadManager = new UploadManager();
                                // Uploads the saved file under the server-issued key with the
                                // token. The final null means no extra upload options.
                                uploadManager.put(file, key, token, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        // A missing or non-OK upload response stops the chain
                                        // before the server record is updated.
                                        if (info == null || !info.isOK()) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        try {

                                            // fid is the id of the feel entry at the same index as
                                            // the selected slot, taken from the user model loaded
                                            // in loadView.
                                            String fId = loginedUserMod.getFeel().get(currentPosition)
                                                    .get("id");
                                            JSONObject para = new JSONObject();
                                            para.put("id", uId);
                                            para.put("feelName", feelName);
                                            // feelUrl receives the storage key returned by the
                                            // token request, not a full address.
                                            para.put("feelUrl", key);
                                            para.put("fid", fId);
                                            String controller = "User";
                                            String method = "updateFeel";
                                            String p = para.toString();

                                            apiManager.sendRequest(controller, method, p, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        final int code = response.getInt("code");

                                                        if (code == 200) {
                                                            JSONObject userInfo = response.getJSONObject("content");
                                                            // On success the returned user info is stored as the
                                                            // logged-in user, and the new bitmap replaces both
                                                            // the preview and the selected slot's image.
                                                            userManager.saveLoginedUserMod(userInfo);
                                                            preview.setImageBitmap(resultPic);
                                                            imgViews.get(currentPosition)
                                                                    .setImageBitmap(resultPic);
                                                            ((SetFeelActivity) getActivity()).setResultCode(1);
                                                            mProgressDialog.dismiss();

                                                            long endTime = System.currentTimeMillis();
                                                            int duration = (int) (endTime - startTime);
                                                            HashMap<String, String> map = new HashMap<>();
                                                            map.put("feelName", feelName);
                                                            // Reports a uploadFeel event with the feel name as
                                                            // an attribute and the elapsed milliseconds as its
                                                            // numeric value.
                                                            MobclickAgent.onEventValue(getActivity(), "uploadFeel", map, duration);


                                                        } else {
                                                            // Any non-200 update code dismisses the dialog and
                                                            // shows the failure toast, so the slot keeps its old
                                                            // image.
                                                            mProgressDialog.dismiss();
                                                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        mProgressDialog.dismiss();
                                                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Network errors from the update request dismiss the
                                                    // dialog and show the network message, not the
                                                    // save-failure toast.
                                                    Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                                    mProgressDialog.dismiss();
                                                    Log.e("TAG", error.getMessage(), error);
                                                }
                                            });

                                        } catch (Exception e) {
                                            // Catches JSON building errors and any other failure
                                            // inside the upload callback, so the dialog is still
                                            // dismissed.
                                            e.printStackTrace();
                                            mProgressDialog.dismiss();
                                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }, null);
                            } else {
                                mProgressDialog.dismiss();
                                Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error on the token request ends the flow before anything is
                        // written to storage.
                        Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                        Log.e("TAG", error.getMessage(), error);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } if(requestCode == CONFIRM_REQUEST_CODE && resultCode == 2) {
            // Result code 2 re-applies the current slot, copying its drawable and label back into
            // the preview.
            processClick(currentPosition);
        }
    }

    /**
     * Returns true only when external storage is mounted and the JPEG is written and flushed
     * without an exception. The file goes to the public Pictures directory under a fixed album
     * folder and is then announced to the media scanner.
     */
    private boolean savePicToFile(Bitmap pic, String fileName) {

        String feelAlbum = "这里的FEEL";
        boolean isSuccess = false;
        if(isExternalStorageWritable()){
            // The file field is assigned before writing, so the upload step reads this same path.
            file = new File(getAlbumStorageDir(feelAlbum), fileName);
            OutputStream os = null;
            BufferedOutputStream bos;
            try {
                os = new FileOutputStream(file);
                bos = new BufferedOutputStream(os);
                // JPEG quality 100 keeps the upload at full quality. The stream is flushed and
                // closed before the media scan, so the scanner sees a complete file.
                resultPic.compress(Bitmap.CompressFormat.JPEG,100,bos);
                bos.flush();
                bos.close();
                galleryAddPic(file);
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure only the underlying stream is closed, and the method returns false.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return isSuccess;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable. A read-only mount or a missing medium returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // The result of mkdirs is not checked. If the folder cannot be created, the later
        // FileOutputStream throws and savePicToFile returns false.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private void galleryAddPic(File file) {
        // The scan broadcast with a file URI makes the gallery index the new image.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * One listener serves the cancel, capture and album buttons and all twelve slots. Case n for a
     * slot corresponds to index n in imgViews.
     */
    private View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.captureButton:
                    handleCaptureAction();
                    break;
                case R.id.albumButton:
                    handleAlbumAction();
                    break;
                case R.id.happy:
                    // The guard skips processClick when the tapped slot is already the current
                    // one.
                    if(currentPosition != 0) {
                        processClick(0);
                    }
                    break;
                case R.id.surprise:
                    if(currentPosition != 1) {
                        processClick(1);
                    }
                    break;
                case R.id.kiss:
                    if(currentPosition != 2) {
                        processClick(2);
                    }
                    break;
                case R.id.delicious:
                    if(currentPosition != 3) {
                        processClick(3);
                    }
                    break;
                case R.id.mad:
                    if(currentPosition != 4) {
                        processClick(4);
                    }
                    break;
                case R.id.angry:
                    if(currentPosition != 5) {
                        processClick(5);
                    }
                    break;
                case R.id.sad:
                    if(currentPosition != 6) {
                        processClick(6);
                    }
                    break;
                case R.id.clever:
                    if(currentPosition != 7) {
                        processClick(7);
                    }
                    break;
                case R.id.doubt:
                    if(currentPosition != 8) {
                        processClick(8);
                    }
                    break;
                case R.id.admire:
                    if(currentPosition != 9) {
                        processClick(9);
                    }
                    break;
                case R.id.boring:
                    if(currentPosition != 10) {
                        processClick(10);
                    }
                    break;
                case R.id.calm:
                    if(currentPosition != 11) {
                        processClick(11);
                    }
                    break;
                case R.id.cancelButton:
                    handleCancelAction();
                    break;
            }
        }
    };

    private TuSdkCamera.TuSdkCameraListener mCameraListener = new TuSdkCamera.TuSdkCameraListener() {
        @Override
        public void onCameraStateChanged(TuSdkCamera camera, TuSdkCamera.CameraState state) {
            // No camera state currently triggers any action. Every case just breaks.
            switch (state) {
                case StateStarted:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCameraTakedPicture(TuSdkCamera camera, final TuSdkResult result) {
            // Posting to the main looper makes the dialog dismissal, the view updates and the
            // activity start run on the UI thread, whatever thread delivers the capture.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    processPicture(result);
                }
            });
        }
    };
}
