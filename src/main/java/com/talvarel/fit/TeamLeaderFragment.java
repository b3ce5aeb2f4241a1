/*
 * Team leader screen: it lists Global.teamMembers, opens MemberDetailActivity for a tapped member,
 * and offers a dialog that adds a member by phone number. The add runs as a TeamAddTask on a
 * background thread, while a TeamAddWaiter thread blocks on the same APITaskObject. Once
 * signalled, the waiter updates the dialog on the UI thread and refreshes the list through
 * syncState. The list also keeps the activity's swipe-to-refresh disabled unless it is scrolled to
 * the top.
 */
package com.talvarel.fit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.TeamAddTask;
import com.quavonix.jam.kesehatan.R;

public class TeamLeaderFragment extends Fragment implements View.OnClickListener
{

    View rootView = null;
    ListView listview;
    MemberListViewAdapter adapter;

    public TeamLeaderFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so it is built once and only the
        // listeners and adapter below are set again.
        if( rootView == null )
            rootView = inflater.inflate(R.layout.fragment_team_leader,container, false);

        RelativeLayout button = (RelativeLayout) rootView.findViewById(R.id.team_add_member);
        button.setOnClickListener(this);

        listview = (ListView) rootView.findViewById(R.id.list);

        // Only allow swipe-to-refresh when the list is scrolled to the very top
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // An empty list counts as being at the top.
                int topRowVerticalPosition =
                        (listview == null || listview.getChildCount() == 0) ?
                                0 : listview.getChildAt(0).getTop();

                // Example: a first visible index of 0 with its top at 0 enables refresh. The same
                // item scrolled up to a top of -12 px disables it, as does any first visible index
                // above 0.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getSwipeRefreshLayout()
                            .setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            }
        });

        // The adapter reads Global.teamMembers directly, so changes to that list show once
        // syncState calls notifyDataSetChanged.
        adapter = new MemberListViewAdapter(getActivity(), R.layout.team_member_list_view , Global.teamMembers );

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View itemView, int listViewPosition, long id) {
                // The tapped row is passed through Global.listViewPosition; the intent carries no
                // extras.
                Global.listViewPosition = listViewPosition;
                Intent intent = new Intent(getActivity(), MemberDetailActivity.class);
                // Started from the activity, so the result with request code 1 goes to the
                // activity's onActivityResult rather than to this fragment's.
                getActivity().startActivityForResult(intent,1);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.team_add_command);

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_member, null);
        builder.setView(dialogView);

        // Positive button listener is set in onShow so the dialog stays open while the request runs
        builder.setPositiveButton(R.string.dialog_tambah, null);
        builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Touches outside the dialog are ignored, so a stray tap cannot close it while a request
        // runs.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button b = ((AlertDialog)dialogInterface).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        final EditText phone = (EditText) dialogView.findViewById(R.id.phoneNumber);

                        // The form is swapped for the loading panel while the request runs. The
                        // error text is made INVISIBLE rather than GONE, so it keeps its layout
                        // space.
                        dialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                        (dialogView.findViewById(R.id.successTeamAddText)).setVisibility( View.GONE );
                        (dialogView.findViewById(R.id.errorTeamAddText)).setVisibility( View.INVISIBLE );

                        // A fresh lock object is made for each press, so no flag or status from an
                        // earlier add carries over.
                        APITaskObject obj = new APITaskObject(0);
                        TeamAddWaiter waiter = new TeamAddWaiter(obj, ((AlertDialog)dialogInterface), dialogView );
                        // The waiter starts before the task; the done flag in APITaskObject keeps
                        // the signal even if the request finishes first.
                        new Thread(waiter, "apiWaiter").start();

                        // The phone text is read at the moment of the press and passed to the
                        // request as typed.
                        new TeamAddTask(obj, phone.getText().toString()).go();

                        ((AlertDialog)dialogInterface).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled( false );
                        ((AlertDialog)dialogInterface).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled( false );
                    }
                });
            }
        });

        alertDialog.show();
    }



    /**
     * Blocks a plain thread, not the UI thread, until the add request signals, then posts the
     * result to the dialog.
     */
    public class TeamAddWaiter implements Runnable
    {
        APITaskObject lockObj;
        AlertDialog alertDialog;
        View mainView;

        public TeamAddWaiter(APITaskObject lockObj , DialogInterface alertDialog , View mainView)
        {
            this.lockObj = lockObj;
            this.alertDialog = (AlertDialog)alertDialog;
            this.mainView = mainView;
        }

        public void run()
        {
            // The monitor is held around awaitDone, but wait inside it releases the monitor, so
            // signalDone can still enter.
            synchronized (lockObj)
            {
                try
                {
                    lockObj.awaitDone();
                }
                catch (InterruptedException e)
                {
                    // An interrupt falls through to the same UI update, which then shows whatever
                    // success holds at that moment.
                    e.printStackTrace();
                }
                // Once the activity is gone, there is no dialog to update.
                Activity activity = getActivity();
                // runOnUiThread is needed because this background thread must not touch views.
                if( activity != null ) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mainView.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
                        mainView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                        (mainView.findViewById(R.id.successTeamAddText)).setVisibility( lockObj.success?View.VISIBLE:View.GONE );
                        (mainView.findViewById(R.id.errorTeamAddText)).setVisibility( lockObj.success?View.GONE:View.VISIBLE );

                        // After a success only the positive button stays disabled, so the user can
                        // close the dialog but cannot send the same add again. After a failure
                        // both buttons are enabled for a retry.
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled( !lockObj.success );
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled( true );

                        // Refreshes the list so that any member added to Global.teamMembers
                        // appears.
                        syncState();
                    }
                });
            }
        }
    }

    public void syncState()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
