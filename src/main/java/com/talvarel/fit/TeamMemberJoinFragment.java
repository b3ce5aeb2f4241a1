/*
 * Join screen for a team member: pressing the join button marks the user as a team member in
 * Global and asks the owner activity to switch the team fragment.
 */
package com.talvarel.fit;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavonix.jam.kesehatan.R;

public class TeamMemberJoinFragment extends Fragment implements View.OnClickListener
{

    View rootView = null;
    MainActivity ownerActivity = null;

    public TeamMemberJoinFragment()
    {
    }

    public void setOwnerActivity(MainActivity owner)
    {
        ownerActivity = owner;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across onCreateView calls, so it is inflated only once.
        if( rootView == null )
            rootView = inflater.inflate(R.layout.fragment_team_member_join,container, false);

        RelativeLayout button = (RelativeLayout) rootView.findViewById(R.id.join_team_button);
        button.setOnClickListener(this);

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
    public void onClick(View view)
    {
        // The flag is set locally, with no request, and before switchTeamFragment is called.
        Global.isTeamMember = true;
        // Without setOwnerActivity the flag still changes, but the screen stays as it is.
        if( ownerActivity != null )
            ownerActivity.switchTeamFragment(false);
    }
}
