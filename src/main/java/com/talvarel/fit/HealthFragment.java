/*
 * Shows the current week's health figures, Monday first, as seven day buttons and fills a detail
 * panel for the one that is picked. onCreateView inflates the layout once and reads the regimen
 * preferences. When Global reports health data ready, it binds each WeekDay to its button and
 * date, selects today and calls syncRadioButtonsState; otherwise it shows the error panel. Day
 * clicks and the regimen start and stop buttons all end in syncRadioButtonsState, which copies the
 * day's record from Global.dataHealth into its WeekDay and redraws the panel. The regimen buttons
 * change Regimen's static fields and persist them with writePrefs, and HealthMonthlyFragment reads
 * that stored state through readPrefs.
 */
package com.talvarel.fit;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvarel.fit.structure.Regimen;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.quavonix.jam.kesehatan.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HealthFragment extends Fragment implements View.OnClickListener{

    /**
     * One entry per weekday in Monday-to-Sunday order, so an entry's index equals
     * getOffsetFromDayOfWeek of its day. radioButton and day stay null until onCreateView binds
     * them, and syncRadioButtonsState overwrites the zero figures.
     */
    WeekDay[] week = {
            new WeekDay(Calendar.MONDAY, R.id.senin, null, 0, 0),
            new WeekDay(Calendar.TUESDAY, R.id.selasa, null, 0, 0),
            new WeekDay(Calendar.WEDNESDAY, R.id.rabu, null, 0, 0),
            new WeekDay(Calendar.THURSDAY, R.id.kamis, null, 0, 0),
            new WeekDay(Calendar.FRIDAY, R.id.jumat, null, 0, 0),
            new WeekDay(Calendar.SATURDAY, R.id.sabtu, null, 0, 0),
            new WeekDay(Calendar.SUNDAY, R.id.minggu, null, 0, 0)
    };


    /**
     * View id of the day button whose figures are shown. It is -1 until onCreateView sets it to
     * today's button or a click changes it.
     */
    int radioButtonCheckedId = -1;

    /**
     * Inflated on the first onCreateView only; later calls reuse the same view tree and attach its
     * listeners again.
     */
    View rootview = null;

    /**
     * Shared click handler of every bound day button. Storing the clicked id and then syncing
     * checks the clicked button and unchecks each of the others.
     */
    @Override
    public void onClick(View view) {
        radioButtonCheckedId = view.getId();
        syncRadioButtonsState();
    }

    /**
     * Per-day state. dayOfWeek is a Calendar constant and also the index into the
     * DateFormatSymbols weekday names. steps, distance, time in milliseconds and bpm hold the last
     * figures copied from Global.dataHealth.
     */
    class WeekDay{
        public int steps;
        public float distance;
        public long time;
        public int dayOfWeek;
        public int viewId;
        public CalendarDay day;
        public RadioButton radioButton;
        public float bpm;

        WeekDay(int dayOfWeek, int viewId, RadioButton radioButton, int steps, float bpm){
            this.dayOfWeek = dayOfWeek;
            this.viewId = viewId;
            this.steps = steps;
            this.radioButton = radioButton;
            this.bpm = bpm;
        }
    }

    // Offset of the given day from Monday (Monday = 0 ... Sunday = 6)
    int getOffsetFromDayOfWeek(int dayOfWeek){
        // Calendar numbers Sunday 1 through Saturday 7, with Monday as 2, so adding 7 before the
        // modulo keeps the result non-negative. Sunday gives (1+7-2)%7 = 6 and Wednesday gives
        // (4+7-2)%7 = 2.
        return (dayOfWeek + 7 - Calendar.MONDAY) % 7;
    }

    public HealthFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only once; every later call returns the cached view.
        if(rootview == null)
            rootview = inflater.inflate(R.layout.fragment_health, container, false);

        // Regimen's static state must be loaded before started decides which of the two regimen
        // layouts is visible.
        Regimen.readPrefs(getActivity());

        if(Regimen.started){
            rootview.findViewById(R.id.regimen_started).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.regimen).setVisibility(View.GONE);
        }else{
            rootview.findViewById(R.id.regimen_started).setVisibility(View.GONE);
            rootview.findViewById(R.id.regimen).setVisibility(View.VISIBLE);
        }

        Log.e("FITNESS", "HealthFragment onCreateView");

        // Without ready data, only the error panel shows and no day button is bound, so every week
        // entry keeps a null radioButton.
        if(Global.isDataHealthReady()){
            showPanel(true);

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
                            // Title removal is requested before show(), because a window feature
                            // cannot be requested once the dialog's content exists.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog1) {
                                    ImageView imageView = (ImageView) dialog.findViewById(R.id.infoDialogImage);

                                    // inJustDecodeBounds reads only the drawable's dimensions and
                                    // allocates no bitmap. The image view keeps its width and
                                    // takes the height that preserves the drawable's aspect ratio;
                                    // for example, a 400×300 drawable in a 600-pixel-wide view
                                    // gives 600×450.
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
                            // The start date is today truncated to midnight and saved with
                            // writePrefs. The selected day is then redrawn so the regimen panel
                            // reflects the new state.
                            Regimen.started = true;
                            Regimen.startDate = Calendar.getInstance();
                            Regimen.startDate.set(Calendar.SECOND, 0);
                            Regimen.startDate.set(Calendar.HOUR_OF_DAY, 0);
                            Regimen.startDate.set(Calendar.MINUTE, 0);
                            Regimen.startDate.set(Calendar.MILLISECOND, 0);
                            Regimen.writePrefs(getActivity());
                            syncRadioButtonsState();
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
                            // Stopping restores the plain step goal as steps per rep times reps,
                            // e.g. 500 × 20 = 10000, before the panel is redrawn.
                            Global.stepGoal = Global.stepPerRepGoal * Global.repGoal;
                            syncRadioButtonsState();
                        }
                    }
            );

            TextView titleGoal = (TextView)rootview.findViewById(R.id.title_target);
            titleGoal.setText(String.valueOf(Global.stepGoal));

            // now is truncated to midnight and moved back by today's offset to this week's Monday.
            // For example, on Thursday the offset is 3, so now moves back three days.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.MILLISECOND, 0);
            final int todayInWeek = getOffsetFromDayOfWeek(now.get(Calendar.DAY_OF_WEEK));
            now.add(Calendar.DATE, -todayInWeek);
            // Each button that is found gets the next date counting from Monday, the shared click
            // listener and its localized weekday name. The date only advances when a button is
            // found.
            for(int i=0; i<week.length; i++){
                week[i].radioButton = (RadioButton) rootview.findViewById(week[i].viewId);
                if(week[i].radioButton != null) {
                    week[i].day = CalendarDay.from(now);
                    Log.w("FITNESS", week[i].day.toString());
                    now.add(Calendar.DATE, 1); // For next CalendarDate
                    week[i].radioButton.setOnClickListener(this);
                    // Days after today are disabled.
                    week[i].radioButton.setEnabled((i<=todayInWeek));
                    week[i].radioButton.setText(DateFormatSymbols.getInstance().getWeekdays()[week[i].dayOfWeek]);
                }
                // Today's button is coloured and becomes the selected id, so the first sync shows
                // today.
                if (i==todayInWeek){
                    week[i].radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    radioButtonCheckedId = week[i].viewId;
                }
            }

            syncRadioButtonsState();
            // Activation compares each day's steps in Global.dataHealth with the goal that the
            // sync above has set for today.
            for(int i=0; i<=todayInWeek; i++){
                // Only Monday through today are examined. A day is activated when its record
                // exists and its steps reach the goal; 9500 steps against a goal of 10000 stays
                // inactive.
                if (week[i].radioButton != null) {
                    week[i].radioButton.setActivated(Global.dataHealth.containsKey(week[i].day)
                            && Global.dataHealth.get(week[i].day).steps>=Global.stepGoal);
                }
            }
        }else{
            showPanel(false);
        }

        // Retry is wired whether or not data was ready, but it only acts inside MainActivity. It
        // hides the error and content panels, shows the loading panel and asks the activity to
        // reload.
        rootview.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof MainActivity) {
                    rootview.findViewById(R.id.errorPanel).setVisibility(View.GONE);
                    rootview.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    rootview.findViewById(R.id.contentPanel).setVisibility(View.GONE);
                    ((MainActivity) getActivity()).refreshContent();
                }
            }
        });

        return rootview;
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

    /**
     * The loading panel is always hidden; ready chooses between the content panel and the error
     * panel.
     */
    public void showPanel(boolean ready){
        rootview.findViewById(R.id.errorPanel).setVisibility(ready?View.GONE:View.VISIBLE);
        rootview.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        rootview.findViewById(R.id.contentPanel).setVisibility(ready?View.VISIBLE:View.GONE);
    }


    /**
     * Walks every bound button, checks only the one whose id matches radioButtonCheckedId, and for
     * that day loads its figures and redraws each field of the panel. Buttons left null are
     * skipped.
     */
    public void syncRadioButtonsState() {
        boolean currentChecked;
        for(int i=0; i<week.length; i++) {
            if (week[i].radioButton != null) {
                currentChecked = week[i].viewId == radioButtonCheckedId;
                week[i].radioButton.setChecked(currentChecked);
                if (currentChecked) {
                    TextView day = (TextView) rootview.findViewById(R.id.hari);
                    day.setText(DateFormatSymbols.getInstance().getWeekdays()[week[i].dayOfWeek]);
                    // A day with no record shows zeros, which also overwrite figures left from an
                    // earlier selection.
                    if(Global.dataHealth.containsKey(week[i].day)){
                        week[i].steps = Global.dataHealth.get(week[i].day).steps;
                        week[i].distance = Global.dataHealth.get(week[i].day).distance;
                        week[i].time = Global.dataHealth.get(week[i].day).timeMillis;
                        week[i].bpm = Global.dataHealth.get(week[i].day).heartRate;
                    }else{
                        week[i].steps = 0;
                        week[i].distance = 0.f;
                        week[i].time = 0;
                        week[i].bpm = 0;
                    }

                    // The regimen view is synced to the selected day's date, not to today.
                    Regimen.syncView((RelativeLayout) rootview.findViewById(R.id.regimen_started), week[i].day.getCalendar());

                    TextView title_skor = (TextView) rootview.findViewById(R.id.title_skor);
                    // The score comes from Global's weekly value, so it is the same whichever day
                    // is selected.
                    title_skor.setText(String.format("%.02f", Global.getWeeklyIsti()));
                    // Gender 'L' selects the male threshold and any other value selects the female
                    // one. A score equal to the threshold counts as bad endurance.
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
                    title_steps.setText(String.format(getResources().getString(R.string.format_langkah), week[i].steps));

                    TextView title_walk = (TextView) rootview.findViewById(R.id.title_walk);
                    title_walk.setText(String.format(getResources().getString(R.string.berjalan_langkah), Global.stepGoal));
                    TextView title_target = (TextView) rootview.findViewById(R.id.title_target);
                    title_target.setText(String.format(getResources().getString(R.string.format_langkah), Global.stepGoal));

                    TextView title_walk_distance = (TextView) rootview.findViewById(R.id.title_walk_distance);
                    // Goal distance is stepGoal times distancePerStep. Values above 1000 are
                    // divided by 1000 for the kilometer format, so 2000 × 0.75 = 1500 shows as
                    // 1.5, while exactly 1000 stays in the meter format.
                    double totalDistance = Global.stepGoal*Global.distancePerStep;
                    if(totalDistance>1000){
                        title_walk_distance.setText(String.format(getResources().getString(R.string.format_kilometer), totalDistance/1000.));
                    }else{
                        title_walk_distance.setText(String.format(getResources().getString(R.string.format_meter), totalDistance));
                    }

                    TextView skor_jarak = (TextView) rootview.findViewById(R.id.skor_jarak);
                    skor_jarak.setText(String.format(getResources().getString(R.string.format_jarak), week[i].distance));

                    TextView bpmTextView= (TextView) rootview.findViewById(R.id.skor_detak);
                    bpmTextView.setText(String.format(getResources().getString(R.string.format_detak), week[i].bpm));

                    TextView timeText = (TextView)rootview.findViewById(R.id.skor_waktu);
                    // Elapsed time is split into hours, minutes and seconds, and the modulo keeps
                    // minutes and seconds below 60; 3,725,000 ms gives 1 h 2 min 5 s. The chosen
                    // format is the shortest one whose leading unit is non-zero.
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(week[i].time) % TimeUnit.MINUTES.toSeconds(1);
                    long minutes  = TimeUnit.MILLISECONDS.toMinutes(week[i].time) % TimeUnit.HOURS.toMinutes(1);
                    long hours = TimeUnit.MILLISECONDS.toHours(week[i].time);
                    if(hours>0) {
                        timeText.setText(String.format(getResources().getString(R.string.format_waktu_jmd), hours, minutes, seconds));
                    }else if(minutes>0) {
                        timeText.setText(String.format(getResources().getString(R.string.format_waktu_md), minutes, seconds));
                    }else{
                        timeText.setText(String.format(getResources().getString(R.string.format_waktu_d), seconds));
                    }

                    // The bar's maximum is the step goal, so steps beyond the goal leave it full.
                    // Animated setProgress exists only from API 24 (N); older versions set the
                    // value directly.
                    ProgressBar progressBar = (ProgressBar) rootview.findViewById(R.id.progressBar);
                    progressBar.setMax(Global.stepGoal);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                        progressBar.setProgress(week[i].steps, true);
                    else
                        progressBar.setProgress(week[i].steps);
                }
            }
        }

    }
}
