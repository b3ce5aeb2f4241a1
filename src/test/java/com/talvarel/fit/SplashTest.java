/*
 * Checks SplashActivity's start paths under Robolectric. On a first run, after 2000 ms of looper
 * time, a four-slide pager appears whose last slide's start button leads to LoginActivity. A later
 * run has no pager and goes straight to login. The second test holds the start task's lock during
 * setup, so the start is signalled before anything waits on it, and checks the screen still moves
 * on to login.
 */
package com.talvarel.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavonix.jam.kesehatan.R;
import com.talvarel.fit.API.APITaskObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

public class SplashTest extends AppTest {
    @Test
    public void firstStartShowsSlidesThenLoginAndLaterStartsSkipThem() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After setup the default locale's country is "ID".
        assertEquals("ID", Locale.getDefault().getCountry());
        // Advancing the main looper 2000 ms passes the splash delay so the slides are built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ViewPager pager = splash.findViewById(R.id.pager);
        assertEquals(4, ((TabLayout) splash.findViewById(R.id.tabDots)).getTabCount());
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the last slide moves one slide back, from 3 to 2, instead of leaving.
        splash.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        View button = null;
        // The pager keeps several slide views as children, and only the last slide's start button
        // is visible, so the loop keeps that one.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.buttonPagerMulai).getVisibility() == View.VISIBLE)
                button = pager.getChildAt(i).findViewById(R.id.buttonPagerMulai);
        button.performClick();
        assertTrue(next(splash) instanceof LoginActivity);

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The second run finds no pager because the first run recorded that the slides were seen.
        assertNull(second.findViewById(R.id.pager));
        assertTrue(next(second) instanceof LoginActivity);
    }

    @Test
    public void startSignalledBeforeItsWaiterWaitsStillGoesOn() throws Exception {
        // Marks the slides as seen, so this run takes the direct path to login.
        Global.writePrefsSlide(RuntimeEnvironment.getApplication(), true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // tasks[3] is read by reflection before setup, so its lock can be taken before onCreate
        // uses it.
        APITaskObject start = ReflectionHelpers.<APITaskObject[]>getField(splash.get(), "tasks")[3];
        synchronized (start) {
            splash.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        assertTrue(next(splash.get()) instanceof LoginActivity);
    }
}
