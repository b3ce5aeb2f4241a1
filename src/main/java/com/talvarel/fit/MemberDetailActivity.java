/*
 * Shows one team member's details. On creation it hides the content behind a loading panel, starts
 * a waiter thread and then launches a TeamViewTask that shares the viewTaskObject with that
 * waiter. When the task signals, the waiter switches to the UI thread and does one of two things:
 * it reveals the content and fills it through syncState from Global.teamMembers at
 * Global.listViewPosition, or it shows a connection error and closes. The kick button follows the
 * same pattern with its own task object, TeamKickTask and TeamKickApiWaiter. The maps button is
 * ignored while a kick is still loading.
 */
package com.talvarel.fit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.TeamKickTask;
import com.talvarel.fit.API.TeamViewTask;
import com.quavonix.jam.kesehatan.R;

import java.util.concurrent.TimeUnit;

public class MemberDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Each request has its own task object so a kick and a view are awaited independently; the
     * kick object is reused and a new waiter thread is started on every kick click.
     */
    APITaskObject kickTaskObject = new APITaskObject(0);
    APITaskObject viewTaskObject = new APITaskObject(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        findViewById(R.id.kick_team_button).setOnClickListener(this);
        findViewById(R.id.team_show_maps).setOnClickListener(this);

        // The loading panel stays until TeamViewApiWaiter swaps the two panels on success; on
        // failure the activity finishes without ever showing the content panel.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        findViewById(R.id.contentPanel).setVisibility(View.GONE);

        // The waiter is started before go(); a signal sent before it waits is kept by
        // viewTaskObject until awaitDone.
        TeamViewApiWaiter viewWaiter = new TeamViewApiWaiter(viewTaskObject);
        new Thread( viewWaiter, "apiWaiter").start();

        new TeamViewTask(viewTaskObject).go();
    }

    /**
     * Fills every field from the member at Global.listViewPosition and the global step goal. It
     * touches views, so it must run on the UI thread, which is why TeamViewApiWaiter posts it
     * through runOnUiThread. It assumes the position is a valid index into Global.teamMembers.
     */
    private void syncState() {
        setTitle(Global.teamMembers.get(Global.listViewPosition).name);
        ((TextView)findViewById(R.id.title_target)).setText(String.format(getResources().getString(R.string.format_langkah), Global.stepGoal));
        ((TextView)findViewById(R.id.title_skor)).setText(String.format("%.02f", Global.getIsti(Global.teamMembers.get(Global.listViewPosition).distance)));
        ((TextView)findViewById(R.id.title_steps)).setText(String.format(getResources().getString(R.string.format_langkah), Global.teamMembers.get(Global.listViewPosition).steps));

        // A gender of 'L' selects the male threshold and any other character selects the female
        // one; a score equal to the threshold counts as bad endurance.
        float threshold = (Global.teamMembers.get(Global.listViewPosition).gender == 'L') ? Global.maleVO2MAXThreshold : Global.femaleVO2MAXThreshold;
        TextView conditionView = (TextView) findViewById(R.id.status_condition);
        if(Global.getIsti(Global.teamMembers.get(Global.listViewPosition).distance) <= threshold) {
            conditionView.setText(R.string.bad_endurance);
            conditionView.setTextColor(getResources().getColor(R.color.conditionRed));
        } else {
            conditionView.setText(R.string.good_endurance);
            conditionView.setTextColor(getResources().getColor(R.color.conditionGreen));
        }

        ((TextView)findViewById(R.id.title_walk)).setText(String.format(getResources().getString(R.string.berjalan_langkah), Global.stepGoal));

        TextView textWalkDistance = (TextView) findViewById(R.id.title_walk_distance);
        // Distance for the goal: for example 10000 steps at 0.75 m per step is 7500 m, shown as
        // 7.5 through the kilometre format; exactly 1000 m still uses the metre format.
        double distanceMeters = Global.stepGoal * Global.distancePerStep;
        if(distanceMeters > 1000) {
            textWalkDistance.setText(String.format(getResources().getString(R.string.format_kilometer), distanceMeters / 1000D));
        } else {
            textWalkDistance.setText(String.format(getResources().getString(R.string.format_meter), distanceMeters));
        }

        ((TextView)findViewById(R.id.skor_jarak)).setText(String.format(getResources().getString(R.string.format_jarak), Global.teamMembers.get(Global.listViewPosition).distance));

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(Global.stepGoal);
        // The animated setProgress overload exists only from API 24 (N); older devices set the
        // progress without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(Global.teamMembers.get(Global.listViewPosition).steps, true);
        } else {
            progressBar.setProgress(Global.teamMembers.get(Global.listViewPosition).steps);
        }

        ((TextView)findViewById(R.id.skor_detak)).setText(String.format(getResources().getString(R.string.format_detak), Global.teamMembers.get(Global.listViewPosition).heartRate));

        TextView timerText = (TextView)findViewById(R.id.skor_waktu);
        // Splits elapsed time into clock parts: 3725000 ms gives 3725 s % 60 = 5 s, 62 min % 60 =
        // 2 min and 1 h. Hours are not wrapped, so 25 hours shows as 25.
        long second = TimeUnit.MILLISECONDS.toSeconds(Global.teamMembers.get(Global.listViewPosition).timeMillis) % TimeUnit.MINUTES.toSeconds(1);
        long minute = TimeUnit.MILLISECONDS.toMinutes(Global.teamMembers.get(Global.listViewPosition).timeMillis) % TimeUnit.HOURS.toMinutes(1);
        long hour = TimeUnit.MILLISECONDS.toHours(Global.teamMembers.get(Global.listViewPosition).timeMillis);
        // Picks the shortest format: hours, minutes and seconds when hours are present, otherwise
        // minutes and seconds when minutes are present, otherwise seconds alone, so 0 ms shows 0
        // seconds.
        if(hour > 0) {
            timerText.setText(String.format(getResources().getString(R.string.format_waktu_jmd), hour, minute, second));
        } else {
            if(minute > 0) {
                timerText.setText(String.format(getResources().getString(R.string.format_waktu_md), minute, second));
            } else {
                timerText.setText(String.format(getResources().getString(R.string.format_waktu_d), second));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.kick_team_button) {
            // Swapping the button for the loading panel stops a second kick from starting while
            // one is pending. The panel's visibility also serves as the in-progress flag that the
            // maps branch checks.
            findViewById(R.id.loadingKickPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.kick_team_button).setVisibility(View.GONE);

            TeamKickApiWaiter kickWaiter = new TeamKickApiWaiter(kickTaskObject);
            new Thread(kickWaiter, "apiWaiter").start();
            new TeamKickTask(kickTaskObject).go();
        } else if(view.getId() == R.id.team_show_maps) {
            boolean kickInProgress = (findViewById(R.id.loadingKickPanel).getVisibility() == View.VISIBLE);
            if(!kickInProgress)
                startActivity(new Intent(this, MapsActivity.class));
        }
    }

    /**
     * Blocks a background thread until the view task signals, then does all view work on the UI
     * thread, because views may only be touched there.
     */
    private class TeamViewApiWaiter implements Runnable {
        APITaskObject lockObj;

        public TeamViewApiWaiter(APITaskObject lockObj) {
            this.lockObj = lockObj;
        }

        @Override
        public void run() {
            synchronized (lockObj) {
                // wait for api call
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; execution continues and reads lockObj.success
                    // as it stands.
                    e.printStackTrace();
                }

                MemberDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lockObj.success) {
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
                            syncState();
                        } else {
                            Toast.makeText(MemberDetailActivity.this, getText(R.string.message_error_connection), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same waiting pattern as TeamViewApiWaiter, but it reads the outcome from Global
     * rather than from lockObj.success.
     */
    private class TeamKickApiWaiter implements Runnable {
        APITaskObject lockObj;

        public TeamKickApiWaiter(APITaskObject lockObj) {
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

                MemberDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingKickPanel).setVisibility(View.GONE);
                        findViewById(R.id.kick_team_button).setVisibility(View.VISIBLE);
                        // A negative Global.listViewPosition is taken as a successful kick, so the
                        // activity returns RESULT_OK to its caller and closes; otherwise the
                        // button stays usable and an error toast appears.
                        if (Global.listViewPosition < 0) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(MemberDetailActivity.this, getText(R.string.message_error_kick_team), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }
}
