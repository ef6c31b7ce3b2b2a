package com.telvora.telvora.setfeel;

import android.os.Bundle;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

/**
 * Hosts SetFeelFragment. The result code is 1 once a feel was changed, so the caller reloads the
 * user's feels.
 */
public class SetFeelActivity extends BaseActivity {
    private int selectedFeelPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Like NaviSetFeelActivity: "position" is a string, read before the fragment is inflated.
        String index = getIntent().getStringExtra("position");
        if (index != null) {
            selectedFeelPosition = Integer.parseInt(index);
        }
        setContentView(R.layout.activity_set_feel);
    }

    public int getSelectedFeelPosition() {
        return selectedFeelPosition;
    }

    public void setResultCode(int resultCode) {
        setResult(resultCode);
    }
}
