// Stand-in helper for TuSDK (not SDK API): a screen of the stand-in's album, editor or crop
// component. It shows a black page and gives its answer once, right after it is first shown, as a
// person picking or editing a picture would.
package org.lasque.tusdk.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.lasque.tusdk.impl.activity.TuFragment;

public abstract class StandInAnswerFragment extends TuFragment {
    private boolean mAnswered;

    /** False while nobody waits for the answer yet. */
    protected abstract boolean canAnswer();

    protected abstract void answer();

    @Override
    protected void loadView(ViewGroup view) {
        view.setBackgroundColor(0xFF000000);
    }

    @Override
    protected void viewDidLoad(ViewGroup view) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!canAnswer() || mAnswered) {
            return;
        }
        mAnswered = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    answer();
                }
            }
        });
    }
}
