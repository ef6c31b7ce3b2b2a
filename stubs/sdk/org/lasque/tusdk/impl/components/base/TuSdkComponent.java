// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the base of the album and editor components.
// A component shows its screen in the SDK's modal activity and hands its result to the delegate;
// with setAutoDismissWhenCompleted(true) it then closes that activity.
package org.lasque.tusdk.impl.components.base;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public abstract class TuSdkComponent {

    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    private final Activity mActivity;
    private final TuSdkComponentDelegate mDelegate;
    private boolean mAutoDismissWhenCompleted;

    protected TuSdkComponent(Activity activity, TuSdkComponentDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismiss) {
        mAutoDismissWhenCompleted = autoDismiss;
        return this;
    }

    public abstract void showComponent();

    protected void presentFragment(TuFragment fragment) {
        new TuSdkHelperComponent(mActivity).presentModalNavigationActivity(fragment, false);
    }

    /** Hands the result to the delegate, then closes the component's activity if asked to. */
    protected void notifyComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
        if (mDelegate != null) {
            mDelegate.onComponentFinished(result, error, lastFragment);
        }
        if (mAutoDismissWhenCompleted) {
            lastFragment.dismissActivityWithAnim();
        }
    }
}
