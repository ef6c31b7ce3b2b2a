// Stand-in for the TuSDK image SDK (org.lasque.tusdk): view helpers. OnSafeClickListener ignores a
// second tap on the same view within half a second.
package org.lasque.tusdk.core.view;

import android.os.SystemClock;
import android.view.View;

public class TuSdkViewHelper {

    public static abstract class OnSafeClickListener implements View.OnClickListener {
        private static final long INTERVAL_MS = 500;
        private View mLastView;
        private long mLastTime;

        @Override
        public void onClick(View v) {
            long now = SystemClock.uptimeMillis();
            if (v == mLastView && now - mLastTime < INTERVAL_MS) {
                return;
            }
            mLastView = v;
            mLastTime = now;
            onSafeClick(v);
        }

        public abstract void onSafeClick(View v);
    }
}
