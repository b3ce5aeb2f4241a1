/*
 * Shows the health data of a date picked in a month calendar limited to the 30 days before today
 * through today, filling the same kind of detail panel as the weekly screen. onCreateView inflates
 * the layout once, loads Regimen preferences, configures the calendar, wires the regimen buttons
 * and draws today through onDateSelected. Calendar picks, regimen start and stop, and syncState
 * all go through onDateSelected, which reads the date's record from Global.dataHealth (zeros when
 * absent) and redraws every field.
 */
package com.talvarel.fit;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvarel.fit.structure.Regimen;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.quavonix.jam.kesehatan.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HealthMonthlyFragment extends Fragment implements OnDateSelectedListener {

    /**
     * Set on the first onCreateView only. Every handler reads it, so it must exist before any of
     * them runs.
     */
    View rootview = null;

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // Deselection events are ignored, leaving the panel on the last shown date.
        if (selected){
            int steps=0;
            float distance = 0.0f;
            long timeMillis=0;
            float bpm=0;
            // Global.dataHealth is keyed by CalendarDay, so the calendar's date is used directly
            // as the key. Dates without a record keep the zero defaults.
            if(Global.dataHealth.containsKey(date)) { //if data for the selected date exists
                steps = Global.dataHealth.get(date).steps;
                distance = Global.dataHealth.get(date).distance;
                timeMillis = Global.dataHealth.get(date).timeMillis;
                bpm = Global.dataHealth.get(date).heartRate;
            }
            RelativeLayout regimenLayout = (RelativeLayout) rootview.findViewById(R.id.regimen_started);
            // The regimen view follows the picked date.
            Regimen.syncView(regimenLayout, date.getCalendar());

            TextView title_skor = (TextView) rootview.findViewById(R.id.title_skor);
            // Score and endurance state come from Global's weekly value and do not change with the
            // picked date. 'L' picks the male threshold, and a value equal to the threshold counts
            // as bad.
            title_skor.setText(String.format("%.02f", Global.getWeeklyIsti()));
            float vo2max_threshold = Global.gender=='L'?Global.maleVO2MAXThreshold:Global.femaleVO2MAXThreshold;
            TextView status_condition = (TextView) rootview.findViewById(R.id.status_condition);
            if(Global.getWeeklyIsti()<=vo2max_threshold){
                status_condition.setText(R.string.bad_endurance);
                status_condition.setTextColor(getResources().getColor(R.color.conditionRed));
            }
            else{
                status_condition.setText(R.string.good_endurance);
                status_condition.setTextColor(getResources().getColor(R.color.conditionGreen));
            }
            TextView title_steps = (TextView) rootview.findViewById(R.id.title_steps);
            title_steps.setText(String.format(getResources().getString(R.string.format_langkah), steps));
            TextView title_walk = (TextView) rootview.findViewById(R.id.title_walk);
            title_walk.setText(String.format(getResources().getString(R.string.berjalan_langkah), Global.stepGoal));
            TextView title_target = (TextView) rootview.findViewById(R.id.title_target);
            title_target.setText(String.format(getResources().getString(R.string.format_langkah), Global.stepGoal));
            TextView title_walk_distance = (TextView) rootview.findViewById(R.id.title_walk_distance);
            // Totals above 1000 are shown with the kilometer format after dividing by 1000, e.g.
            // 2000 × 0.75 = 1500 shows as 1.5; exactly 1000 uses the meter format.
            double totalDistance = Global.stepGoal*Global.distancePerStep;
            if(totalDistance>1000){
                title_walk_distance.setText(String.format(getResources().getString(R.string.format_kilometer), totalDistance/1000.));
            }else{
                title_walk_distance.setText(String.format(getResources().getString(R.string.format_meter), totalDistance));
            }
            TextView skor_jarak = (TextView) rootview.findViewById(R.id.skor_jarak);
            skor_jarak.setText(String.format(getResources().getString(R.string.format_jarak), distance));
            ProgressBar progressBar = (ProgressBar) rootview.findViewById(R.id.progressBar);
            progressBar.setMax(Global.stepGoal);
            // Animated progress needs API 24 (N); older versions set the value without animation.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                progressBar.setProgress(steps, true);
            else
                progressBar.setProgress(steps);

            TextView bpmTextView= (TextView) rootview.findViewById(R.id.skor_detak);
            bpmTextView.setText(String.format(getResources().getString(R.string.format_detak), bpm));

            TextView timeText = (TextView)rootview.findViewById(R.id.skor_waktu);
            // The modulo keeps minutes and seconds below 60. 59,000 ms has zero hours and minutes,
            // so only the seconds format is used.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) % TimeUnit.MINUTES.toSeconds(1);
            long minutes  = TimeUnit.MILLISECONDS.toMinutes(timeMillis) % TimeUnit.HOURS.toMinutes(1);
            long hours = TimeUnit.MILLISECONDS.toHours(timeMillis);
            if(hours>0) {
                timeText.setText(String.format(getResources().getString(R.string.format_waktu_jmd), hours, minutes, seconds));
            }else if(minutes>0) {
                timeText.setText(String.format(getResources().getString(R.string.format_waktu_md), minutes, seconds));
            }else{
                timeText.setText(String.format(getResources().getString(R.string.format_waktu_d), seconds));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootview == null)
            rootview = inflater.inflate(R.layout.fragment_health_monthly, container, false);

        Regimen.readPrefs(getActivity());

        if(Regimen.started){
            rootview.findViewById(R.id.regimen_started).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.regimen).setVisibility(View.GONE);
        }else{
            rootview.findViewById(R.id.regimen_started).setVisibility(View.GONE);
            rootview.findViewById(R.id.regimen).setVisibility(View.VISIBLE);
        }

        /** Calendar Setup **/
        Calendar min = Calendar.getInstance();
        // Only the date part matters once this becomes a CalendarDay; the lower bound is 30 days
        // before today.
        min.set(Calendar.SECOND,0);
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.add(Calendar.DATE, -30); // 30 days before today

        final CalendarDay today = CalendarDay.today();

        final MaterialCalendarView mcv = (MaterialCalendarView) rootview.findViewById(R.id.calendarView);
        // Weeks start on Monday, and selection is bounded from that minimum to today; none of the
        // edits take effect until commit().
        mcv.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(CalendarDay.from(min))
                .setMaximumDate(today)
                .commit();

        // The listener is registered before today is selected. The panel is also filled by the
        // explicit onDateSelected call just before returning.
        mcv.setOnDateChangedListener(this);
        mcv.setSelectedDate(today);
        // Days outside the allowed range are still drawn in the month grid.
        mcv.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);


            rootview.findViewById(R.id.buttonRegimenInfo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info_regimen, null));
                        // The title is removed before show(), while the dialog has no content yet.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog1) {
                                ImageView imageView = (ImageView) dialog.findViewById(R.id.infoDialogImage);

                                // Only the drawable's bounds are decoded. The view keeps its width
                                // and gets a height matching the drawable's height-to-width ratio.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.regimen, options);
                                float newWidth = imageView.getWidth();
                                float ratioImage = options.outHeight/(float)options.outWidth;
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(newWidth), Math.round(newWidth * ratioImage)));
                            }
                        });
                        dialog.show();
                    }
                }
        );

        rootview.findViewById(R.id.buttonRegimenMulai).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootview.findViewById(R.id.regimen_started).setVisibility(View.VISIBLE);
                        rootview.findViewById(R.id.regimen).setVisibility(View.GONE);
                        // The start date is saved as today at midnight. The panel is then redrawn
                        // for today, not for the currently selected date.
                        Regimen.started = true;
                        Regimen.startDate = Calendar.getInstance();
                        Regimen.startDate.set(Calendar.SECOND, 0);
                        Regimen.startDate.set(Calendar.HOUR_OF_DAY, 0);
                        Regimen.startDate.set(Calendar.MINUTE, 0);
                        Regimen.startDate.set(Calendar.MILLISECOND, 0);
                        Regimen.writePrefs(getActivity());
                        onDateSelected(mcv, today, true);
                    }
                }
        );

        rootview.findViewById(R.id.buttonRegimenStop).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootview.findViewById(R.id.regimen_started).setVisibility(View.GONE);
                        rootview.findViewById(R.id.regimen).setVisibility(View.VISIBLE);
                        Regimen.started = false;
                        Regimen.writePrefs(getActivity());
                        // The goal goes back to steps per rep times reps before today is redrawn.
                        Global.stepGoal = Global.stepPerRepGoal * Global.repGoal;
                        onDateSelected(mcv, today, true);
                    }
                }
        );

        onDateSelected(mcv, today, true);
        return rootview;
    }

    /**
     * Redraws the panel for the calendar's current selection through onDateSelected. It needs
     * onCreateView to have run so that rootview exists.
     */
    public void syncState(){
        MaterialCalendarView mcv = (MaterialCalendarView) rootview.findViewById(R.id.calendarView);
        onDateSelected(mcv, mcv.getSelectedDate(), true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
