/*
 * Receives the hour and minute picked in a time dialog and stores them as text in the fragment's
 * times map under key. It shows the locale-formatted time on the radio button with id viewId, then
 * recomputes the time range for the fragment's selected circle.
 */
package app.dialog;

import android.app.TimePickerDialog;
import android.widget.RadioButton;
import android.widget.TimePicker;

import app.date.DateUtils;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final DailyRoutinePreferenceFragment owner;

    public final int viewId;

    public final String key;

    public TimeSetListener(DailyRoutinePreferenceFragment fragment, int selectedId, String key) {
        this.owner = fragment;
        this.viewId = selectedId;
        this.key = key;
    }

    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        RadioButton radioButton = (RadioButton) this.owner.getActivity().findViewById(this.viewId);
        // Zero-padded 24-hour text, so hour 7 and minute 5 give "07:05", which matches the "HH:mm"
        // pattern parsed below.
        String timeValue = String.format("%02d:%02d", new Object[]{Integer.valueOf(hour), Integer.valueOf(minute)});
        this.owner.times.put(this.key, timeValue);
        radioButton.setText(DateUtils.formatTime(this.owner.getActivity(), DateUtils.parseDate(timeValue, "HH:mm")));
        DailyRoutinePreferenceFragment dailyRoutinePreferenceFragment = this.owner;
        // updateTimeRange runs after the map is updated, so it sees the newly picked time.
        DailyRoutinePreferenceFragment.updateTimeRange(dailyRoutinePreferenceFragment, dailyRoutinePreferenceFragment.selectedCircle.getId());
    }
}
