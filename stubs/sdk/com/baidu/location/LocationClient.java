// Stand-in for the Baidu location SDK (com.baidu.location): the location service. The device's
// location is the setting stub.location, "<latitude>,<longitude>,<city>" (39.9087,116.3975,北京市
// unless set); after start() (and on requestLocation()) the listeners get, on the main thread, one
// fix read from it.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;
    private boolean mPending;

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            mPending = false;
            String[] fix = System.getProperty("stub.location", "39.9087,116.3975,北京市").split(",");
            BDLocation location = new BDLocation(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), fix[2]);
            for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            schedule();
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** @return 0 when a report is on its way, 1 when the client is not started */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        schedule();
        return 0;
    }

    public void stop() {
        mStarted = false;
        mPending = false;
        mHandler.removeCallbacks(mDeliver);
    }

    private void schedule() {
        if (!mPending) {
            mPending = true;
            mHandler.post(mDeliver);
        }
    }
}
