/*
 * Drives a cold start through the AppDriver helpers. The first launch goes from the splash screen
 * to the guide, whose pager has to be swiped past its last page before login opens. A second
 * launch skips the guide and finishes into login on its own after about a second.
 */
package com.telvora.telvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.telvora.telvora.guide.GuideActivity;
import com.telvora.telvora.register.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheGuideUntilSwipedPastItsLastPageThenLogin() {
        Activity splash = AppDriver.launch();
        Activity guide = AppDriver.next(splash);
        assertTrue(guide instanceof GuideActivity);

        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        for (int page = 1; page < 4; page++) {
            AppDriver.swipeLeft(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        // After three swipes the pager sits on its fourth and last page, yet nothing has been
        // started; only a further swipe past the end finishes the guide.
        assertTrue(AppDriver.next(guide) == null);
        AppDriver.swipeLeft(pager);
        assertTrue(guide.isFinishing());
        assertTrue(AppDriver.next(guide) instanceof LoginActivity);

        Activity secondStart = AppDriver.launch();
        AppDriver.idle(1000);
        assertTrue(secondStart.isFinishing());
        assertTrue(AppDriver.next(secondStart) instanceof LoginActivity);
    }
}
