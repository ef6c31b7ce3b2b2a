// Stand-in for the Baidu location SDK (com.baidu.location): the location service. There is no
// positioning device here, so after start() (and on requestLocation()) the listeners get, on the
// main thread, one report saying the location is unavailable (see BDLocation).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private boolean mPending;

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            mPending = false;
            BDLocation location = new BDLocation(BDLocation.TypeCriteriaException,
                    Double.MIN_VALUE, Double.MIN_VALUE, null);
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
        mOption = option;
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
