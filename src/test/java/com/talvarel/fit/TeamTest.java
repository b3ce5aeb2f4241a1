/*
 * Tests the team features of MainActivity for a leader and a member account against the test
 * server. A leader lists members, adds members by phone and opens a member's detail screen with
 * figures, a map link and a kick button. A member sees the leader's details, can call the leader,
 * and can leave and rejoin. Tests on the location tab check the map text and a refetch after 30
 * seconds of looper time. Several tests hold a task's lock so that an answer is signalled before
 * its waiter waits. Others answer a dialog after the activity is destroyed and check nothing
 * crashes.
 */
package com.talvarel.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavonix.jam.kesehatan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TeamTest extends AppTest {
    /**
     * Logs in as the leader and switches MainActivity to the team tab, index 3.
     */
    static Activity leaderTab() throws Exception {
        Activity main = launchLoggedIn("siti@example.com", "123456");
        HealthTest.tab(main, 3);
        return main;
    }

    /**
     * Opens the add-member dialog, sends the phone number, and waits for the negative button to be
     * enabled again, which marks the request as finished.
     */
    static AlertDialog addMember(Activity main, String phone) throws Exception {
        main.findViewById(R.id.team_add_member).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phoneNumber)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        return dialog;
    }

    @Test
    public void leaderListsMembersAndAddsByPhone() throws Exception {
        Activity main = leaderTab();
        ListView list = main.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The leader starts with one member, whose row shows 3000 steps.
        assertEquals("3000 langkah", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title_steps)).getText().toString());

        // A phone the server knows adds that account to the leader's team, so the list grows to 2.
        // The unknown "0999" shows the error, and the count stays 2.
        AlertDialog dialog = addMember(main, "0814");
        assertTrue(shown(dialog, R.id.successTeamAddText));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("siti@example.com", server.users.getJSONObject("dewi@example.com").getString("team"));

        dialog = addMember(main, "0999");
        assertTrue(shown(dialog, R.id.errorTeamAddText));
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Like AppTest's shown, but it looks the view up in an AlertDialog.
     */
    static boolean shown(AlertDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void pullToRefreshOnlyAtTopOfList() throws Exception {
        Activity main = leaderTab();
        // Thirty blank TeamUser entries make the list long enough to scroll after syncState.
        for (int i = 0; i < 30; i++)
            Global.teamMembers.add(new Global.TeamUser());
        ListView list = main.findViewById(R.id.list);
        ((MainActivity) main).teamLeaderFragment.syncState();
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        // Swipe-to-refresh is off when the list is scrolled to row 20 and on again at row 0, so a
        // pull refreshes only from the top.
        assertFalse(((MainActivity) main).getSwipeRefreshLayout().isEnabled());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MainActivity) main).getSwipeRefreshLayout().isEnabled());
    }

    static MemberDetailActivity openBudi(Activity main) throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Row 0 is the only member at the start of each test.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (MemberDetailActivity) next(main);
    }

    @Test
    public void memberDetailShowsFiguresMapAndKick() throws Exception {
        Activity main = leaderTab();
        MemberDetailActivity detail = openBudi(main);
        idleUntil(() -> shown(detail, R.id.contentPanel));
        assertEquals("Budi", detail.getTitle().toString());
        assertEquals("3000 langkah", text(detail, R.id.title_steps));
        // The distance uses a comma as the decimal mark, and the time is written out as minutes
        // and seconds.
        assertEquals("2,10 km", text(detail, R.id.skor_jarak));
        assertEquals("30 menit 0 detik", text(detail, R.id.skor_waktu));
        assertEquals("95 bpm", text(detail, R.id.skor_detak));

        detail.findViewById(R.id.team_show_maps).performClick();
        MapsActivity maps = (MapsActivity) next(detail);
        // In the tests the map fragment's view is a TextView that lists markers as "name: lat,
        // long" with six decimals.
        assertTrue(((TextView) maps.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString()
                .startsWith("Budi: 21.420000, 39.820000"));

        detail.findViewById(R.id.kick_team_button).performClick();
        idleUntil(detail::isFinishing);
        // A successful kick finishes the detail screen with RESULT_OK and removes "team" from the
        // member's record. Passing that result to the main screen empties the list.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertFalse(server.users.getJSONObject("budi@example.com").has("team"));
        shadowOf(main).receiveResult(new Intent(main, MemberDetailActivity.class), Activity.RESULT_OK, null);
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void viewAndKickAnsweredBeforeTheirWaitersWaitStillShow() throws Exception {
        Activity main = leaderTab();
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The detail activity is built from the started intent but not yet set up, so its lock
        // objects can be taken before setup runs.
        ActivityController<MemberDetailActivity> controller = Robolectric.buildActivity(MemberDetailActivity.class, shadowOf(main).getNextStartedActivity());
        MemberDetailActivity detail = controller.get();
        // setup runs while the lock is held, and the view request succeeds inside it. The content
        // panel must still appear once the lock is released.
        synchronized (detail.viewTaskObject) {
            controller.setup();
            idleUntil(() -> detail.viewTaskObject.success);
        }
        idleUntil(() -> shown(detail, R.id.contentPanel));
        synchronized (detail.kickTaskObject) {
            detail.findViewById(R.id.kick_team_button).performClick();
            // The test waits until Global.listViewPosition drops below zero, which it takes as the
            // kick's answer. After the lock is released, the screen must still finish.
            idleUntil(() -> Global.listViewPosition < 0);
        }
        idleUntil(detail::isFinishing);
    }

    @Test
    public void addAnsweredAfterTheActivityIsGoneDoesNotCrash() throws Exception {
        launchLoggedIn("siti@example.com", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HealthTest.tab(controller.get(), 3);
        // The dialog is answered and then dismissed with back. Null means nothing crashed after
        // the activity was destroyed, and the server still added the member.
        assertNull(waiterCrashAfterDestroy(controller, () -> {
            controller.get().findViewById(R.id.team_add_member).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.phoneNumber)).setText("0814");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog.onBackPressed();
        }));
        assertEquals("siti@example.com", server.users.getJSONObject("dewi@example.com").getString("team"));
    }

    @Test
    public void failedKickAndFailedViewShowTheirMessages() throws Exception {
        Activity main = leaderTab();
        MemberDetailActivity detail = openBudi(main);
        idleUntil(() -> shown(detail, R.id.contentPanel));
        // Removing the member's team on the server first makes the kick fail: an error toast
        // shows, the kick button is visible again, and the screen stays open.
        server.users.getJSONObject("budi@example.com").remove("team");
        detail.findViewById(R.id.kick_team_button).performClick();
        idleUntil(() -> shown(detail, R.id.kick_team_button));
        assertEquals(detail.getString(R.string.message_error_kick_team), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        // Opening the member again now fails to load, so a connection-error toast shows and the
        // detail screen closes itself.
        MemberDetailActivity again = openBudi(main);
        idleUntil(again::isFinishing);
        assertEquals(again.getString(R.string.message_error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberSeesLeaderCallsLeavesAndJoins() throws Exception {
        Activity main = launchLoggedIn("budi@example.com", "654321");
        HealthTest.tab(main, 3);
        assertEquals("Siti Aminah", text(main, R.id.team_leader_name));
        assertEquals("0811", text(main, R.id.team_leader_phone));
        main.findViewById(R.id.team_leader_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the leader's phone as a tel: URI.
        assertEquals("tel:0811", dial.getDataString());

        // Leaving swaps the leave button for join once the server has dropped "team". Join brings
        // the leave button back after only a looper idle.
        main.findViewById(R.id.leave_team_button).performClick();
        idleUntil(() -> main.findViewById(R.id.join_team_button) != null);
        assertFalse(server.users.getJSONObject("budi@example.com").has("team"));
        main.findViewById(R.id.join_team_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.leave_team_button));
    }

    @Test
    public void leaveAnsweredBeforeItsWaiterWaitsStillShowsJoin() throws Exception {
        MainActivity main = (MainActivity) launchLoggedIn("budi@example.com", "654321");
        HealthTest.tab(main, 3);
        // The leave request succeeds while the test holds teamMemberFragment.obj's lock. The join
        // button must still appear after the lock is released.
        synchronized (main.teamMemberFragment.obj) {
            main.findViewById(R.id.leave_team_button).performClick();
            idleUntil(() -> !Global.isTeamMember);
        }
        idleUntil(() -> main.findViewById(R.id.join_team_button) != null);
    }

    @Test
    public void locationShowsWearersMarkerAndRefetchesEvery30s() throws Exception {
        Activity main = launchLoggedIn("siti@example.com", "123456");
        // The location tab is visited three times, with tab 0 in between, before the map is
        // checked.
        for (int i = 0; i < 2; i++) {
            HealthTest.tab(main, 2);
            HealthTest.tab(main, 0);
        }
        HealthTest.tab(main, 2);
        TextView map = main.findViewById(R.id.map);
        assertTrue(map.getText().toString().startsWith("Siti Aminah: 21.422500, 39.826200\nzoom"));
        // A new reading is added on the server. Advancing 30 s triggers a refetch that updates
        // Global.location, and 10 s more passes before the map text is checked for the new
        // position.
        server.users.getJSONObject("siti@example.com").getJSONArray("readings")
                .put(new JSONObject().put("heart_rate", 91).put("step", 40).put("lat", 21.4230).put("long", 39.8270));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> Global.location.latitude == 21.4230);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(map.getText().toString().startsWith("Siti Aminah: 21.423000, 39.827000\nzoom"));
    }

    @Test
    public void locationWithoutFixSaysGpsOffline() throws Exception {
        // This account has no position fix, so opening the location tab shows the GPS-offline
        // toast.
        Activity main = launchLoggedIn("ahmad@example.com", "111111");
        HealthTest.tab(main, 2);
        assertEquals(main.getString(R.string.message_gps_offline), ShadowToast.getTextOfLatestToast());
    }
}
