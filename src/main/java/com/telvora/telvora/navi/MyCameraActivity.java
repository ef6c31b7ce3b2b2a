package com.telvora.telvora.navi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

/**
 * Hosts MyCameraFragment. With the boolean extra "isCanBack" the close button is shown. A post made
 * from here comes back from PostPreActivity with result code 1, which is passed on to the caller.
 */
public class MyCameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_camera);

        View closeButton = findViewById(R.id.btn_close);
        if (getIntent().getBooleanExtra("isCanBack", false)) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
