/*
 * Lets the user share a post, an activity or a voice post to WeChat, either to a chat (friend) or
 * to the timeline (circle). onCreate reads the item id, user data, share type and an encoded image
 * from the launching intent. The two click handlers refuse to share if that image did not decode,
 * then dispatch on mType to one of six builder methods. Each builder puts the item id and the
 * logged-in user's id into a share URL, attaches a JPEG thumbnail made from bmp, sends the request
 * through api and finishes the activity.
 */
package com.telvora.telvora.feed;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.BitmapUtil;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.ByteArrayOutputStream;

public class ShareActivity extends FragmentActivity {
	/**
	 * WeChat API handle created in onCreate; every share request in this class is sent through it.
	 */
	private IWXAPI api;
	/**
	 * Decoded share image. Both click handlers stop with a toast while it is null, so the builders
	 * can read its size without a null check.
	 */
	private Bitmap bmp;
	/**
	 * Item id, sent as pid in post URLs and as aid in activity URLs.
	 */
	private String id;
	/**
	 * Only gates and feeds the server share notification; a blank value skips it.
	 */
	private String mUid;
	private String mActivityName;
	private String mUserName;
	/**
	 * Picks the title wording for plain posts only.
	 */
	private boolean isSelf;

	public static final String TYPE_FRIEND = "0"; // SendMessageToWX.Req.WXSceneSession
	public static final String TYPE_CIRCLE = "1"; // SendMessageToWX.Req.WXSceneTimeline

	/**
	 * Type codes read from the "type" extra. SHARE_POST and SHARE_ACTIVITY_POST reach the same
	 * builders and differ only in the timeline title.
	 */
	public static final int SHARE_POST = 0;
	public static final int SHARE_ACTIVITY = 1;
	public static final int SHARE_ACTIVITY_POST = 2;
	public static final int SHARE_VOICE_POST = 3;
	private int mType = SHARE_POST;
	private UserManager mUserManager;

