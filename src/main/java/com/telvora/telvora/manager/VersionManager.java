/*
 * Runs a forced update check through the Umeng update agent. It first registers a dialog-button
 * listener, so that when the dialog reports status 6 the user is sent to the home screen. All work
 * uses the application context taken in the constructor.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.content.Intent;

import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.telvora.telvora.AppContext;

public class VersionManager {
    public static final String TAG = VersionManager.class.getSimpleName();
    private AppContext mContext;

    public VersionManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
    }

    /**
     * The dialog listener is registered before forceUpdate is called, so it is already in place
     * when the agent reacts to a button press.
     */
    public void forceUpdate() {
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
            @Override
            public void onClick(int status) {
                switch (status) {
                    case 6:
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        // NEW_TASK is required because mContext is the application context, not an
                        // Activity, and Android rejects startActivity from a non-Activity context
                        // without it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addCategory(Intent.CATEGORY_HOME);
                        mContext.startActivity(i);

                        break;
                }
            }
        });
        UmengUpdateAgent.forceUpdate(mContext);
    }

}
