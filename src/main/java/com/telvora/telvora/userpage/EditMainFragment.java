/*
 * Lets the logged-in user view and edit their profile: avatar, background image, nickname, sex and
 * school. Each time the fragment starts, onStart reads the stored user from UserManager and fills
 * the views. Tapping a row opens another screen, a dialog, or a TuSdk photo flow. In the photo
 * flow, the chosen picture is cropped, saved as a JPEG under the public Pictures directory, and
 * its path is put in a static field. On the next onStart, a non-null path triggers a three-step
 * save chain: get an upload token, upload the file, then update the user record. The static path
 * is cleared only when that chain succeeds.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;
import org.lasque.tusdk.impl.components.base.TuSdkHelperComponent;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutFragment;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutOption;

/**
 * Holds view references that are filled in onCreateView, and two static pending-upload paths that
 * the crop delegates below write and that onStart reads.
 */
public class EditMainFragment extends Fragment {

    /**
     * Shows the avatar; onStart sets it from the stored user, and updateAvatar sets it again after
     * a successful save.
     */
    private ImageView userImageView;
    /**
     * Shows the background image, or the feedbg drawable when the user has none.
     */
    private ImageView userBgImageView;
    private TextView nickNameTextView;
    private TextView sexTextView;

    /**
     * Assigned only when the sex row is tapped, and used only to inflate that row's dialog.
     */
    private LayoutInflater mInflater;
    /**
     * Obtained in onCreate and used only by hideInput.
     */
    private InputMethodManager manager;
    private ImageManager mImageManager;
    /**
     * Built in onCreateView with memory and disk caching; used when an uploaded avatar or
     * background is displayed.
     */
    private DisplayImageOptions options;
    private TextView mTvUname;
    private ImageView mIvSex;
    private TextView mTvSchoolName;
    /**
     * Only the avatar chain uses this field; updateBgImg keeps its own local dialog, so the two
     * chains do not dismiss each other's dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Static, so it outlives this instance and the crop activity. A non-null value means a cropped
     * avatar is waiting to be uploaded, and the field is reset to null only when updateUserInfo
     * returns code 200. After a failure the value stays, so the next onStart tries the same file
     * again.
     */
    public static String uploadFilePath;
    /**
     * Same contract as uploadFilePath, but for the background image and updateBgImg.
     */
    public static String uploadBgImgFilePath;

