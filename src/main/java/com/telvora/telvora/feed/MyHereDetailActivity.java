package com.telvora.telvora.feed;

import android.os.Bundle;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

/**
 * The main screen after login: hosts the home feed and the other tabs.
 */
public class MyHereDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_here_detail);
    }
}
