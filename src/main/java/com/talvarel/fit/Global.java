/*
 * Holds the logged-in user's state in static fields that every screen reads and writes: profile
 * strings, goals, team flags, the watch position, per-day HealthUnit records keyed by CalendarDay,
 * and the team roster. reset returns all of it, including Regimen's start state, to the values the
 * field initialisers give. The preference helpers persist only the email, code and slides flag, so
 * a saved login survives reset. getIsti and getWeeklyIsti turn stored daily distances into a
 * score.
 */
package com.talvarel.fit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.talvarel.fit.structure.Regimen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The app's shared state: the logged-in user's profile, health data and team, kept static.
 */
public class Global
{
    private static final String prefEmailKey = "EMAIL";
    private static final String prefCodeKey = "CODE";
    private static final String prefSlideKey = "SLIDE";

    /**
     * An empty string, not null, marks an unset value, so callers can call isEmpty on these
     * without a null check; reset restores the same empties.
     */
    public static String email = "";
    public static String code = "";
    public static String phone = "";
    public static String nama = "";
    public static String imei = "";
    public static String birth_date = "";
    public static String weight = "";
    public static String height = "";
    public static String bmi = "";
    public static String account_no = "";
    public static String kloter = "";
    public static String porsi = "";
    public static String passport = "";

    /** 'U' unknown, 'L' male; the first letter of a genderCode entry. */
    public static char gender = 'U';

    public static int repGoal = 1;
    public static int stepPerRepGoal = 100;
    /**
     * Derived once at class load (100 × 1 = 100) and not updated when either factor changes later,
     * so code that sets them must recompute it, as reset does.
     */
    public static int stepGoal = stepPerRepGoal * repGoal;
    /** -1: no team member picked. */
    public static int listViewPosition = -1;
    /** 1 leader, 2 member or teamless. */
    public static int teamStatus = 2;

    public static boolean isTeamMember = false;
    public static boolean isSendCodeSuccess = false;
    public static boolean isSendDeviceIdSuccess = false;
    public static boolean isRegSuccess = false;

    /**
     * MainActivity sets this in onStart and onResume and clears it in onPause and onStop only
     * while it still points at that activity, so a newer activity that has already taken over is
     * not wiped.
     */
    public static Activity activeActivity = null;
    /** 0,0 until the watch reports a position. */
    public static LatLng location = new LatLng(0, 0);

    /** Metres per step: 5000 steps x 0.7 = 3.5 km. */
    public static final double distancePerStep = 0.7;
    public static final float maleVO2MAXThreshold = 35f;
    public static final float femaleVO2MAXThreshold = 30f;

    public static class HealthUnit
    {
        public int steps;
        public float distance;
        public long timeMillis;
        public float heartRate;

        public HealthUnit(int steps, float distance, long timeMillis, float heartRate)
        {
            this.steps = steps;
            this.distance = distance;
            this.timeMillis = timeMillis;
            this.heartRate = heartRate;
        }
    }

    public static class TeamUser
    {
        public String name = "";
        public char gender = 'U';
        public String phone = "";
        public int steps = 0;
        public float heartRate = 0;
        public String imei = "";
        public float distance = 0;
        public long timeMillis = 0;
        public LatLng location = new LatLng(0, 0);
    }

    /**
     * One entry per day, and getWeeklyIsti reads a HealthUnit's distance as kilometres. The field
     * is final, so reset clears it in place rather than replacing it.
     */
    public static final HashMap<CalendarDay, HealthUnit> dataHealth = new HashMap<>();
    public static final ArrayList<TeamUser> teamMembers = new ArrayList<>();
    public static TeamUser leaderUser = new TeamUser();

    /** VO2max estimate by Cooper's formula; distance in kilometres. */
    public static float getIsti(float distance)
    {
        // Example: 2.9 km gives (2900 − 504.9) / 44.73 ≈ 53.55; any distance under 0.5049 km gives
        // a negative result.
        return (distance * 1000f - 504.9f) / 44.73f;
    }

    /** getIsti of the longest daily distance in the current Monday-to-Sunday week; 0 without data. */
    public static float getWeeklyIsti()
    {
        Calendar day = Calendar.getInstance();
        // Steps back to this week's Monday: DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so
        // Wednesday (4) goes back (4 + 7 − 2) % 7 = 2 days and Sunday (1) goes back 6.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7));
        float longest = 0;
        for( int i=0; i<7; i++ )
        {
            // Days without an entry are skipped, so a partly filled week uses whichever days
            // exist.
            HealthUnit unit = dataHealth.get(CalendarDay.from(day));
            if( unit != null && unit.distance > longest )
                longest = unit.distance;
            day.add(Calendar.DATE, 1);
        }
        // Zero is returned directly rather than getIsti(0), which would be about −11.29.
        return longest == 0 ? 0 : getIsti(longest);
    }

    public static boolean isDataHealthReady()
    {
        return !dataHealth.isEmpty();
    }

    /** Back to the logged-out defaults. */
    public static void reset()
    {
        email = code = phone = nama = imei = birth_date = weight = height = bmi = "";
        account_no = kloter = porsi = passport = "";
        gender = 'U';
        repGoal = 1;
        stepPerRepGoal = 100;
        stepGoal = stepPerRepGoal * repGoal;
        listViewPosition = -1;
        teamStatus = 2;
        isTeamMember = isSendCodeSuccess = isSendDeviceIdSuccess = isRegSuccess = false;
        location = new LatLng(0, 0);
        // The shared collections are emptied in place, so any holder of a reference sees the empty
        // state; leaderUser is swapped for a fresh object instead.
        dataHealth.clear();
        teamMembers.clear();
        leaderUser = new TeamUser();
        Regimen.started = false;
        Regimen.startDate = null;
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Loads the saved login; true when one is saved. */
    public static boolean readPrefs(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        // Only the email key decides; a file holding an email but no code yields that email and an
        // empty code.
        if( !prefs.contains(prefEmailKey) )
            return false;
        email = prefs.getString(prefEmailKey, "");
        code = prefs.getString(prefCodeKey, "");
        return true;
    }

    public static void writePrefs(Context context)
    {
        // apply updates the in-memory copy at once and writes to disk in the background.
        getPrefs(context).edit().putString(prefEmailKey, email).putString(prefCodeKey, code).apply();
    }

    public static void removePrefs(Context context)
    {
        // The slides flag is left alone, so logging out does not change whether the slides count
        // as seen.
        getPrefs(context).edit().remove(prefEmailKey).remove(prefCodeKey).apply();
    }

    public static boolean readPrefsSlide(Context context)
    {
        return getPrefs(context).getBoolean(prefSlideKey, false);
    }

    public static void writePrefsSlide(Context context, boolean seen)
    {
        getPrefs(context).edit().putBoolean(prefSlideKey, seen).apply();
    }

    /** Decodes a drawable downsampled by the largest power of two that keeps it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = 1;
        // Doubles the factor while the next halving still meets both minimums. For a 2000×1000
        // image and a 400×300 request it stops at 2, because a factor of 4 would make the height
        // 250.
        while( options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight )
            options.inSampleSize *= 2;

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
