/*
 * Shows a four-page swipeable introduction, updates the indicator dots as pages are selected, and
 * leaves once the user swipes left on the last page. onCreate builds the pager before the dots
 * because initDots sizes its array from the page list that initPagerView fills. Leaving records
 * the guide as seen through GuideManager, then opens either the detail screen or login, depending
 * on whether UserManager returns a logged-in user with an id.
 */
package com.telvora.telvora.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.GuideManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.register.LoginActivity;
import com.telvora.telvora.service.MsgService;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager mGuideVp;
    private GuideManager mGuideManager;
    private UserManager mUserManager;

    private List<View> mViews;
    private ViewPagerAdapter mGuideVpAdapter;
    private ImageView[] mDotIvs;
    /**
     * Dot view ids in page order; initDots reads one id per page, so this array must be at least
     * as long as the page list.
     */
    private int[] mDotIDs = new int[]{ R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4 };

    /**
     * X position taken at ACTION_DOWN on the last page, compared with the X position when the
     * gesture is cancelled.
     */
    private float startX;
    private float endX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        mGuideVp = (ViewPager) findViewById(R.id.vp_guide);
        mUserManager = new UserManager(getApplicationContext());
        mGuideManager = new GuideManager(getApplicationContext());

        initPagerView();
        initDots();
    }

    /**
     * Builds one ImageView per page so that onPageSelected can index dots by page position.
     */
    private void initDots() {
        mDotIvs = new ImageView[mViews.size()];
        for (int i = 0; i < mDotIvs.length; i++) {
            mDotIvs[i] = (ImageView) findViewById(mDotIDs[i]);
        }
    }


    private void initPagerView() {
        LayoutInflater inflater = getLayoutInflater();
        View v1 = inflater.from(this).inflate(R.layout.guide01, null);
        View v2 = inflater.from(this).inflate(R.layout.guide02, null);
        View v3 = inflater.from(this).inflate(R.layout.guide03, null);
        View v4 = inflater.from(this).inflate(R.layout.guide04, null);

        mViews = new ArrayList<>();
        mViews.add(v1);
        mViews.add(v2);
        mViews.add(v3);
        mViews.add(v4);

        mGuideVpAdapter = new ViewPagerAdapter(mViews, this);

        mGuideVp.setAdapter(mGuideVpAdapter);

        mGuideVp.addOnPageChangeListener(this);

        // A left swipe on the last page leaves the guide; the pager cancels the child's gesture
        final View view = v4;
        // The listener is attached only to the fourth page, so swipes on earlier pages just move
        // the pager.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    endX = event.getX();

                    // Only a leftward move of more than 10 pixels counts: down at 300 and cancel
                    // at 250 gives -50 and leaves, while a right swipe or a small move does
                    // nothing.
                    if (endX - startX < -10) {
                        goToLogin();
                    }
                }
                // Returning true claims the gesture, so this view receives the rest of the event
                // stream, including the cancel.
                return true;
            }
        });
    }

    private void goToLogin() {
        // The guide is marked as seen before any navigation happens.
        mGuideManager.iSee("GUIDE_FIRST");

        Intent intent;
        UserMod mLocalUserMod = mUserManager.getLoginedUserMod();
        // A user object with a non-null id counts as logged in; that path also starts the message
        // service.
        if (mLocalUserMod != null && mLocalUserMod.getId() != null) {
            intent =  new Intent(getApplicationContext(), MyHereDetailActivity.class);
            Intent serviceIntent = new Intent(getApplicationContext(), MsgService.class);
            startService(serviceIntent);
        } else {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        }
        startActivity(intent);

        // Finishing removes the guide from the back stack, so Back does not return to it.
        this.finish();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The first page uses the white and gray dot styles, and other pages use pressed and
        // default. For position 2, dot 2 gets the pressed style and dots 0, 1 and 3 get the
        // default style.
        for (int i = 0; i < mViews.size(); i++) {
            if (i == position) {
                if (position == 0) {
                    mDotIvs[0].setBackgroundResource(R.drawable.shape_dot_white);
                } else {
                    mDotIvs[i].setBackgroundResource(R.drawable.shape_dot_pressed);
                }
            } else {
                if (position == 0) {
                    mDotIvs[i].setBackgroundResource(R.drawable.shape_dot_gray);
                } else {
                    mDotIvs[i].setBackgroundResource(R.drawable.shape_dot_default);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
