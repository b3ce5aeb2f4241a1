/*
 * Keeps a training regimen's start flag and date in static fields, persists them to shared
 * preferences, and sends the start date to a server in the background. readPrefs and writePrefs
 * each trigger a submit, which starts an ApiWaiter thread on a fresh task object and then runs the
 * request. The waiter retries failed submits with a growing delay and clears the saved preferences
 * once a submit succeeds. syncView turns the days since the start date into a week and day of an
 * eight-week plan, fills the regimen view and sets the global step goal.
 */
package com.talvarel.fit.structure;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ProfileRegimenTask;
import com.talvarel.fit.Global;
import com.quavonix.jam.kesehatan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Regimen {
    private static final String prefRegimenKey = "REGIMEN";
    private static final String prefRegimenDateKey = "REGIMEN_DATE";

    public static boolean started = false;
    public static Calendar startDate;

    /**
     * Replaced on every submit, so it always refers to the most recent attempt.
     */
    static APITaskObject obj = new APITaskObject(555);

    /**
     * Runs on its own thread, blocking until one submit attempt finishes and then either retrying
     * or clearing the saved preferences.
     */
    public static class ApiWaiter implements Runnable{
        static final int DELAY=5000;
        int delay;
        Context context;
        APITaskObject lockObj;
        public ApiWaiter(Context context, APITaskObject lockObj, int delay){
            this.delay = delay;
            this.context = context;
            this.lockObj = lockObj;
        }

        @Override
        public void run() {
            synchronized (lockObj){
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each failed attempt sleeps for the current delay and resubmits with double that
                // delay, so the waits are 5, 10, 20, 40 and 80 seconds.
                if(!lockObj.success){
                    // retry with doubling delay, giving up after the 80 s attempt
                    if(delay<=DELAY*16){
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        submitToServer(context, delay*2);
                    }
                    return;
                }
                // A successful submit removes the saved flag and date, so a later readPrefs finds
                // nothing and sends nothing.
                deletePrefs(context);
                context = null;
            }
        }
    }

    /**
     * Restores state and resubmits only when the saved flag is true; otherwise started and
     * startDate keep their current values.
     */
    public static void readPrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if(prefs.getBoolean(prefRegimenKey, false)){
            started = true;
            startDate = Calendar.getInstance();
            // A missing date falls back to 0 milliseconds since the epoch.
            startDate.setTimeInMillis(prefs.getLong(prefRegimenDateKey, 0));
            submitToServer(context);
        }
    }
    /**
     * startDate must be non-null here, because its time is written even when started is false.
     */
    public static void writePrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(prefRegimenKey, started).putLong(prefRegimenDateKey,startDate.getTimeInMillis()).apply();
        submitToServer(context);
    }
    static void deletePrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().remove(prefRegimenKey).remove(prefRegimenDateKey).apply();
    }

    private static void submitToServer(Context context){
        submitToServer(context, ApiWaiter.DELAY);
    }

    private static void submitToServer(Context context, int delay){
        // A new task object for each try, so each waiter hears its own try's answer.
        obj = new APITaskObject(555);
        // The waiter thread is started before the request, so it is already waiting on this
        // attempt's task object.
        new Thread(new ApiWaiter(context, obj, delay), "apiWaiter").start();
        // A regimen that has not started is sent as the text "null" instead of a date.
        String dateString = started ? new SimpleDateFormat("yyyy-MM-dd").format(startDate.getTime()): "null";
        new ProfileRegimenTask(obj, dateString).go();
    }

    public static void syncView(RelativeLayout v, Calendar currDate){
        long daysFromStart = -1;
        if(startDate!=null)
            daysFromStart = (currDate.getTimeInMillis() - startDate.getTimeInMillis())/DateUtils.DAY_IN_MILLIS;
        // Only distanceString's length is checked, so all four week arrays must have the same
        // eight entries.
        if(started && daysFromStart>=0 && daysFromStart/7 < distanceString.length){
            v.setVisibility(View.VISIBLE);

            // For 10 days this gives day index 3 and week index 1, shown as day 4 of week 2.
            int dayInWeek = (int)(daysFromStart % 7);
            int indexMinggu = (int)(daysFromStart/7);

            TextView hdm = (TextView) v.findViewById(R.id.regimen_hari_minggu);
            hdm.setText(String.format(v.getResources().getString(R.string.format_regimen_hari_dan_minggu),dayInWeek+1,indexMinggu+1));
            TextView tv = (TextView) v.findViewById(R.id.regimen_target);
            tv.setText(String.format(v.getResources().getString(R.string.format_regimen_target),
                    v.getResources().getString(distanceString[indexMinggu]),
                    v.getResources().getString(timeString[indexMinggu]),
                    repetisi[indexMinggu]
            ));
            // Week 2: 1000 divided by 0.6 is 1666.67, ceil gives 1667, and two repetitions give
            // 3334 steps.
            Global.stepGoal = (int)(Math.ceil(dist[indexMinggu]/0.6f))*repetisi[indexMinggu];
        } else {
            v.setVisibility(View.GONE);
            // Before the start date, after week 8, or when the regimen has not started, the
            // default step goal is used.
            Global.stepGoal = Global.stepPerRepGoal*Global.repGoal;
        }
    }

    /**
     * Indexed by week, like dist and the two string tables below.
     */
    private static final int[] repetisi = new int[]{2,2,1,1,2,2,1,1};
    private static final int[] dist = new int[] {500, 1000, 1500, 2000, 750, 1500, 2250, 3000};

    private static final int[] distanceString = new int[] {
            R.string.week1_distance,
            R.string.week2_distance,
            R.string.week3_distance,
            R.string.week4_distance,
            R.string.week5_distance,
            R.string.week6_distance,
            R.string.week7_distance,
            R.string.week8_distance,
    };
    private static final int[] timeString = new int[] {
            R.string.week1_time,
            R.string.week2_time,
            R.string.week3_time,
            R.string.week4_time,
            R.string.week5_time,
            R.string.week6_time,
            R.string.week7_time,
            R.string.week8_time,
    };
}
