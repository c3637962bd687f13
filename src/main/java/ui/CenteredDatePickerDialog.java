/*
 * Date picker dialog centered on screen at 95% of the screen width. When the day count from now to
 * a newly picked date, as DateUtils.daysBetween reports it, is above 1, the picker is moved back
 * to the current date.
 */
package ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import java.util.Calendar;

import app.date.DateUtils;

public class CenteredDatePickerDialog extends DatePickerDialog {
    public CenteredDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                              int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        wlp.gravity = Gravity.CENTER;
        // For a screen 1080 pixels wide this gives 1026 pixels.
        wlp.width = (int) (dm.widthPixels * 0.95);
        window.setAttributes(wlp);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged( view, year, month, day );

        // Both calendars start at the current instant, so the picked one keeps today's time of day
        // and only its date fields change.
        Calendar calendar    = Calendar.getInstance();
        Calendar pickerCalendar = Calendar.getInstance();
        pickerCalendar.set( Calendar.YEAR, year );
        // DatePicker months and Calendar.MONTH are both zero-based, so month needs no adjustment.
        pickerCalendar.set( Calendar.MONTH, month );
        pickerCalendar.set( Calendar.DAY_OF_MONTH, day );

        // A picked date after today is reset to today; earlier dates are kept.
        if( (int) DateUtils.daysBetween( calendar.getTime(), pickerCalendar.getTime() ) > 1 ) {
            view.updateDate( calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH ) , calendar.get( Calendar.DAY_OF_MONTH ) );
        }
    }


}
