/*
 * Base for the app tests. Before each test it starts a local API server from a freshly written
 * seed, points the app at it through system properties and clears Global; after each test it stops
 * the server. The helpers drive Robolectric's main looper by polling, follow started activities
 * the way the system would, and simulate a launch with a saved login. The seed holds a team leader
 * with an IMEI, a member of that team, a user with an empty IMEI, and one with no code or health.
 */
package com.talvarel.fit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * Runs the app under Robolectric against the API replacement on 127.0.0.1, seeded afresh for
 * each test: Siti leads Budi's team, Ahmad and Dewi are in none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static int port;
    static ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The port is picked only on the first run and kept in a static field, so the system
        // properties stay valid for every later server.
        if (port == 0) {
            // Binding to port 0 asks the system for a free port, which is read and then released
            // for ApiServer.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("kesehatan.api", "http://127.0.0.1:" + port + "/haji/api/");
            System.setProperty("kesehatan.traccar", "http://127.0.0.1:" + port + "/");
        }
        serve();
        // Global is reset after serving so that no state from a previous test leaks into this one.
        Global.reset();
    }

    /** A fresh replacement on the same port, seeded anew. */
    static void serve() throws Exception {
        // The seed goes through a temporary file because ApiServer takes a File; deleteOnExit
        // removes the file when the JVM ends.
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        try (FileWriter out = new FileWriter(seed)) {
            out.write(seed().toString());
        }
        server = new ApiServer(port, seed);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String today(int offset) {
        // ISO date of today plus offset days, such as -1 for yesterday; the health maps in the
        // seed are keyed by it.
        return LocalDate.now().plusDays(offset).toString();
    }

    static JSONObject health(int steps, double distance, long time, int heartRate) throws Exception {
        return new JSONObject().put("steps", steps).put("distance", distance).put("time", time).put("heart_rate", heartRate);
    }

    static JSONObject seed() throws Exception {
        // Leader: flagged as leader, with a non-empty IMEI, a repetition and a goal, health for
        // today and yesterday, and two readings.
        JSONObject siti = new JSONObject().put("email", "siti@example.com").put("phone", "0811").put("name", "Siti Aminah")
                .put("gender", "P").put("imei", "W100").put("code", "123456").put("leader", true)
                .put("birth_date", "1960-05-01").put("weight", "60").put("height", "160").put("bmi", "23.4")
                .put("account_no", "ACC-1").put("kloter", "K7").put("porsi", "P-99").put("passport", "X123")
                .put("repetition", "2").put("goal", "1000")
                .put("health", new JSONObject().put(today(0), health(4200, 2.9, 3725000, 88)).put(today(-1), health(1500, 1.1, 65000, 80)))
                .put("readings", new JSONArray().put(new JSONObject().put("heart_rate", 80).put("step", 10).put("lat", -6.2).put("long", 106.8))
                        .put(new JSONObject().put("heart_rate", 90).put("step", 20).put("lat", 21.4225).put("long", 39.8262)));
        // The member's team field holds the leader's email.
        JSONObject budi = new JSONObject().put("email", "budi@example.com").put("phone", "0812").put("name", "Budi")
                .put("gender", "L").put("imei", "W200").put("code", "654321").put("team", "siti@example.com")
                .put("health", new JSONObject().put(today(0), health(3000, 2.1, 1800000, 95)))
                .put("readings", new JSONArray().put(new JSONObject().put("heart_rate", 95).put("step", 30).put("lat", 21.42).put("long", 39.82)));
        // The empty IMEI makes a refresh skip the position request.
        JSONObject ahmad = new JSONObject().put("email", "ahmad@example.com").put("phone", "0813").put("name", "Ahmad")
                .put("gender", "L").put("imei", "").put("code", "111111")
                .put("health", new JSONObject().put(today(0), health(800, 0.5, 300000, 70)));
        JSONObject dewi = new JSONObject().put("email", "dewi@example.com").put("phone", "0814").put("name", "Dewi").put("gender", "P");
        return new JSONObject().put("users", new JSONArray().put(siti).put(budi).put(ahmad).put(dewi));
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep give the ten-second limit. The condition is checked after
        // each idle, so work the looper has just run is seen at once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Sends a request, ends the activity, and waits out the new waiter threads: what one threw, or null. */
    static Throwable waiterCrashAfterDestroy(ActivityController<?> controller, Runnable request) throws Exception {
        // Threads alive before the request; any apiWaiter thread not in this set was started by
        // it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a waiter thread goes to the default handler, so capturing it here keeps it
        // out of the test's own result. Only the last crash is kept.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            request.run();
            // The activity is torn down while the waiters may still be running, so they finish
            // against a destroyed activity.
            controller.pause().stop().destroy();
            idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("apiWaiter") && !before.contains(t)));
        } finally {
            // Restored even when idleUntil fails, so later tests see the original handler.
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        return crash[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The activity that the given one starts next, created as the system would. */
    static Activity next(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        // Polls because the start may come from a background callback posted to the main looper.
        idleUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName(), true,
                AppTest.class.getClassLoader()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** A start by the launcher with a saved login and the slides seen: the activity it goes on to. */
    static Activity launchLoggedIn(String email, String code) throws Exception {
        Global.email = email;
        Global.code = code;
        Global.writePrefs(RuntimeEnvironment.getApplication());
        Global.writePrefsSlide(RuntimeEnvironment.getApplication(), true);
        // Reset runs after the writes, so the launched app must load the login from preferences,
        // not from the static fields.
        Global.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by two seconds so that delayed posts from the splash
        // run before the next activity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return next(splash);
    }
}