	/**
	 * Voice fields fill the music object's data URL and the message description in both voice
	 * builders.
	 */
	private String voiceUrl;
	private String voiceDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_share);
		// Stretches the window to fill the screen in both directions, whatever size the layout
		// asks for.
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
		mUserManager = new UserManager(this);
		Intent intent = getIntent();
		// With no intent every field keeps its default, so bmp stays null and both share buttons
		// only show the error toast.
		if(intent != null){
			byte []bis = intent.getByteArrayExtra("bmp");
			id = intent.getStringExtra("id");
			mUid = intent.getStringExtra("uid");
			mActivityName = intent.getStringExtra("aname");
			mUserName = intent.getStringExtra("uname");
			isSelf = intent.getBooleanExtra("isSelf", false);
			
			// A missing extra falls back to SHARE_POST.
			mType = intent.getIntExtra("type", SHARE_POST);
			
			if (bis != null) {
				bmp = BitmapFactory.decodeByteArray(bis, 0, bis.length);
			}
			
			voiceDesc = intent.getStringExtra("voiceDesc");
			voiceUrl = intent.getStringExtra("voiceUrl");
			
			// bmp stays null when the image is missing or cannot be decoded
			if (bmp != null) {
				Log.d("Share", "size = " + bmp.getByteCount());
			}
		}
	}
	
	/**
	 * On API 19 and up it first makes the status bar translucent, then tints it with statusbar_bg
	 * through SystemBarTintManager.
	 */
	private void setStatusBarColor(){
		if (Build.VERSION.SDK_INT >= 19) { // KITKAT
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.statusbar_bg);
	}
	
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	/**
	 * Tells the server a post was shared, but only when StringUtils.isBlank finds mUid not blank.
	 * Only the post and voice builders call it; the activity builders do not.
	 */
	private void sendActivitySharePostNoti() {
		if (StringUtils.isBlank(mUid)) {
			return;
		}
		ActivityManager activityManager = new ActivityManager(this);
		activityManager.sharePost(id, mUid);
	}
	
	public void onClickBack(View view){
		this.finish();
	}

	public void onClickCancel(View view) {
		this.finish();
	}

	/**
	 * Timeline entry point. A type outside the four codes matches no case, sends nothing and
	 * leaves the activity open.
	 */
	public void onClickCircle(View view) {

		if(bmp == null){
			ToastUtils.show(this, "网络错误，暂时无法分享！");
			return ;
		}

		Log.d("Share", "onClickCircle");
		switch (mType) {
		case SHARE_VOICE_POST:
			shareCircleVoice();
			break;
		case SHARE_POST:
		case SHARE_ACTIVITY_POST:
			shareCirclePost();
			break;
		case SHARE_ACTIVITY:
			shareCircleActivity();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Builds a music message whose link is the post page and whose data URL is the voice stream,
	 * titled with the user's name.
	 */
	private void shareCircleVoice() {
		sendActivitySharePostNoti();
		
		WXMusicObject music = new WXMusicObject();
		// The circle builders put type=1 in the URL and the friend builders put type=0, so the
		// page can tell which scene the link came from.
		music.musicUrl = "http://share.example/app_share/index.html?pid="
				+ id + "&uid=noid&to="
				+ mUserManager.getLoginedUserMod().getId() +"&type=1";
		music.musicDataUrl = voiceUrl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = mUserName;
		msg.description = voiceDesc;

		// The thumbnail width is fixed at 320 and the height keeps the aspect ratio, e.g. a
		// 640x480 image gives 320x240.
		int width = 320;
		double increace = bmp.getHeight() / (double)bmp.getWidth();
		int height = (int)(increace * width);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		Bitmap desBitmap;
		Canvas canvas;
		// Pads the thumbnail into a white square, centred on the short side. A 320x240 thumbnail
		// goes into a 320x320 square at y = (320-240)/2 = 40; a 320x640 one goes into 640x640 at x
		// = 160.
		if (width > height){
			desBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
	        canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, 0, (width - height) / 2, new Paint(Color.WHITE));
		}else {
			desBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, (height - width) / 2, 0, new Paint(Color.WHITE));
		}
		canvas.save();
		// bmpToByteArray recycles desBitmap after encoding it, so desBitmap must not be drawn or
		// read after this line.
		msg.thumbData = bmpToByteArray(desBitmap, true);			
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("music");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
		// Finishes right after sendReq, so the activity is gone before WeChat reports back.
		this.finish();
	}

	/**
	 * Shares the activity event page as a webpage. The title names mActivityName, and no server
	 * notification is sent.
	 */
	private void shareCircleActivity() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example/activity_page/event.html?aid=" + id + "&uid=noid&to="
				+ mUserManager.getLoginedUserMod().getId() +"&type=1";
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "我在「Young」分享了「" + mActivityName + "」活动，等你一起来参加！";
		msg.description = "Young，标记我的Young！";
		
		// Same square white padding as shareCircleVoice; see the worked numbers there.
		int width = 320;
		double increace = bmp.getHeight() / (double)bmp.getWidth();
		int height = (int)(increace * width);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		Bitmap desBitmap;
		Canvas canvas;
		if (width > height){
			desBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
	        canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, 0, (width - height) / 2, new Paint(Color.WHITE));
		}else {
			desBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, (height - width) / 2, 0, new Paint(Color.WHITE));
		}
		canvas.save();
		msg.thumbData = bmpToByteArray(desBitmap, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
		this.finish();
	}

	private void shareCirclePost() {
		sendActivitySharePostNoti();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example/app_share/index.html?pid="
				+ id + "&uid=noid&to="
				+ mUserManager.getLoginedUserMod().getId() +"&type=1";

		WXMediaMessage msg = new WXMediaMessage(webpage);
		
		// SHARE_ACTIVITY_POST gets a voting-style title naming mUserName. A plain post uses the
		// self title when isSelf is true, otherwise the title names mUserName.
		if (mType == SHARE_ACTIVITY_POST) {
			msg.title = mUserName + "出品，必属精品！我在「Young」为TA拉票！";
		} else {
			if (isSelf) {
				msg.title = "快来标记我的图Young图森破！";
			} else {
				msg.title = "快来标记" + mUserName + "的图Young图森破！";
			}
		}
		msg.description = "Young，标记我的Young！";

		// Same square padding as the other circle builders.
		int width = 320;
		double increace = bmp.getHeight() / (double)bmp.getWidth();
		int height = (int)(increace * width);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		Bitmap desBitmap;
		Canvas canvas;
		if (width > height){
			desBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
	        canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, 0, (width - height) / 2, new Paint(Color.WHITE));
		}else {
			desBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(desBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(thumbBmp, (height - width) / 2, 0, new Paint(Color.WHITE));
		}
		canvas.save();
		msg.thumbData = bmpToByteArray(desBitmap, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
		this.finish();
	}

	/**
	 * Chat entry point, with the same null-image guard and dispatch as onClickCircle but routing
	 * to the friend builders.
	 */
	public void onClickFriend(View view) {
		
		if(bmp == null){
			ToastUtils.show(this, "网络错误，暂时无法分享！");
			return ;
		}
		
		Log.d("Share", "onClickFriend");
		switch (mType) {
		case SHARE_VOICE_POST:
			shareFriendVoice();
			break;
		case SHARE_POST:
		case SHARE_ACTIVITY_POST:
			shareFriendPost();
			break;
		case SHARE_ACTIVITY:
			shareFriendActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Chat version of the voice share. The thumbnail comes from BitmapUtil.compressImage(bmp, 15)
	 * with no square padding. Any exception is only printed, and finish is then skipped, so the
	 * screen stays open.
	 */
	private void shareFriendVoice() {
		sendActivitySharePostNoti();
		
		try {
			//init Music
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = "http://share.example/app_share/index.html?pid="
					+ id + "&uid=noid&to="
					+ mUserManager.getLoginedUserMod().getId() +"&type=0";
			music.musicDataUrl = voiceUrl;
			
			//init WXMediaMessage 
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = mUserName;
			msg.description = voiceDesc;
			
			//设置缩略图
			Bitmap thumbBmp = BitmapUtil.compressImage(bmp, 15);
			Log.d("thumbBmp",""+thumbBmp.getByteCount());
			msg.thumbData = bmpToByteArray(thumbBmp,true);
			
			//发送请求到微信好友
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("vc"); //transaction字段用于唯一标识一个请求
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a WXImageObject whose imageUrl is the event page URL, with no server notification. As
	 * in shareFriendVoice, a failure is only printed and the activity stays open.
	 */
	private void shareFriendActivity() {
		
		String urlStr = "http://share.example/activity_page/event.html?aid=" + id + "&uid=noid&to="
				+ mUserManager.getLoginedUserMod().getId() +"&type=0";
		try {
			final WXImageObject imgObj = new WXImageObject();
			imgObj.imageUrl = urlStr;

			final WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			Bitmap thumbBmp = BitmapUtil.compressImage(bmp, 15);
			Log.d("thumbBmp",""+thumbBmp.getByteCount());
			msg.thumbData = bmpToByteArray(thumbBmp, true);

			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server notification runs before the try block, so it is sent even if building or sending
	 * the WeChat request then throws.
	 */
	private void shareFriendPost() {
		sendActivitySharePostNoti();
		
		// Same post page as shareCirclePost, but with type=0 for the chat scene.
		String urlStr = "http://share.example/app_share/index.html?pid="
				+ id + "&uid=noid&to="
				+ mUserManager.getLoginedUserMod().getId() +"&type=0";
		try {
			final WXImageObject imgObj = new WXImageObject();
			imgObj.imageUrl = urlStr;

			final WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			Bitmap thumbBmp = BitmapUtil.compressImage(bmp, 15);
			Log.d("thumbBmp",""+thumbBmp.getByteCount());
			msg.thumbData = bmpToByteArray(thumbBmp,true);

			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics agent's session tracking for this screen; it pairs with the onPause
		// call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Makes a request id from the type prefix plus the current time in milliseconds, e.g. "img"
	 * followed by the millis. A null type gives the bare millis.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				:type + System.currentTimeMillis();
	}
	
	/**
	 * Encodes the bitmap as JPEG at quality 40 and returns the bytes. When needRecycle is true the
	 * bitmap is recycled right after compressing, so callers must not use it afterwards.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 40, output);
		if (needRecycle) {
		    bmp.recycle();
		}
		
		// The bytes are copied out before closing the stream, so closing it does not touch the
		// returned array.
		byte[] result = output.toByteArray();
		Log.e("bmpToByteArray ", "size  = " + result.length);
		try {
		    output.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }


}
