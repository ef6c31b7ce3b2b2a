// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the base of the SDK's screens and of the
// app's camera screens. It inflates the root layout set in the constructor, then calls
// loadView (find and wire views) and viewDidLoad (start things) and offers small view helpers.
package org.lasque.tusdk.impl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class TuFragment extends Fragment {
    private int mRootViewLayoutId;
    private ViewGroup mRootView;
    private boolean mFragmentPause;

    public void setRootViewLayoutId(int layoutId) {
        mRootViewLayoutId = layoutId;
    }

    protected abstract void loadView(ViewGroup view);

    protected abstract void viewDidLoad(ViewGroup view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootViewLayoutId != 0) {
            mRootView = (ViewGroup) inflater.inflate(mRootViewLayoutId, container, false);
        } else {
            mRootView = new FrameLayout(getActivity());
        }
        loadView(mRootView);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDidLoad((ViewGroup) view);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFragmentPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentPause = true;
    }

    /** True between onPause and the next onResume. */
    public boolean isFragmentPause() {
        return mFragmentPause;
    }

    public View getViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    public void showViewIn(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public int getResColor(int resId) {
        return ContextCompat.getColor(getActivity(), resId);
    }

    /** The stand-in shows no progress overlay, so there is nothing to hide. */
    public void hubDismissRightNow() {
    }

    /** Closes the activity showing this screen. */
    public void dismissActivityWithAnim() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /** Shows the fragment in place of this one, in the same activity; Back returns here. */
    public void pushFragment(TuFragment fragment) {
        int containerId = getId() != 0 ? getId() : android.R.id.content;
        getFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
