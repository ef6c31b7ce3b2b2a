package com.telvora.telvora;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.telvora.telvora.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app from its launcher, as a device would, against the stand-in backend, and writes a PNG of
 * each screen it reaches to screens/ (README: the start command). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.backend();
        File dir = new File("screens");
        int n = 0;
        Activity screen = AppDriver.launch();
        while (screen != null) {
            String name = screen.getClass().getSimpleName();
            AppDriver.screenshot(screen, new File(dir, String.format("%02d-%s.png", ++n, name)));
            System.out.println("screen: " + name);
            if (screen instanceof GuideActivity) {
                ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_guide);
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    AppDriver.swipeLeft(pager);
                    AppDriver.screenshot(screen, new File(dir, String.format("%02d-%s-%d.png", ++n, name, page + 1)));
                }
                AppDriver.swipeLeft(pager);
            } else {
                AppDriver.idle(1000);
            }
            screen = AppDriver.next(screen);
        }
        System.out.println("screens written to " + dir.getAbsolutePath());
    }
}
