// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the application base that starts the SDK.
// The stand-in needs no licence key and preloads nothing; it only logs when logging is on.
package org.lasque.tusdk.core;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class TuSdkApplication extends Application {
    private boolean mEnableLog;

    public void setEnableLog(boolean enableLog) {
        mEnableLog = enableLog;
    }

    public void initPreLoader(Context context, String appKey) {
        if (mEnableLog) {
            Log.d("TuSdk", "initPreLoader: stand-in SDK ready");
        }
    }
}
