package com.talvarel.fit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ContentStartTask;
import com.talvarel.fit.API.TeamListTask;
import com.talvarel.fit.API.TraccarTask;
import com.quavonix.jam.kesehatan.R;

/**
 * Five tabs (weekly and monthly health, location, team, settings); the selected tab's fragment
 * sits in one frame. Each fragment is made once and kept: a tab it leaves detaches it, so its
 * onCreateView runs again, reusing its view, when the tab is shown again.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener
{
    private static final int TAB_TEAM = 3;
    private static final int MAX_TASK = 3;

    HealthFragment healthFragment = new HealthFragment();
    HealthMonthlyFragment healthMonthlyFragment = new HealthMonthlyFragment();
    LocationFragment locationFragment = new LocationFragment();
    TeamLeaderFragment teamLeaderFragment = new TeamLeaderFragment();
    TeamMemberFragment teamMemberFragment = new TeamMemberFragment();
    TeamMemberJoinFragment teamMemberJoinFragment = new TeamMemberJoinFragment();
    SettingsFragment settingsFragment = new SettingsFragment();

    Fragment shownFragment = null;
    SwipeRefreshLayout swipeRefreshLayout;
    TabLayout tabLayout;

    final APITaskObject startTaskObj = new APITaskObject(0);
    final APITaskObject teamTaskObj = new APITaskObject(1);
    final APITaskObject traccarTaskObj = new APITaskObject(2);
    int finishedTaskCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        teamMemberFragment.setOwnerActivity(this);
        teamMemberJoinFragment.setOwnerActivity(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        int[] titles = {R.string.tab_health, R.string.tab_health_monthly, R.string.tab_location, R.string.tab_team, R.string.tab_settings};
        for (int title : titles)
            tabLayout.addTab(tabLayout.newTab().setText(title));
        tabLayout.addOnTabSelectedListener(this);
        showFragment(tabFragment(0));
    }

    Fragment tabFragment(int position) {
        switch (position) {
            case 0: return healthFragment;
            case 1: return healthMonthlyFragment;
            case 2: return locationFragment;
            case TAB_TEAM:
                if (Global.teamStatus == 1)
                    return teamLeaderFragment;
                return Global.isTeamMember ? teamMemberFragment : teamMemberJoinFragment;
            default: return settingsFragment;
        }
    }

    /** Detaches the shown fragment and attaches (or first adds) the given one. */
    void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (shownFragment != null)
            transaction.detach(shownFragment);
        if (fragment.isDetached())
            transaction.attach(fragment);
        else
            transaction.add(R.id.content, fragment);
        transaction.commit();
        shownFragment = fragment;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        swipeRefreshLayout.setEnabled(true);
        showFragment(tabFragment(tab.getPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /** true shows the join view in the team tab, false the member view. */
    public void switchTeamFragment(boolean join) {
        showFragment(join ? teamMemberJoinFragment : teamMemberFragment);
    }

    @Override
    public void onRefresh() {
        refreshContent();
    }

    /**
     * Runs content start and team list, then the watch position, as the login does; when all
     * three have finished, every fragment whose view exists shows the new data.
     */
    public void refreshContent() {
        swipeRefreshLayout.setRefreshing(true);
        finishedTaskCount = 0;
        new Thread(new RefreshWaiter(startTaskObj), "apiWaiter").start();
        new Thread(new RefreshWaiter(teamTaskObj), "apiWaiter").start();
        new Thread(new RefreshWaiter(traccarTaskObj), "apiWaiter").start();
        new ContentStartTask(startTaskObj).go();
        new TeamListTask(teamTaskObj).go();
    }

    void showNewData() {
        swipeRefreshLayout.setRefreshing(false);
        if (healthFragment.getView() != null) {
            // onCreateView runs again: the panel for the new data and its day buttons. The detach
            // runs on its own, as together with the attach it would change nothing.
            getFragmentManager().beginTransaction().detach(healthFragment).commit();
            getFragmentManager().executePendingTransactions();
            getFragmentManager().beginTransaction().attach(healthFragment).commit();
        }
        if (healthMonthlyFragment.getView() != null)
            healthMonthlyFragment.syncState();
        if (locationFragment.getView() != null)
            locationFragment.syncState();
        if (tabLayout.getSelectedTabPosition() == TAB_TEAM && tabFragment(TAB_TEAM) != shownFragment)
            showFragment(tabFragment(TAB_TEAM));
        teamLeaderFragment.syncState();
        if (settingsFragment.getView() != null)
            settingsFragment.syncState();
    }

    private class RefreshWaiter implements Runnable {
        APITaskObject lockObj;

        RefreshWaiter(APITaskObject lockObj) {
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
            }
            int finished;
            synchronized (MainActivity.this) {
                finished = ++finishedTaskCount;
            }
            if (lockObj == startTaskObj) {
                // The watch position is asked for only after content start, and only with an IMEI.
                if (Global.imei.isEmpty()) {
                    traccarTaskObj.signalDone();
                } else {
                    new TraccarTask(traccarTaskObj).go();
                }
            }
            if (finished == MAX_TASK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNewData();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MemberDetailActivity after a kick: the member is already out of Global.teamMembers.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            teamLeaderFragment.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Global.activeActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Global.activeActivity == this)
            Global.activeActivity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Global.activeActivity == this)
            Global.activeActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.activeActivity = this;
    }
}
