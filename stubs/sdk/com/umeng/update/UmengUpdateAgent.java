// Stand-in for the Umeng update SDK (com.umeng.update). Update service with no newer version
// here: forceUpdate finds no update, so no dialog is shown and the listener is not called.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static UmengDialogButtonListener sDialogListener;

    public static void setDialogListener(UmengDialogButtonListener listener) {
        sDialogListener = listener;
    }

    public static void forceUpdate(Context context) {
        Log.d("UmengUpdateAgent", "forceUpdate: no newer version");
    }
}
