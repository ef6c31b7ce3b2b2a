package com.telvora.telvora.userpage;

import android.os.Bundle;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;

/**
 * Hosts the own-profile editor. EditMainFragment sits in R.id.content, where it also swaps in
 * NickNameFragment on the back stack.
 */
public class UserEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new EditMainFragment())
                    .commit();
        }
    }
}
