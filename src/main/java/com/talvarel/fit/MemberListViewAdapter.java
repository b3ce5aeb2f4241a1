/*
 * Builds one list row per team member showing name, phone, the global step goal, and the member's
 * steps both as text and as a progress bar against that goal. Row data is read from
 * Global.teamMembers by position rather than from the list passed to the adapter, so that global
 * list must have an entry for every position the adapter reports.
 */
package com.talvarel.fit;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavonix.jam.kesehatan.R;

import java.util.List;

public class MemberListViewAdapter extends ArrayAdapter<Global.TeamUser> {

    private final Context context;

    public MemberListViewAdapter(Context context, int resource, List<Global.TeamUser> objects) {
        super(context, resource,  objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so no text or progress from another position can carry
        // over into it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.team_member_list_view, parent, false);

        final TextView textName = (TextView) rowView.findViewById(R.id.nama);
        textName.setText(Global.teamMembers.get(position).name);

        final TextView textPhone = (TextView) rowView.findViewById(R.id.nomor);
        textPhone.setText(Global.teamMembers.get(position).phone);

        final TextView textViewTarget = (TextView) rowView.findViewById(R.id.title_target);
        textViewTarget.setText(String.valueOf(Global.stepGoal));

        final TextView textSteps = (TextView) rowView.findViewById(R.id.title_steps);
        textSteps.setText(String.format(context.getResources().getString(R.string.format_langkah), Global.teamMembers.get(position).steps));

        final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
        // The maximum is the shared step goal, so a member past the goal shows a full bar; the
        // animated overload needs API 24 (N).
        progressBar.setMax(Global.stepGoal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(Global.teamMembers.get(position).steps, true);
        } else {
            progressBar.setProgress(Global.teamMembers.get(position).steps);
        }

        return rowView;
    }
}
