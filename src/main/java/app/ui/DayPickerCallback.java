/*
 * Handles the result of a day-picker dialog opened from a DiaryFragment2. It dismisses the dialog.
 * When the result is flagged as canceled, it reloads the diary pages around the current position.
 * It then either moves the pager to the picked record's day or highlights that day in place.
 * startMillis, fixed at construction, is the day the picker opened from and decides which of the
 * two happens.
 */
package app.ui;

import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import app.date.DateUtils;
import app.listener.DialogResultListener;
import model.DiaryEntry;

public class DayPickerCallback implements DialogResultListener {
    public final DiaryFragment2 fragment;

    @Override
    public void onResult(Dialog dialog, boolean canceled, DiaryEntry record) {
        if(dialog != null) {
            dialog.dismiss();
        }
        if(canceled) {
            ViewPager pager = fragment.pagerFragment.viewPager;
            // Example: diaryPosition 0 with 5 pages gives startIdx 0 and endIdx 1; diaryPosition 3
            // gives pages 2 to 4.
            int startIdx = fragment.diaryPosition > 0 ? fragment.diaryPosition - 1 : 0;
            // When no page follows diaryPosition, endIdx is clamped to the last index.
            int endIdx = fragment.diaryPosition + 1 < pager.getAdapter().getCount() ? fragment.diaryPosition + 1 : pager.getAdapter().getCount() - 1;
            for(int i = startIdx; i <= endIdx; i++) {
                // instantiateItem returns the adapter's page for that index, and the exact class
                // check skips pages of any other type, subclasses included.
                if(pager.getAdapter().instantiateItem(pager, i).getClass() == DiaryFragment2.class) {
                    ((DiaryFragment2)pager.getAdapter().instantiateItem(pager, i)).reloadDiaries();
                }
            }

            if(record != null) {
                Calendar originCal = Calendar.getInstance();
                originCal.setTimeInMillis(startMillis);
                Calendar selectCal = Calendar.getInstance();
                selectCal.setTimeInMillis(record.diaryDate);

                String dateString = DateUtils.startOfDayMillisString(originCal.getTime());
                String recordDateString = DateUtils.startOfDayMillisString(selectCal.getTime());
                // Days are compared through their start-of-day strings, so two times on the same
                // day count as equal.
                if (!dateString.equals(recordDateString)) {
                    fragment.pagerFragment.selectDate(selectCal);
                    int newPageIndex = fragment.pagerFragment.getDayPosition(selectCal);
                    // The target page is one past the index that getDayPosition returns, and it is
                    // cast without a type check.
                    DiaryFragment2 forceFragment = (DiaryFragment2)pager.getAdapter().instantiateItem(pager, newPageIndex+1);
                    // Scrolls only when the target is not the last page: with 10 pages and
                    // newPageIndex 8, page 9 exceeds 8, so the pager stays put.
                    if (pager.getAdapter().getCount()-2 >= newPageIndex+1) {
                        pager.setCurrentItem(newPageIndex+1, true);
                    }

                    if(newPageIndex > endIdx && newPageIndex < startIdx) {
                        forceFragment.reloadDiaries();
                    }
                    forceFragment.highlightDate(selectCal.getTimeInMillis());
                } else {
                    fragment.highlightDate(selectCal.getTimeInMillis());
                }
            }
        }
    }

    public final long startMillis;

    public DayPickerCallback(final DiaryFragment2 diaryFragment2, long mills) {
        this.fragment = diaryFragment2;
        this.startMillis = mills;
    }

}
