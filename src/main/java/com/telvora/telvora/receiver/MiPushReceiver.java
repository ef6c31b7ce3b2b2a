/*
 * Handles push SDK callbacks: a successful registration command stores the returned registration
 * id globally and on the logged-in user, and every incoming push message opens the splash screen.
 */
package com.telvora.telvora.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.SplashActivity;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.e("REG_ID", "ok");
        if (!message.getCommandArguments().isEmpty()) {
            System.out.println(message.getCommandArguments().get(0));
        }
        System.out.println(message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // a successful registration delivers the push registration id
        if ("register".equals(command) && message.getResultCode() == 0L) {
            // The id goes into the static AppContext.REG_ID even when no user is logged in; only
            // with a logged-in user is it also saved on the user record and then passed on through
            // updateRegId.
            AppContext.REG_ID = arguments.get(0);

            Log.e("REG_ID", AppContext.REG_ID);
            UserManager manager = new UserManager(context);
            UserMod mod = manager.getLoginedUserMod();
            if (mod != null) {
                mod.setRegId(AppContext.REG_ID);
                manager.saveLoginedUserMod(mod);
                manager.updateRegId();
            }
        }

    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        System.out.println("on push msg");
        System.out.println(message.toString());
        Intent intent = new Intent(context
                , SplashActivity.class);
        // A receiver's Context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

}
