// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the base of the app's push receiver.
// The push service delivers to it by a broadcast with action com.xiaomi.mipush.RECEIVE_MESSAGE
// sent to the app's package, whose extra is either
//   "mipush_command" (a MiPushCommandMessage) -> onCommandResult, or
//   "mipush_message" (a MiPushMessage)        -> onReceiveMessage.
// MiPushClient.registerPush sends the first kind; a pushed message is the second kind.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_MESSAGE = "mipush_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        }
        if (message instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) message);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }
}
