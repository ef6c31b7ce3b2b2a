/*
 * Composes and uploads a post that is either a recorded voice clip or a captured photo, with a
 * description and tags. onCreate picks the mode from whether the "postType" extra is present.
 * Voice mode styles the screen from the intent's colour and time extras. Photo mode reads bitmaps
 * from MyCameraFragment's static fields and shows a save-to-album switch. post() sends the upload
 * through PostManager; on code 200 it records the upload time with MobclickAgent, sets
 * FeedListFragment's static refresh flags and leaves by one of two routes depending on
 * ActivityMainActivity.AID.
 */
package com.telvora.telvora.post;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.navi.MyCameraFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends Activity {

	/**
	 * Full-size camera bitmap: it is written to the temp file and its width and height go into
	 * ccData. It stays null in voice mode.
	 */
	private Bitmap resultPic;

	private String desc;

	private ProgressDialog mProgressDialog;
	/**
	 * Set by savePicToFile to the temp JPEG that createPost uploads, so savePicToFile must run
	 * before the photo upload.
	 */
	private File file;

	/**
	 * Assigned only in photo mode, which is also the only path where savePicToFile reads it.
	 */
	private Switch mSwSavePic;

	private String uId;
	private InputMethodManager manager;

	private View mTagCloud;
	
	/**
	 * Parsed once in onCreate and sent with either kind of post; it stays null if the "tags" extra
	 * fails to parse.
	 */
	private JSONArray mTagData;
	private TagCloudView mTagCloudView;
	
	/**
	 * Only its null check is used: non-null selects voice mode in both onCreate and post().
	 */
	private String postType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		ImageView mBgImage = (ImageView) findViewById(R.id.bg);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		postType = getIntent().getStringExtra("postType");

		// Voice mode shows a fixed waveform image, the background colour string and the
		// preformatted duration text, all taken from intent extras.
		if(postType != null  ){
			View container = findViewById(R.id.container_post);
			String color = getIntent().getStringExtra("voiceColor");
			container.setBackgroundColor(Color.parseColor(color));

			mBgImage.setImageResource(R.drawable.record_wave);
			String time = getIntent().getStringExtra("voiceTimeStr");
			TextView timeTv = (TextView)findViewById(R.id.record_time);
			timeTv.setText(time);
			timeTv.setVisibility(View.VISIBLE);
		}else{
			// Photo mode depends on MyCameraFragment having filled these static bitmaps before
			// launch. The compressed one is only displayed, while resultPic is the one uploaded.
			resultPic = MyCameraFragment.resultPic;
			Bitmap compressedPic = MyCameraFragment.compressedPic;
			mBgImage.setImageBitmap(compressedPic);
			
			View container = findViewById(R.id.container_save_to_album);
			mSwSavePic = (Switch) findViewById(R.id.sw_save);
			mSwSavePic.setChecked(false);
			mSwSavePic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				}
			});
			container.setVisibility(View.VISIBLE);
		}
		UserManager userManager = new UserManager(getApplicationContext());
		uId = userManager.getLoginedUserMod().getId();
		
		mTagCloud = findViewById(R.id.tag_cloud);

		// A parse failure is only logged: the screen opens with no tag cloud and mTagData stays
		// null.
		try {
			mTagData = new  JSONArray(getIntent().getStringExtra("tags"));
			mTagCloudView = new TagCloudView(this, mTagData, (LinearLayout) mTagCloud, false);
			mTagCloudView.initView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setStatusBarColor();
	}

	/**
	 * 设置状态栏背景色（沉浸式）
	 */
	private void setStatusBarColor() {
		// The translucent flag is set only on API 19 and up, but the tint manager below is applied
		// on every version.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.statusbar_bg);

	}

	/**
	 * 设置透明标志
	 */
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent-status bit and leaves the other window flags untouched;
			// the else branch clears just that bit.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	public void post(View v) {

		hideInput();
		EditText descView = (EditText) findViewById(R.id.content);
		desc = descView.getText().toString();

		// The dialog opens before either branch. The response and error listeners dismiss it on
		// both success and failure.
		mProgressDialog = ProgressDialog.show(PostActivity.this, null, "发送中...");
		if(postType != null){
			try {
				// Captured before the request is built, so costTime measures the whole upload
				// round trip in milliseconds.
				final long startTime = System.currentTimeMillis();
				// The colour index extra is zero-based and the server value is one-based, e.g. "2"
				// becomes 3.
				int ccId = Integer.parseInt(getIntent().getStringExtra("voiceColorIndex"))+1;
				// Milliseconds are truncated to whole seconds, e.g. 4500 becomes 4. A missing
				// extra gives 0.
				int sound = (int) (getIntent().getLongExtra("voiceTime",0)/1000);
				File voiceFile = new File(getIntent().getStringExtra("voiceFilePath"));
				// A single object at index 0. Voice posts send empty f, w and h, whereas photo
				// posts fill w and h with the bitmap size.
				JSONArray ccData = new JSONArray();
				JSONObject cc = new JSONObject();
				cc.put("f","");
				cc.put("w","");
				cc.put("h","");
				ccData.put(0,cc);
				PostManager postManager = new PostManager(PostActivity.this);
				postManager.createVoicePost(uId,voiceFile
						, ccData, desc,mTagData, ccId, sound, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									if (response.getInt("code") == 200) {
										mProgressDialog.dismiss();
										long endTime = System.currentTimeMillis();
										int costTime = (int)(endTime - startTime);
										HashMap<String, String> map = new HashMap<>();
										MobclickAgent.onEventValue(PostActivity.this, "uploadVoice", map, costTime);
										// With AID empty, the activity opens MyHereDetailActivity
										// with CLEAR_TOP. Otherwise it resets AID to empty and
										// returns result 1 to the caller. Both routes set
										// currentPosition to -1 and needRefresh to true so the
										// feed reloads.
										if(ActivityMainActivity.AID.equals("")){
											Intent i = new Intent(PostActivity.this,
													MyHereDetailActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											FeedListFragment.currentPosition = -1;
											FeedListFragment.needRefresh = true;
											startActivity(i);
											finish();
										}else{
											ActivityMainActivity.AID = "";
											FeedListFragment.currentPosition = -1;
											FeedListFragment.needRefresh = true;
											setResult(1);
											finish();
										}
									}else{
										Toast.makeText(PostActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
										mProgressDialog.dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(PostActivity.this, "操作失败,请检查网络连接", Toast.LENGTH_SHORT).show();
									mProgressDialog.dismiss();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(PostActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
								mProgressDialog.dismiss();
								Log.e("TAG", error.getMessage(), error);
							}
						});
			}catch (Exception e){
				e.printStackTrace();
			}

		}else {
			// The upload runs only when the temp file was written, because createPost sends the
			// file field that savePicToFile sets.
			if (savePicToFile(resultPic)) {
				try {
					final long startTime = System.currentTimeMillis();
					JSONArray ccData = new JSONArray();
					JSONObject cc = new JSONObject();
					cc.put("f", "");
					cc.put("w", resultPic.getWidth());
					cc.put("h", resultPic.getHeight());
					ccData.put(0, cc);
					PostManager postManager = new PostManager(PostActivity.this);
					postManager.createPost(uId, file
							, ccData, desc,mTagData, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if (response.getInt("code") == 200) {
											// The shared bitmaps are cleared only after a
											// successful upload, so a failed attempt can be
											// retried with the same picture.
											MyCameraFragment.resultPic = null;
											MyCameraFragment.compressedPic = null;
											mProgressDialog.dismiss();
											long endTime = System.currentTimeMillis();
											int costTime = (int)(endTime - startTime);
											HashMap<String, String> map = new HashMap<>();
											MobclickAgent.onEventValue(PostActivity.this, "uploadPhoto", map, costTime);
											// Same exit logic as the voice branch: open the detail
											// screen when AID is empty, otherwise clear AID and
											// return result 1.
											if(ActivityMainActivity.AID.equals("")){
												Intent i = new Intent(PostActivity.this,
														MyHereDetailActivity.class);
												i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												FeedListFragment.currentPosition = -1;
												FeedListFragment.needRefresh = true;
												startActivity(i);
												finish();
											}else{
												ActivityMainActivity.AID = "";
												FeedListFragment.currentPosition = -1;
												FeedListFragment.needRefresh = true;
												setResult(1);
												finish();
											}
										}else{
											Toast.makeText(PostActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
											mProgressDialog.dismiss();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(PostActivity.this, "操作失败,请检查网络连接", Toast.LENGTH_SHORT).show();
										mProgressDialog.dismiss();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(PostActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									mProgressDialog.dismiss();
									Log.e("TAG", error.getMessage(), error);
								}
							});
				}catch (Exception e){
					e.printStackTrace();
				}

			}else{
				Toast.makeText(PostActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}

		}
	}

	/**
	 * 键盘弹出处理
	 */
	private void hideInput() {
		// HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly forced it open.
		manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 保存压缩图片，返回是否保存成功
	 */
	private boolean savePicToFile(Bitmap resultPic) {
		// The result is true only when compressing, flushing and closing all finish without an
		// exception. The album copy below does not affect it.
		boolean result = false;
		String name = "temp.jpg";
		// The fixed name in the app's private files directory means each photo post overwrites the
		// previous temp file.
		file = new File(getFilesDir(), name);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// JPEG at quality 100 keeps the upload as close to the bitmap as the format allows.
			resultPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The album copy is attempted whenever the switch is on, even if writing the temp file
		// failed.
		if (mSwSavePic.isChecked()) {
			savePicToAlbum(resultPic);
		}
		return result;
	}

	public void clickClose(View view) {
		finish();
	}

	private void savePicToAlbum(Bitmap resultPic) {
		if (isExternalStorageWritable()) {
			// A millisecond timestamp name keeps successive saves from overwriting each other in
			// the album folder.
			String name = System.currentTimeMillis() + ".jpg";

			File file = new File(getAlbumStorageDir("Young"), name);
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				resultPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				// The media scanner broadcast makes the new file appear in gallery apps without
				// waiting for a rescan.
				galleryAddPic(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable, so storage mounted read-only returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public File getAlbumStorageDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
		// Creates the album folder and any missing parents the first time a picture is saved
		// there.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	private void galleryAddPic(File file) {
		// The scan request carries a file URI for the saved JPEG and is sent as a system
		// broadcast.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The onResume and onPause calls to MobclickAgent are paired so the analytics library can
		// track time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
