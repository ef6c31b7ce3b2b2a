// Stand-in for the Umeng update SDK (com.umeng.update): the update check. There is no update
// server here: the newest version is read from the system property umeng.update.newestVersionCode
// on this machine (none set: no update). forceUpdate compares it with the installed versionCode
// and, when it is newer, opens UpdateDialogActivity, whose buttons report to the registered
// UmengDialogButtonListener. Nothing is downloaded.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String NEWEST_VERSION_PROPERTY = "umeng.update.newestVersionCode";
    static UmengDialogButtonListener sDialogListener;

    public static void setDialogListener(UmengDialogButtonListener listener) {
        sDialogListener = listener;
    }

    public static void forceUpdate(Context context) {
        int newest = Integer.getInteger(NEWEST_VERSION_PROPERTY, 0);
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (newest <= installed) {
            Log.d("UmengUpdateAgent", "forceUpdate: no newer version than " + installed);
            return;
        }
        context.startActivity(new Intent(context, UpdateDialogActivity.class)
                .putExtra(UpdateDialogActivity.EXTRA_VERSION, newest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
