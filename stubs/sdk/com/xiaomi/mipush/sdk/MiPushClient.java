// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the device push service. registerPush
// gives this install a registration id (a random UUID kept in the app's SharedPreferences) and
// delivers it, as the push service does, through a "register" command result (result code 0,
// argument 0 = the id) broadcast to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    private static final String PREFS = "mipush_standin";
    private static final String KEY_REG_ID = "regId";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, regId).apply();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage("register", Collections.singletonList(regId), 0L));
        context.sendBroadcast(intent);
    }
}
