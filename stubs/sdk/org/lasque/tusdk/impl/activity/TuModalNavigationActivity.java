// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the activity that shows an SDK screen
// (album, editor) or an app screen given to TuSdkHelperComponent.presentModalNavigationActivity.
// It opens in the caller's task and shows the one fragment it was started for.
package org.lasque.tusdk.impl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

public class TuModalNavigationActivity extends FragmentActivity {
    private static final String EXTRA_FRAGMENT_KEY = "tusdk_fragment_key";
    /** Fragments waiting for their activity to be created, by the key carried in the intent. */
    private static final SparseArray<TuFragment> sWaiting = new SparseArray<>();
    private static int sLastKey;

    public static void present(Activity from, TuFragment fragment) {
        int key = ++sLastKey;
        sWaiting.put(key, fragment);
        from.startActivity(new Intent(from, TuModalNavigationActivity.class)
                .putExtra(EXTRA_FRAGMENT_KEY, key));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The fragment manager brings the shown fragments back by itself.
            return;
        }
        int key = getIntent().getIntExtra(EXTRA_FRAGMENT_KEY, 0);
        TuFragment fragment = sWaiting.get(key);
        sWaiting.remove(key);
        if (fragment == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
    }
}
