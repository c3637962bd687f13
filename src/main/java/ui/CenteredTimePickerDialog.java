/*
 * Time picker dialog shown centered at 95% of the screen width. Once both minTime and maxTime are
 * set, it clamps each picked time into that range by comparing minutes since midnight.
 */
package ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TimePicker;

import java.util.Calendar;

public class CenteredTimePickerDialog extends TimePickerDialog {

    /**
     * minTime and maxTime are set by callers after construction; while either is null, no clamping
     * happens.
     */
    public Calendar minTime;
    public Calendar maxTime;
    /**
     * Guards against re-entry while this method itself moves the picker through setCurrentHour and
     * setCurrentMinute.
     */
    public boolean adjusting;


    public CenteredTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                              boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        wlp.gravity = Gravity.CENTER;
        wlp.width = (int) (dm.widthPixels * 0.95);
        window.setAttributes(wlp);
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged( view, hourOfDay, minute );
        if( adjusting ) {
            return;
        }
        adjusting = true;
        if( minTime == null || maxTime == null ) {
            adjusting = false;
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
        calendar.set( Calendar.MINUTE, minute );

        long minTimeMinutes = (minTime.get( Calendar.HOUR_OF_DAY ) * 60) + minTime.get( Calendar.MINUTE );

        // An hour of 0 in maxTime counts as 24, so midnight means the end of the day: 00:00 gives
        // 1440 and 00:30 gives 1470.
        long maxTimeMinutes = ((maxTime.get( Calendar.HOUR_OF_DAY ) == 0 ? 24 : maxTime.get( Calendar.HOUR_OF_DAY )) * 60) + maxTime.get( Calendar.MINUTE );

        long pickerTimeMinutes = (hourOfDay * 60) + minute;
        // E.g. minTime 08:30 is 510; picking 07:15 gives 435, which is below it, so the picker
        // moves to 08:30.
        if( pickerTimeMinutes < minTimeMinutes ) {
            view.setCurrentHour( minTime.get( Calendar.HOUR_OF_DAY ) );
            view.setCurrentMinute( minTime.get( Calendar.MINUTE ) );
        } else if( pickerTimeMinutes > maxTimeMinutes ) {
            // The picker takes maxTime's own hour and minute, not the 24-based value used in the
            // comparison.
            view.setCurrentHour( maxTime.get( Calendar.HOUR_OF_DAY ) );
            view.setCurrentMinute( maxTime.get( Calendar.MINUTE ) );
        }
        adjusting = false;
    }

}
