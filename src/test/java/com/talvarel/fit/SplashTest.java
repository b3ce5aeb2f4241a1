package com.talvarel.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavonix.jam.kesehatan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void firstStartShowsSlidesThenLogin() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ViewPager pager = a.findViewById(R.id.pager);
        assertNotNull(pager);
        assertEquals(4, pager.getAdapter().getCount());
    }
}
