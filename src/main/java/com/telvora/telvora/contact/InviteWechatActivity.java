/*
 * Shares an invite link to WeChat from the logged-in user, either to the timeline or to a single
 * chat. The two click handlers build the same webpage message, made of a link that carries the
 * user's id, a title using the user's name and a thumbnail. They differ only in the link's type
 * value and the target scene. Each handler sends the request through the IWXAPI handle created in
 * onCreate and then closes the activity.
 */
package com.telvora.telvora.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.UserManager;

import java.io.ByteArrayOutputStream;

public class InviteWechatActivity extends FragmentActivity {

    private IWXAPI api;

    /**
     * Side length in pixels of the square share thumbnail.
     */
    private static final int SIZE = 320;
    private UserManager mUserManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_wechat);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Handle used by both share handlers; it must exist before either click runs, which
        // onCreate guarantees.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
        mUserManager = new UserManager(this);
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickCancel(View v) {
        finish();
    }

    /**
     * Shares to the timeline scene; the link carries type=1, while onClickFriend uses type=0.
     */
    public void onClickCircle(View v) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://invite.example/?&to="+mUserManager.getLoginedUserMod().getId()+"&type=1";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mUserManager.getLoginedUserMod().getUname() + "邀你一同「有模有Young」";
        msg.description = "标记我的Young！";
        // The launcher icon is scaled to SIZE by SIZE and drawn over an opaque white bitmap, so
        // transparent pixels become white before JPEG encoding, which has no alpha channel.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        thumb = Bitmap.createScaledBitmap(thumb, SIZE, SIZE, true);
        Bitmap bg = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(thumb, 0, 0, new Paint(Color.WHITE));
        // bg is recycled inside bmpToByteArray after its bytes are taken, so it must not be drawn
        // again.
        msg.thumbData = bmpToByteArray(bg, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A tag made of the word "webpage" followed by the current millisecond count, so each
        // request gets a distinct transaction id.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
        // The activity closes as soon as the request is handed off; the share's outcome is not
        // awaited here.
        finish();
    }

    /**
     * Same message as onClickCircle, but sent to a single chat (session scene) with type=0 in the
     * link.
     */
    public void onClickFriend(View v) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://invite.example/?&to="+mUserManager.getLoginedUserMod().getId()+"&type=0";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mUserManager.getLoginedUserMod().getUname() + "邀你一同「有模有Young」";
        msg.description = "标记我的Young！";
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        thumb = Bitmap.createScaledBitmap(thumb, SIZE, SIZE, true);
        Bitmap bg = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(thumb, 0, 0, new Paint(Color.WHITE));
        msg.thumbData = bmpToByteArray(bg, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * A null type gives the bare timestamp; otherwise the timestamp is appended to the type.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG quality 40 keeps the thumbnail small; the compressed bytes are already in the
        // stream, so recycling the bitmap afterward is harmless.
        bmp.compress(Bitmap.CompressFormat.JPEG, 40, output);
        if( needRecycle )
        {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        Log.e("bmpToByteArray ", "size  = "+result.length);
        try
        {
            // Closing a ByteArrayOutputStream has no effect, so the bytes copied above stay valid.
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
