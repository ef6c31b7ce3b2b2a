/*
 * Shows the feel name passed in the "feelName" extra in a full-screen window, then closes with a
 * result code for the caller: CONFIRM_SET_TRUE_RESULT on confirm, or CONFIRM_SET_FALSE_RESULT on
 * reset.
 */
package com.telvora.telvora.setfeel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvora.telvora.R;

public class ConfirmSetFeelActivity extends Activity {
    /**
     * These differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a back
     * press, which gives 0, from either choice.
     */
    public static final int CONFIRM_SET_TRUE_RESULT = 1;
    public static final int CONFIRM_SET_FALSE_RESULT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_set_feel);
        // Makes the window fill the screen in both directions after the layout is set.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String feelName = getIntent().getStringExtra("feelName");
        TextView tvfeelName = (TextView) findViewById(R.id.feel_name);
        tvfeelName.setText(feelName);
    }

    public void clickReset(View view) {
        setResult(CONFIRM_SET_FALSE_RESULT);
        finish();
    }

    public void clickConfirm(View view) {
        setResult(CONFIRM_SET_TRUE_RESULT);
        finish();
    }
}
