package com.telvora.telvora;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 展示用户协议的Activity
 */
public class UserAgreementActivity extends Activity {
    private TextView mTvInfo;
    private WebView mWvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_agreement);

        mTvInfo = (TextView) findViewById(R.id.tv_info);
        mWvInfo = (WebView) findViewById(R.id.wv_info);

        mTvInfo.setText(getFromAssets("user_agreement.txt"));
        mWvInfo.loadUrl("file:///android_asset/ua.html");
    }

    /**
     * Reads a text asset line by line and adds "\n" after each line, so any non-empty result ends
     * with a newline. A missing asset or read failure returns "" instead of throwing.
     */
    public String getFromAssets(String fileName){
        String result = "";
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null){
                result += line + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Drops any lines read before the failure, so partial text is never shown.
            result = "";
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void onClickBack(View v) {
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
