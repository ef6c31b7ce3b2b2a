// Stand-in for the TuSDK image SDK (org.lasque.tusdk): opens a fragment in the SDK's modal activity.
package org.lasque.tusdk.impl.components.base;

import android.app.Activity;

import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.activity.TuModalNavigationActivity;

public class TuSdkHelperComponent {
    private final Activity mActivity;

    public TuSdkHelperComponent(Activity activity) {
        mActivity = activity;
    }

    /** @param filpAction the SDK's choice of opening animation; the stand-in uses the default one */
    public void presentModalNavigationActivity(TuFragment fragment, boolean filpAction) {
        TuModalNavigationActivity.present(mActivity, fragment);
    }
}