    /**
     * Kept public and without arguments so the framework can recreate the fragment by reflection.
     */
    public EditMainFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already attached in onCreate, so the system service and the
        // ImageManager can be created here once per instance.
        manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mImageManager = new ImageManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_edit_main, container, false);

        // Despite the variable name, this is the nickname row; tapping it opens NickNameFragment.
        final View updateSignatureLayout = view.findViewById(R.id.nick_name_layout);

        View sexLayout = view.findViewById(R.id.sex_layout);
        mTvUname = (TextView) view.findViewById(R.id.tv_uname);
        mIvSex = (ImageView) view.findViewById(R.id.iv_sex);
        updateSignatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Putting the transaction on the back stack makes Back return to this fragment.
                // This fragment's onStart then runs again and shows the new nickname from
                // UserManager.
                ft.addToBackStack(null);
                // The four animations are, in order: enter, exit, pop-enter and pop-exit, so that
                // Back slides the screens in the opposite direction.
                ft.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
                NickNameFragment updateSignatureFragment = new NickNameFragment();
                ft.replace(R.id.content, updateSignatureFragment);
                ft.commit();
            }
        });
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog layout is inflated fresh on every tap, so each dialog gets its own
                // views.
                mInflater = LayoutInflater.from(getActivity());
                final View v = mInflater.inflate(R.layout.dialog_activity_alert_info, null);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setView(v);
                TextView infoTv = (TextView) v.findViewById(R.id.tv_info);
                // The message says sex cannot be changed after registration; the dialog only
                // informs the user and offers no way to edit the value.
                infoTv.setText("注册成功后，性别不可以修改！");
                View sendBtn = v.findViewById(R.id.btn_ok);
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The OK button only closes the dialog.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Both the memory and the disk cache are on, so a redisplayed avatar URL is not fetched
        // again.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        userImageView = (ImageView) view.findViewById(R.id.user_avatar);
        userBgImageView = (ImageView) view.findViewById(R.id.iv_bg_img);
        nickNameTextView = (TextView) view.findViewById(R.id.nick_name);
        sexTextView = (TextView) view.findViewById(R.id.sex);
        // Tapping this row offers two items: index 0 ("take photo") and index 1 ("choose from
        // album").
        View setAvatarLayout = view.findViewById(R.id.set_avatar_layout);

        setAvatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] mItems = {"拍照", "从相册选择"};
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which == 0 opens the modal SetAvatarFragment; any other index goes
                        // through the album component.
                        if (which==0){
                            TuSdkHelperComponent helperComponent = new TuSdkHelperComponent(getActivity());
                            // Presents SetAvatarFragment modally through the TuSdk helper
                            // component.
                            helperComponent.presentModalNavigationActivity(new SetAvatarFragment(), true);
                        }else{
                            // The album component calls back with the chosen picture, which is
                            // handed to openTuEditTurnAndCut for square cropping.
                            TuSdk.albumCommponent(getActivity(),new TuSdkComponent.TuSdkComponentDelegate() {
                                @Override
                                public void onComponentFinished(TuSdkResult result, Error error,
                                                                TuFragment lastFragment) {
                                    openTuEditTurnAndCut(result, error, lastFragment);
                                }
                            }).showComponent();
                        }
                    }
                });
                builder.create().show();
            }
        });
        //设置学校
        View setSchool = view.findViewById(R.id.school_layout);
        // Opens SchoolListActivity. When the user returns, onStart runs again and shows the first
        // education entry.
        setSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SchoolListActivity.class);
                startActivity(intent);
            }
        });
        mTvSchoolName = (TextView) view.findViewById(R.id.school);
        View cancel = view.findViewById(R.id.back_btn);
        // Finishes the whole host activity instead of popping back to an earlier fragment.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // 设置背景图
        view.findViewById(R.id.btn_set_bg).setOnClickListener(new View.OnClickListener() {
            // Same two-item chooser as the avatar row, but it leads to SetBgImgFragment or to
            // openTuEditTurnAndCutBgImg, which crops to the background size.
            @Override
            public void onClick(View view) {
                String[] mItems = {"拍照", "从相册选择"};
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0){
                            TuSdkHelperComponent helperComponent = new TuSdkHelperComponent(getActivity());
                            helperComponent.presentModalNavigationActivity(new SetBgImgFragment(), true);
                        }else{
                            // The album result goes to the background cropper, whose delegate sets
                            // uploadBgImgFilePath instead of uploadFilePath.
                            TuSdk.albumCommponent(getActivity(),new TuSdkComponent.TuSdkComponentDelegate() {
                                @Override
                                public void onComponentFinished(TuSdkResult result, Error error,
                                                                TuFragment lastFragment) {
                                    openTuEditTurnAndCutBgImg(result, error, lastFragment);
                                }
                            }).showComponent();
                        }
                    }
                });
                builder.create().show();
            }
        });
        return view;
    }

    /**
     * hideSoftInputFromWindow needs a window token. When no view has focus, mTvUname supplies one
     * from this fragment's window.
     */
    private void hideInput(){
        View view = getActivity().getCurrentFocus();
        if (view == null)
            view = mTvUname;
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onStart(){
        // Runs each time the fragment becomes visible again, including after returning from the
        // nickname, school and photo screens. Every value is therefore reloaded from UserManager
        // rather than cached in fields.
        super.onStart();
        UserManager userManager = new UserManager(getActivity());
        UserMod userMod = userManager.getLoginedUserMod();
        mImageManager.displayAvatar(userMod.getAvatar(), userImageView);
        // An empty or blank background key shows the bundled feedbg drawable instead of loading a
        // URL.
        if (!StringUtils.isBlank(userMod.getBgImage())) {
            mImageManager.displayThumbImage(userMod.getBgImage(), userBgImageView);
        } else {
            userBgImageView.setImageResource(R.drawable.feedbg);
        }
        String nickName = userMod.getUname();
        nickNameTextView.setText(nickName);
        mTvUname.setText(nickName);
        // Only the string "1" counts as male; any other value, including an empty string, shows
        // female and the female icon.
        if (userMod.getSex().equals("1")) {
            sexTextView.setText("男");
            mIvSex.setImageResource(R.drawable.male);
        }else {
            sexTextView.setText("女");
            mIvSex.setImageResource(R.drawable.female);
        }

        // This is how a crop result reaches the upload. The crop delegate stores the path, the
        // crop activity closes, this onStart runs, and the non-null path starts updateAvatar.
        if (uploadFilePath != null) {
            updateAvatar(uploadFilePath);
        }

        if (uploadBgImgFilePath != null) {
            // Runs independently of the avatar check, so a pending avatar and a pending background
            // both upload in the same onStart.
            updateBgImg(uploadBgImgFilePath);
        }

        // Called after the views are filled so that no keyboard stays up from a previous screen.
        hideInput();

        ArrayList<UnivMod> list = userMod.getEducation();
        // Only the first entry of the education list is shown; an empty or null list leaves the
        // school label unchanged.
        if (list != null && list.size() > 0) {
            mTvSchoolName.setText(list.get(0).getUniv_name());
        }
    }

    /**
     * 保存头像
     */
    private void updateAvatar(final String path) {
        // Three steps run in order, each inside the previous callback. First fetch an upload key
        // and token of type "avatars", then upload the file under that key, then store the key as
        // the user's avatar via updateUserInfo. The dialog closes when updateUserInfo returns 200
        // or any step fails.
        mProgressDialog = ProgressDialog.show(getActivity(), null, "保存中...");
        // Covers only the building and sending of the first request; failures inside the callbacks
        // are handled there.
        try {
            JSONObject para = new JSONObject();
            // The type requested here is "avatars"; updateBgImg asks for "images".
            para.put("type", "avatars");
            String controller = "Post";
            String method = "getQiniuUploadToken";
            String p = para.toString();
            // Arguments are the controller name, the method name, the JSON parameters as a string,
            // and the success and error listeners.
            APIManager.getInstance().sendRequest(controller, method, p,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TAG", response.toString());
                            // An empty JSON object or a code other than 200 starts no upload.
                            if (response.length() == 0 || response.optInt("code") != 200) {
                                mProgressDialog.dismiss();
                                ToastUtils.show(getActivity(), "保存失败");
                            }
                            // This block runs even after the failure branch above. With a
                            // non-empty response whose code is not 200, result fails the check
                            // below, so nothing further happens.
                            if (response.length() > 0) {
                                try {
                                    // getInt throws when "code" is missing, whereas optInt above
                                    // returned 0 and so already counted a missing code as a
                                    // failure.
                                    int result = response.getInt("code");
                                    if (result == 200) {
                                        // The "content" object must carry both "key" and "token";
                                        // if either is missing, a JSONException is thrown and no
                                        // upload starts.
                                        JSONObject content = response.getJSONObject("content");
                                        final String key = content.getString("key");
                                        String token = content.getString("token");
                                        UploadManager uploadManager = new UploadManager();
                                        File imageFile = new File(path);
                                        // Uploads the file under the server-chosen key with the
                                        // Qiniu UploadManager; the final null means default upload
                                        // options.
                                        uploadManager.put(imageFile, key, token, new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                                        // Any upload that ResponseInfo does not report as OK
                                                        // ends the chain here, closing the dialog and
                                                        // showing "save failed".
                                                        if (!info.isOK()) {
                                                            mProgressDialog.dismiss();
                                                            ToastUtils.show(getActivity(), "保存失败");
                                                            return;
                                                        }
                                                        try {
                                                            // Reads the logged-in user fresh instead of using
                                                            // the copy from onStart, so the id and other fields
                                                            // reflect the current stored state.
                                                            final UserManager userManager = new UserManager(getActivity());
                                                            final UserMod userMod = userManager.getLoginedUserMod();
                                                            JSONObject para = new JSONObject();
                                                            para.put("id", userMod.getId());
                                                            // key here is the upload callback's own argument,
                                                            // which shadows the outer key; the stored avatar
                                                            // value is the object name the upload reports.
                                                            para.put("avatar", key);
                                                            String controller = "User";
                                                            String method = "updateUserInfo";
                                                            String p = para.toString();
                                                            APIManager.getInstance().sendRequest(controller, method, p,
                                                                    new Response.Listener<JSONObject>() {
                                                                        @Override
                                                                        public void onResponse(JSONObject response) {
                                                                            try {
                                                                                int result = response.getInt("code");
                                                                                if (result == 200) {
                                                                                    // The new key is saved locally only after the server
                                                                                    // confirms with code 200, so a rejected update
                                                                                    // leaves the stored user unchanged.
                                                                                    userMod.setAvatar(key);
                                                                                    userManager.saveLoginedUserMod(userMod);
                                                                                    ToastUtils.show(getActivity(), "保存成功");
                                                                                    // These locals shadow the outer userManager and
                                                                                    // userMod and re-read the user just saved, so the
                                                                                    // URL below uses the stored avatar key.
                                                                                    UserManager userManager = new UserManager(getActivity());
                                                                                    UserMod userMod = userManager.getLoginedUserMod();
                                                                                    // The full URL is IMG_DOMAIN followed by the key;
                                                                                    // for example, an IMG_DOMAIN ending in "/" and the
                                                                                    // key "a1" give IMG_DOMAIN + "a1".
                                                                                    String avatarUrl = APIManager.IMG_DOMAIN  + userMod.getAvatar();
                                                                                    ImageLoader.getInstance().displayImage(avatarUrl, userImageView, options);
                                                                                    mProgressDialog.dismiss();
                                                                                    // Clearing the path is what stops the next onStart
                                                                                    // from uploading the same file again.
                                                                                    uploadFilePath = null;
                                                                                } else {
                                                                                    mProgressDialog.dismiss();
                                                                                    ToastUtils.show(getActivity(), "保存失败");
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                                mProgressDialog.dismiss();
                                                                                ToastUtils.show(getActivity(), "保存失败");
                                                                            }
                                                                        }
                                                                    },
                                                                    new Response.ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(VolleyError error) {
                                                                            // Shows "network error, please check the connection"
                                                                            // for any Volley failure of updateUserInfo.
                                                                            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                                                            mProgressDialog.dismiss();
                                                                            Log.e("TAG", error.getMessage(), error);
                                                                        }
                                                                    });
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                },
                                                /**配置*/
                                                null
                                        );

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure of the first request ends the chain before any upload, and
                            // the pending path stays set for the next onStart.
                            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存背景图
     */
    private void updateBgImg(final String path) {
        // This dialog is local and final, so each inner callback closes the dialog of its own
        // call.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "保存中...");
        try {
            JSONObject para = new JSONObject();
            // Asks for an "images" upload token; the rest of the chain mirrors updateAvatar, but
            // writes the bgImage field.
            para.put("type", "images");
            String controller = "Post";
            String method = "getQiniuUploadToken";
            String p = para.toString();
            APIManager.getInstance().sendRequest(controller, method, p,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TAG", response.toString());
                            // An empty response or a code other than 200 closes the dialog and
                            // reports failure; no upload starts.
                            if (response.length() == 0 || response.optInt("code") != 200) {
                                progressDialog.dismiss();
                                ToastUtils.show(getActivity(), "保存失败");
                            }
                            if (response.length() > 0) {
                                try {
                                    int result = response.getInt("code");
                                    if (result == 200) {
                                        JSONObject content = response.getJSONObject("content");
                                        // The server-chosen key becomes both the uploaded object
                                        // name and the value saved as bgImage.
                                        final String key = content.getString("key");
                                        String token = content.getString("token");
                                        UploadManager uploadManager = new UploadManager();
                                        File imageFile = new File(path);
                                        // Same Qiniu upload as in updateAvatar, with default
                                        // options passed as null.
                                        uploadManager.put(imageFile, key, token, new UpCompletionHandler() {
                                                    @Override
                                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                                        // A failed upload stops the chain, and
                                                        // uploadBgImgFilePath stays set for the next
                                                        // attempt.
                                                        if (!info.isOK()) {
                                                            progressDialog.dismiss();
                                                            ToastUtils.show(getActivity(), "保存失败");
                                                            return;
                                                        }
                                                        try {
                                                            final UserManager userManager = new UserManager(getActivity());
                                                            final UserMod userMod = userManager.getLoginedUserMod();
                                                            JSONObject para = new JSONObject();
                                                            para.put("id", userMod.getId());
                                                            // Only the id and bgImage are sent, so the server
                                                            // update touches just the background field for that
                                                            // user.
                                                            para.put("bgImage", key);
                                                            String controller = "User";
                                                            String method = "updateUserInfo";
                                                            String p = para.toString();
                                                            APIManager.getInstance().sendRequest(controller, method, p,
                                                                    new Response.Listener<JSONObject>() {
                                                                        @Override
                                                                        public void onResponse(JSONObject response) {
                                                                            try {
                                                                                int result = response.getInt("code");
                                                                                if (result == 200) {
                                                                                    // The key is written to the local user only after
                                                                                    // the server returns code 200.
                                                                                    userMod.setBgImage(key);
                                                                                    userManager.saveLoginedUserMod(userMod);
                                                                                    ToastUtils.show(getActivity(), "保存成功");
                                                                                    UserManager userManager = new UserManager(getActivity());
                                                                                    UserMod userMod = userManager.getLoginedUserMod();
                                                                                    // The displayed URL is IMG_DOMAIN plus the stored
                                                                                    // key, loaded through ImageLoader with the shared
                                                                                    // caching options.
                                                                                    String bgImgUrl = APIManager.IMG_DOMAIN  + userMod.getBgImage();
                                                                                    ImageLoader.getInstance().displayImage(bgImgUrl, userBgImageView, options);
                                                                                    progressDialog.dismiss();
                                                                                    // Clearing the static path ends the pending state,
                                                                                    // so onStart will not upload this file again.
                                                                                    uploadBgImgFilePath = null;
                                                                                } else {
                                                                                    progressDialog.dismiss();
                                                                                    ToastUtils.show(getActivity(), "保存失败");
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                                progressDialog.dismiss();
                                                                                ToastUtils.show(getActivity(), "保存失败");
                                                                            }
                                                                        }
                                                                    },
                                                                    new Response.ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(VolleyError error) {
                                                                            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                                                            progressDialog.dismiss();
                                                                            Log.e("TAG", error.getMessage(), error);
                                                                        }
                                                                    });
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                },
                                                /**配置*/
                                                null
                                        );

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the bitmap as a new JPEG in the public "Young" album under Pictures, then asks the
     * media scanner to index it.
     */
    private File saveImageToSd(Bitmap image) {
        File imageFile = null;
        // Returns null when external storage is not mounted or writing fails; callers then keep
        // their previous path.
        if (isExternalStorageWritable()) {
            // The name is the current time in milliseconds plus ".jpg"; for example, 1000 ms gives
            // "1000.jpg", so successive saves get distinct names.
            String fileName = System.currentTimeMillis() + ".jpg";
            imageFile = new File(getAlbumStorageDir("Young"), fileName);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                // Quality 100 is the highest JPEG setting the compress call accepts, whose range
                // is 0 to 100.
                image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                // The stream is flushed and closed before the scan broadcast, so the scanner reads
                // a complete file.
                bos.close();
                galleryAddPic(imageFile);
            } catch (Exception e) {
                e.printStackTrace();
                imageFile = null;
                // The stream is closed on the failure path as well, and any error from that close
                // is ignored.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return imageFile;
    }

    //Checks if external storage is available for read and write
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount or missing storage returns
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Resolves the named folder inside the public Pictures directory and creates it, along with
     * any missing parents, when it does not exist.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI so that the saved picture is
     * indexed for gallery apps.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * 打开编辑裁剪控制器
     */
    private void openTuEditTurnAndCut(TuSdkResult result, Error error, TuFragment lastFragment) {
        // 处理图片编辑返回的结果
        if (result != null && lastFragment != null && error == null) {
            // 创建组件持有
            TuEditTurnAndCutOption option = new TuEditTurnAndCutOption();

            // 是否启用滤镜
            option.setEnableFilters(true);
            // A fixed 480 by 480 square crop box is used for the avatar.
            option.setCutSize(new TuSdkSize(480, 480));  //裁剪框固定尺寸
            // With the preview turned off, the edited callback fires right after the crop, without
            // a confirmation screen.
            option.setShowResultPreview(false);

            TuEditTurnAndCutFragment fragment = option.fragment();
            // Passes the picture chosen in the album to the crop fragment.
            fragment.setImageSqlInfo(result.imageSqlInfo);
            fragment.setDelegate(new TuEditTurnAndCutFragment.TuEditTurnAndCutFragmentDelegate() {
                @Override
                public boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnAndCutFragment tuEditTurnAndCutFragment, TuSdkResult tuSdkResult) {
                    // This hook does no work; the result is handled in the synchronous callback
                    // below.
                    return false;
                }

                @Override
                public void onTuEditTurnAndCutFragmentEdited(TuEditTurnAndCutFragment tuEditTurnAndCutFragment, TuSdkResult tuSdkResult) {
                    // With no image in the result, nothing is saved and the component stays open.
                    if (tuSdkResult.image != null) {
                        File file = saveImageToSd(tuSdkResult.image);
                        if (file != null) {
                            // Setting the static path is the handoff: the upload starts in this
                            // fragment's next onStart, not here. If the save fails, the earlier
                            // path is kept.
                            uploadFilePath = file.getPath();
                        }
                        // 关闭组件,并返回上一页面
                        tuEditTurnAndCutFragment.dismissActivityWithAnim();

                    }
                }

                @Override
                public void onComponentError(TuFragment tuFragment, TuSdkResult tuSdkResult, Error error) {

                }
            });

            // 切换到组件视图
            lastFragment.pushFragment(fragment);
        }
    }

    /**
     * 打开编辑裁剪背景图控制器
     */
    private void openTuEditTurnAndCutBgImg(TuSdkResult result, Error error, TuFragment lastFragment) {
        // 处理图片编辑返回的结果
        if (result != null && lastFragment != null && error == null) {
            // 创建组件持有
            TuEditTurnAndCutOption option = new TuEditTurnAndCutOption();

            // 是否启用滤镜
            option.setEnableFilters(true);
            // The background crop box is 750 by 562, a width-to-height ratio of about 1.33 (750 /
            // 562).
            option.setCutSize(new TuSdkSize(750, 562));  //裁剪框固定尺寸
            option.setShowResultPreview(false);

            TuEditTurnAndCutFragment fragment = option.fragment();
            fragment.setImageSqlInfo(result.imageSqlInfo);
            fragment.setDelegate(new TuEditTurnAndCutFragment.TuEditTurnAndCutFragmentDelegate() {
                @Override
                public boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnAndCutFragment tuEditTurnAndCutFragment, TuSdkResult tuSdkResult) {
                    return false;
                }

                @Override
                public void onTuEditTurnAndCutFragmentEdited(TuEditTurnAndCutFragment tuEditTurnAndCutFragment, TuSdkResult tuSdkResult) {
                    // A result without an image leaves the cropper open and the pending background
                    // path unchanged.
                    if (tuSdkResult.image != null) {
                        File file = saveImageToSd(tuSdkResult.image);
                        if (file != null) {
                            // The saved file's path waits here until onStart passes it to
                            // updateBgImg.
                            uploadBgImgFilePath = file.getPath();
                        }
                        // 关闭组件,并返回上一页面
                        tuEditTurnAndCutFragment.dismissActivityWithAnim();
                    }
                }

                @Override
                public void onComponentError(TuFragment tuFragment, TuSdkResult tuSdkResult, Error error) {

                }
            });

            // 切换到组件视图
            lastFragment.pushFragment(fragment);
        }
    }
}
