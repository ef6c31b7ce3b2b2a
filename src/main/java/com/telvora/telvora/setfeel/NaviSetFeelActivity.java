/*
 * Reads an optional "position" extra, given as decimal text, and exposes it through
 * getSelectedFeelPosition. Without the extra, the position stays -1.
 */
package com.telvora.telvora.setfeel;

import android.os.Bundle;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

public class NaviSetFeelActivity extends BaseActivity {
    private int selectedFeelPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String index = getIntent().getStringExtra("position");
        if (index != null) {
            // Text that is not a number throws NumberFormatException here.
            selectedFeelPosition = Integer.parseInt(index);
        }
        // The position is parsed before inflation, so anything created from the layout that calls
        // getSelectedFeelPosition already sees it.
        setContentView(R.layout.activity_navi_set_feel);
    }

    public int getSelectedFeelPosition() {
        return selectedFeelPosition;
    }

}
