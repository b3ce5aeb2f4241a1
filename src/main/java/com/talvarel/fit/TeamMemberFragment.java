/*
 * Team member screen: it shows the leader's name and phone from Global.leaderUser, dials the
 * leader, and lets the member leave the team. Leaving starts a TeamLeaveTask and a
 * TeamLeaveApiWaiter thread on one shared APITaskObject. When signalled, the waiter restores the
 * button on the UI thread. It then either asks the owner activity to switch fragments or shows an
 * error toast, depending on Global.isTeamMember.
 */
package com.talvarel.fit;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.TeamLeaveTask;
import com.quavonix.jam.kesehatan.R;

public class TeamMemberFragment extends Fragment implements View.OnClickListener
{

    View rootView = null;
    MainActivity ownerActivity = null;
    /**
     * One lock object serves every leave request from this fragment. awaitDone clears its done
     * flag, so a second request does not wake on the first one's signal.
     */
    APITaskObject obj = new APITaskObject(0);

    public TeamMemberFragment()
    {
    }

    /**
     * Without an owner activity the waiter never updates the screen, and the loading panel stays
     * shown.
     */
    public void setOwnerActivity(MainActivity owner)
    {
        ownerActivity = owner;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if( rootView == null )
            rootView = inflater.inflate(R.layout.fragment_team_member,container, false);

        ((TextView)rootView.findViewById(R.id.team_leader_name)).setText(Global.leaderUser.name);
        ((TextView)rootView.findViewById(R.id.team_leader_phone)).setText(Global.leaderUser.phone);

        RelativeLayout button = (RelativeLayout) rootView.findViewById(R.id.leave_team_button);
        button.setOnClickListener(this);

        ImageView call = (ImageView) rootView.findViewById(R.id.team_leader_call);
        call.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.leave_team_button:

                // The button is hidden while loading, so it cannot start a second request before
                // the first ends.
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.leave_team_button).setVisibility(View.GONE);

                TeamLeaveApiWaiter waiter = new TeamLeaveApiWaiter(obj);
                // Started before the task so that it is already waiting; a signal that comes first
                // is still kept.
                new Thread(waiter, "apiWaiter").start();

                new TeamLeaveTask(obj).go();

                break;

            case R.id.team_leader_call:

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + Global.leaderUser.phone ));
                startActivity(intent);

                break;
        }

    }

    public class TeamLeaveApiWaiter implements Runnable
    {
        APITaskObject lockObj;
        public TeamLeaveApiWaiter(APITaskObject lockObj)
        {
            this.lockObj = lockObj;
        }

        public void run()
        {
            synchronized (lockObj)
            {
                try
                {
                    lockObj.awaitDone();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                if( ownerActivity != null )
                {
                    ownerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            rootView.findViewById(R.id.leave_team_button).setVisibility(View.VISIBLE);

                            // Global.isTeamMember is read as it was left after the request; if it
                            // is still true, leaving is treated as failed.
                            if( !Global.isTeamMember )
                                ownerActivity.switchTeamFragment(true);
                            else
                            {
                                Toast.makeText(ownerActivity, getText(R.string.message_error_leave_team), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }
    }
}
