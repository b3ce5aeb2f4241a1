/*
 * Captures screenshots of the first-run start path for viewing outside the tests. save idles the
 * main looper, then draws the window's decor view into an ARGB_8888 bitmap of the same size and
 * writes it as a PNG. start builds the splash, saves it and advances 2000 ms. It then flips the
 * pager through pages 0 to 3, saving each, and clicks the one visible start button before saving
 * the login screen it opens. Native graphics mode and the fixed 360×640 dp xhdpi qualifiers give
 * the views real pixels and a fixed size.
 */
package com.talvarel.fit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavonix.jam.kesehatan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part. Runs the API replacement, launches SplashActivity as the launcher
 * would on a first run, walks the four slides and the start button to the login screen, and
 * saves each screen as a PNG under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    static void save(Activity activity, String name) throws Exception {
        // Idling first lets pending layout and posted work run, so the image matches what is
        // currently on screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use and does nothing when it already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    @Test
    public void start() throws Exception {
        // Prints the kesehatan.api system property so the output shows which server the screens
        // came from.
        System.out.println("API replacement on " + System.getProperty("kesehatan.api"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ViewPager pager = splash.findViewById(R.id.pager);
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            save(splash, "2-slide" + (page + 1));
        }
        View start = null;
        // Only the last slide's start button is visible, so the loop keeps that child's button to
        // click.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.buttonPagerMulai).getVisibility() == View.VISIBLE)
                start = pager.getChildAt(i).findViewById(R.id.buttonPagerMulai);
        start.performClick();
        save(next(splash), "3-login");
    }
}
