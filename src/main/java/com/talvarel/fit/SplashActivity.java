/*
 * Startup screen that forces the Indonesian locale, checks for Google Play services and then, in
 * init, picks a route by whether saved login preferences exist. For a logged-in user, one
 * MainTaskWaiter thread awaits each of four task objects. Content start and team list launch at
 * once, and the content-start waiter launches or skips the tracking task. The start-button task is
 * signalled after the splash delay when the slides were already seen, or when the user taps start
 * on the last slide. Once all four waiters have counted, navigation goes to login or main
 * depending on the content-start result, while a logged-out user waits only for the start button
 * and then goes to login.
 */
package com.talvarel.fit;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talvarel.fcm.FirebaseIIDService;
import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ContentStartTask;
import com.talvarel.fit.API.TeamListTask;
import com.talvarel.fit.API.TraccarTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavonix.jam.kesehatan.R;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private final static int SPLASH_INTERVAL = 2000;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 8;

    /**
     * Left unset it is 0, so the four task ids match their indexes in tasks[]; MAX_MAIN_TASK is 4,
     * one count per main waiter.
     */
    private static int TASK_CONTENT_START;
    private static int TASK_TEAM = 1;
    private static int TASK_TRACCAR = 2;
    private static int TASK_START_BUTTON = 3;
    private static int MAX_MAIN_TASK = TASK_START_BUTTON + 1;
    private static int MAX_LOGIN_TASK = 1;
    /**
     * Shared by all waiters of the current init run; navigation fires when it reaches the limit
     * for the chosen path.
     */
    private static int finishedTaskCount;

    private APITaskObject tasks[] = {new APITaskObject(TASK_CONTENT_START), new APITaskObject(TASK_TEAM), new APITaskObject(TASK_TRACCAR), new APITaskObject(TASK_START_BUTTON)};

    /**
     * Set by the content-start waiter through ContentStartTask.resultOf and read by whichever
     * waiter reaches the final count.
     */
    int contentStartResult = ContentStartTask.RES_NO_ERROR;
    ViewPager mImageViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear all previous notifications
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        // Set locale to Indonesian
        Locale locale = new Locale("in", "ID");
        // Applied before any layout is inflated so that resources loaded afterwards resolve to
        // Indonesian strings.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        // Without Play services init is deferred; if the user resolves the error dialog,
        // onActivityResult calls init.
        if(checkPlayServices()) {
            init();
        }
    }

    void init() {
        FirebaseApp.initializeApp(getApplicationContext());
        // Reset here because init can run again from onActivityResult and the counter is static.
        finishedTaskCount = 0;
        // Bypass login if user already logged in
        if (Global.readPrefs(this)) {
            // Wait main startup task only if user already logged in
            MainTaskWaiter startWaiter = new MainTaskWaiter(tasks[TASK_CONTENT_START]);
            new Thread(startWaiter, "apiWaiter").start();

            MainTaskWaiter teamWaiter = new MainTaskWaiter(tasks[TASK_TEAM]);
            new Thread(teamWaiter, "apiWaiter").start();

            MainTaskWaiter traccarWaiter = new MainTaskWaiter(tasks[TASK_TRACCAR]);
            new Thread(traccarWaiter, "apiWaiter").start();

            MainTaskWaiter slideWaiter = new MainTaskWaiter(tasks[TASK_START_BUTTON]);
            new Thread(slideWaiter, "apiWaiter").start();

            // Tasks are launched only after all four waiters are running; the tracking task is not
            // launched here but by the content-start waiter.
            new ContentStartTask(tasks[TASK_CONTENT_START]).go();
            new TeamListTask(tasks[TASK_TEAM]).go();
        } else {
            LoginTaskWaiter loginWaiter = new LoginTaskWaiter(tasks[TASK_START_BUTTON]);
            new Thread(loginWaiter, "apiWaiter").start();
        }

        // Delayed for SPLASH_INTERVAL ms, then notify Start button
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Bypass slide show if user already seen it
                if(Global.readPrefsSlide(SplashActivity.this)) {
                    // Notify Start button clicked
                    tasks[TASK_START_BUTTON].signalDone();
                } else {
                    setContentView(R.layout.activity_slide);
                    mImageViewPager = (ViewPager) findViewById(R.id.pager);
                    TabLayout mTabLayout = (TabLayout) findViewById(R.id.tabDots);
                    mTabLayout.setupWithViewPager(mImageViewPager, true);
                    SlideViewPagerAdapter slideAdapter = new SlideViewPagerAdapter(SplashActivity.this);
                    mImageViewPager.setAdapter(slideAdapter);
                }
            }
        }, SPLASH_INTERVAL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Global.activeActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared only while it still points at this activity, so another activity that registered
        // itself in between is left in place.
        if(Global.activeActivity == this)
            Global.activeActivity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Global.activeActivity == this) {
            Global.activeActivity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.activeActivity = this;
        // Rechecked on every resume so the dialog reappears if Play services is unavailable; the
        // result does not rerun init.
        checkPlayServices();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the splash screen: on the pager it steps to the previous page, and
        // before the pager exists it does nothing.
        if(mImageViewPager != null) {
            int position = mImageViewPager.getCurrentItem();
            if (position > 0)
                mImageViewPager.setCurrentItem(position - 1, true);
        }
    }

    /**
     * Called from the last slide's button. Signalling the start-button task completes the count on
     * either waiter path, and the stored flag makes later launches skip the slides.
     */
    public void slideStartButtonClicked() {
        // Show progress bar
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        // Notify Start button clicked
        tasks[TASK_START_BUTTON].signalDone();

        // Write to storage
        Global.writePrefsSlide(this, true);
    }

    void goToMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        SplashActivity.this.finish();
    }

    void goToLoginActivity() {
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        SplashActivity.this.finish();
    }

    /**
     * Returns true only on SUCCESS; for a user-resolvable error it shows the platform dialog,
     * whose result comes back to onActivityResult under PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                // Cancelling the Play services dialog ends the startup with a toast, while
                // RESULT_OK reruns init.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, R.string.message_play_service_unavailable, Toast.LENGTH_SHORT).show();
                    finish();
                } else if(resultCode == RESULT_OK) {
                    init();
                }
                break;
        }
    }

    /**
     * Waits for one task and adds one to the shared count; the waiter that brings the count to the
     * limit decides the route.
     */
    public class MainTaskWaiter implements Runnable {
        APITaskObject lockObj;
        public MainTaskWaiter(APITaskObject lockObj) {
            this.lockObj = lockObj;
        }

        @Override
        public void run() {
            synchronized (lockObj) {
                // wait for api call
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Counted even after an interrupt, so navigation can happen before that task
                // signalled. All waiters count under one lock, so two that wake together both count.
                int finished;
                synchronized (SplashActivity.class) {
                    finished = ++finishedTaskCount;
                }
                // The content-start waiter stores the result and then starts or signals the
                // tracking task, so the tracking waiter finishes only after content start has
                // finished.
                if(lockObj.id == TASK_CONTENT_START) {
                    contentStartResult = ContentStartTask.resultOf(lockObj);

                    // Skip TraccarTask when no IMEI is configured
                    if(Global.imei.isEmpty()) {
                        tasks[TASK_TRACCAR].signalDone();
                    } else {
                        new TraccarTask(tasks[TASK_TRACCAR]).go();
                        Log.d("FITNESS", "TraccarTask Started");
                    }
                }

                // Only the waiter whose increment reaches 4 navigates: an invalid user or code
                // goes to login, and any other result goes to the main screen.
                if(finished >= MAX_MAIN_TASK) {
                    if(contentStartResult == ContentStartTask.RES_INVALID_USER_OR_CODE) {
                        goToLoginActivity();
                    } else {
                        // Only send the token to server when content start succeeded
                        if(contentStartResult == ContentStartTask.RES_NO_ERROR) {
                            FirebaseIIDService.sendRegistrationToServer(getApplicationContext(), FirebaseInstanceId.getInstance().getToken());
                        }
                        goToMainActivity();
                    }
                }
            }
        }
    }

    /**
     * Logged-out path: MAX_LOGIN_TASK is 1, so the single start-button signal sends the user to
     * login.
     */
    public class LoginTaskWaiter implements Runnable {
        APITaskObject lockObj;
        public LoginTaskWaiter(APITaskObject lockObj) {
            this.lockObj = lockObj;
        }

        @Override
        public void run() {
            synchronized (lockObj) {
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ++finishedTaskCount;
                if(finishedTaskCount >= MAX_LOGIN_TASK) {
                    goToLoginActivity();
                }
            }
        }
    }
}
