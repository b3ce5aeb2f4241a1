/*
 * Checks the health tabs end to end against the seeded server: the weekly panel's figures, goal
 * marks and day buttons, the empty and error states, pull-to-refresh, and the monthly calendar. It
 * also covers starting and stopping a regimen, including the regimen date reaching the server or
 * waiting in preferences while the server is down. Expected values follow from the seed, and
 * decimals are shown with a comma.
 */
package com.talvarel.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.quavonix.jam.kesehatan.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class HealthTest extends AppTest {
    /**
     * Day buttons in Monday-first order, indexed as weekday returns.
     */
    static final int[] DAYS = {R.id.senin, R.id.selasa, R.id.rabu, R.id.kamis, R.id.jumat, R.id.sabtu, R.id.minggu};

    static void tab(Activity main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // Idling lets the fragment transaction that the selection commits run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weeklyShowsTodayFiguresScoreAndDayButtons() throws Exception {
        // At first open the goal marks compare with the goal shown for today: Ahmad's 800 steps
        // fall short of his 1000, Siti's 4200 reach her 2000 and her 1500 yesterday do not.
        server.users.getJSONObject("ahmad@example.com").put("goal", "1000");
        int today = weekday();
        assertFalse(launchLoggedIn("ahmad@example.com", "111111").findViewById(DAYS[today]).isActivated());
        Activity main = launchLoggedIn("siti@example.com", "123456");
        for (int i = 0; i <= today; i++)
            assertEquals(i == today, main.findViewById(DAYS[i]).isActivated());
        main.findViewById(R.id.senin).performClick();
        assertTrue(((RadioButton) main.findViewById(R.id.senin)).isChecked());
        // Checking Monday unchecks today's button unless today is itself Monday, index 0.
        assertEquals(today == 0, ((RadioButton) main.findViewById(DAYS[today])).isChecked());
        // Switching away and back detaches and reattaches the weekly fragment, which rebuilds its
        // view, so today is selected again.
        tab(main, 1);
        tab(main, 0);
        assertDayShown(main, today, 4200);
        for (int i = 0; i < 7; i++) {
            assertEquals(i <= today, main.findViewById(DAYS[i]).isEnabled());
            assertEquals(i == today, main.findViewById(DAYS[i]).isActivated());
        }
        // 2000 is stepGoal: the seeded goal of 1000 steps per repetition times 2 repetitions.
        assertEquals("2000 langkah", text(main, R.id.title_target));
        assertEquals("2,90 km", text(main, R.id.skor_jarak));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s.
        assertEquals("1 jam 2 menit 5 detik", text(main, R.id.skor_waktu));
        assertEquals("88 bpm", text(main, R.id.skor_detak));
        // 2000 goal steps × 0.7 m per step = 1.4 km.
        assertEquals("1,4 km", text(main, R.id.title_walk_distance));
        // getIsti(2.9) = (2900 − 504.9) / 44.73 ≈ 53.55, with today's 2.9 km as the longest day of
        // the week.
        assertEquals("53,55", text(main, R.id.title_skor));
        assertEquals(main.getString(R.string.good_endurance), text(main, R.id.status_condition));
        assertEquals(2000, ((ProgressBar) main.findViewById(R.id.progressBar)).getMax());
    }

    /** Today's index in the Monday-first week. */
    static int weekday() {
        // Calendar counts Sunday as 1 and Monday as 2, so Monday maps to (2 + 5) % 7 = 0 and
        // Sunday to (1 + 5) % 7 = 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Only the given day is checked, and its steps fill the panel and the bar (full at the goal). */
    static void assertDayShown(Activity main, int day, int steps) {
        for (int i = 0; i < 7; i++)
            assertEquals(i == day, ((RadioButton) main.findViewById(DAYS[i])).isChecked());
        assertEquals(steps + " langkah", text(main, R.id.title_steps));
        ProgressBar bar = main.findViewById(R.id.progressBar);
        // The bar caps at its maximum, so steps above the goal show a full bar.
        assertEquals(Math.min(steps, bar.getMax()), bar.getProgress());
    }

    @Test
    public void dayWithNoDataShowsZerosAndBadEndurance() throws Exception {
        server.users.getJSONObject("ahmad@example.com").remove("health");
        Activity main = launchLoggedIn("ahmad@example.com", "111111");
        assertEquals("0 langkah", text(main, R.id.title_steps));
        assertEquals("0 detik", text(main, R.id.skor_waktu));
        // getWeeklyIsti returns 0 when no distance is stored, so no negative score appears.
        assertEquals("0,00", text(main, R.id.title_skor));
        assertEquals(main.getString(R.string.bad_endurance), text(main, R.id.status_condition));
    }

    @Test
    public void noDataShowsErrorPanelAndRetryRefreshes() throws Exception {
        // The server is stopped before launch, so the first content load fails and the error panel
        // shows.
        server.stop();
        Activity main = launchLoggedIn("siti@example.com", "123456");
        assertTrue(shown(main, R.id.errorPanel));
        assertFalse(shown(main, R.id.contentPanel));

        // A fresh server on the same port answers the retry.
        serve();
        main.findViewById(R.id.btnRetry).performClick();
        idleUntil(() -> shown(main, R.id.contentPanel));
        assertDayShown(main, weekday(), 4200);
    }

    @Test
    public void pullToRefreshShowsChangedData() throws Exception {
        Activity main = launchLoggedIn("siti@example.com", "123456");
        // The data changes on the server after launch, so only a refresh can show it.
        server.users.getJSONObject("siti@example.com").getJSONObject("health").put(today(0), health(1700, 1.2, 60000, 90));
        server.users.getJSONObject("siti@example.com").put("name", "Siti Baru");
        ((MainActivity) main).onRefresh();
        // Waits because the refresh finishes on worker threads, after all three of MainActivity's
        // tasks report.
        idleUntil(() -> text(main, R.id.title_steps).equals("1700 langkah"));
        assertDayShown(main, weekday(), 1700);
        tab(main, 4);
        assertEquals("Siti Baru", text(main, R.id.textview_nama));
        // showNewData clears the spinner once the last waiter is done.
        assertFalse(((MainActivity) main).getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void monthlyShowsSelectedDateFigures() throws Exception {
        server.users.getJSONObject("siti@example.com").getJSONObject("health").put(today(-30), health(700, 0.4, 5000, 75));
        Activity main = launchLoggedIn("siti@example.com", "123456");
        // Leaving the monthly tab and returning checks that its reattached view keeps today
        // selected.
        tab(main, 1);
        tab(main, 0);
        tab(main, 1);
        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        assertEquals(CalendarDay.today(), calendar.getSelectedDate());
        assertEquals("4200 langkah", text(main, R.id.title_steps));
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE, -30);
        ((MainActivity) main).healthMonthlyFragment.onDateSelected(calendar, CalendarDay.from(first), true);
        assertEquals("700 langkah", text(main, R.id.title_steps));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ((MainActivity) main).healthMonthlyFragment.onDateSelected(calendar, CalendarDay.from(yesterday), true);
        assertEquals("1500 langkah", text(main, R.id.title_steps));
        assertEquals("1,10 km", text(main, R.id.skor_jarak));
        // 65000 ms is 1 min 5 s, and no hours part is shown when it is zero.
        assertEquals("1 menit 5 detik", text(main, R.id.skor_waktu));
    }

    @Test
    public void regimenStartsInWeeklyStopsInMonthlyAndReachesServer() throws Exception {
        Activity main = launchLoggedIn("siti@example.com", "123456");
        main.findViewById(R.id.buttonRegimenInfo).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.infoDialogImage));
        ShadowDialog.getLatestDialog().dismiss();

        // Starting the regimen replaces the weekly target and sends today's date to the server.
        main.findViewById(R.id.buttonRegimenMulai).performClick();
        assertEquals("Hari ke-1, minggu ke-1", text(main, R.id.regimen_hari_minggu));
        assertEquals("Target: 500 m dalam 6 menit, 2 kali", text(main, R.id.regimen_target));
        assertEquals("1668 langkah", text(main, R.id.title_target));
        idleUntil(() -> today(0).equals(server.users.getJSONObject("siti@example.com").optString("regimen_date")));
        // The REGIMEN preference is gone once the server has accepted the start.
        idleUntil(() -> !prefs().contains("REGIMEN"));

        tab(main, 1);
        assertTrue(shown(main, R.id.regimen_started));
        // Stopping restores the normal 2000-step goal and removes the date on the server.
        main.findViewById(R.id.buttonRegimenStop).performClick();
        assertTrue(shown(main, R.id.regimen));
        assertEquals(2000, Global.stepGoal);
        idleUntil(() -> !server.users.getJSONObject("siti@example.com").has("regimen_date"));
    }

    static android.content.SharedPreferences prefs() {
        // The same private file that Global uses for the login and the slides flag.
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void regimenStartedTenDaysAgoIsInWeekTwo() throws Exception {
        // Started 10 days ago, so today is day 11 counting the start as day 1. That is week 2,
        // since 11 = 7 + 4, and day 4 of it.
        server.users.getJSONObject("siti@example.com").put("regimen_date", today(-10));
        Activity main = launchLoggedIn("siti@example.com", "123456");
        assertEquals("Hari ke-4, minggu ke-2", text(main, R.id.regimen_hari_minggu));
        assertEquals(3334, Global.stepGoal);
    }

    @Test
    public void regimenKeptInPrefsUntilServerAcceptsIt() throws Exception {
        Activity main = launchLoggedIn("siti@example.com", "123456");
        server.stop();
        main.findViewById(R.id.buttonRegimenMulai).performClick();
        // Idles, waits half a second for the failed request, then idles again to run its result on
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("REGIMEN", false));
        serve();
        // Up to 400 × 25 ms, about ten seconds, for the kept start to reach the server and the key
        // to be removed.
        for (int i = 0; i < 400 && prefs().contains("REGIMEN"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse(prefs().contains("REGIMEN"));
        assertEquals(today(0), server.users.getJSONObject("siti@example.com").optString("regimen_date"));
    }
}
