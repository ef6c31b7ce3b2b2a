package com.telvora.telvora;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.guide.GuideActivity;
import com.telvora.telvora.manager.GuideManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.register.LoginActivity;
import com.telvora.telvora.service.MsgService;

public class SplashActivity extends BaseActivity {

    private static final long SPLASH_DELAY_MILLIS = 1000;

    private static final String TAG = "SplashActivity";

    private UserManager mUserManager;
    private GuideManager mGuideManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //noinspection ResourceType
        NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
        // Clears every notification this app has posted before the next screen is chosen.
        mNotificationManager.cancelAll();

        mUserManager = new UserManager(getApplicationContext());
        mGuideManager = new GuideManager(getApplicationContext());

        // The guide path starts right away, with no delay and no login check.
        if (mGuideManager.isNeedGuide("GUIDE_FIRST")){
            // 需要引导时先进入引导页
            Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
            startActivity(intent);
            finish();
        }else{
            // 延时后根据登录状态进入主页或登录页
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = null;
                    UserMod mod = mUserManager.getLoginedUserMod();
                    // A user counts as logged in only when both the model and its id are non-null.
                    // Only then is MsgService started.
                    if(mod != null && mod.getId() != null){
                        intent = new Intent(getApplicationContext(), MyHereDetailActivity.class);
                        Intent si = new Intent(getApplicationContext(), MsgService.class);
                        startService(si);
                    }else{
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                    }
                    startActivity(intent);
                    // Finishing means Back from the next screen never returns to the splash.
                    finish();
                }
            }, SPLASH_DELAY_MILLIS);
        }
    }
}
