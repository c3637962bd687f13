/*
 * Opens a low-target GlucoseWheelButton paired with a high-target one, checks that the two wheels
 * of its sheet start on the buttons' texts, then taps the min wheel and checks the reported min,
 * max and mmol values, that the dialog has closed and that the last report is all zeros. The
 * listener links the pair: the button looks up its partner by id and asks it whether mmol is
 * selected.
 */
package com.cyrobex.ifora.widget.actionsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The glucose target sheet as GlucoseTargetFragment uses it: open, tap a value, get it back. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseWheelButtonTest {
    @Test
    public void tappingTheItemBelowTheLowTargetReportsItWithTheHighTargetKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlucoseWheelButton low = new GlucoseWheelButton(activity, null);
        GlucoseWheelButton high = new GlucoseWheelButton(activity, null);
        low.setId(R.id.et_ac_low);
        high.setId(R.id.et_ac_high);
        low.setText("80");
        high.setText("180");
        List<double[]> results = new ArrayList<>();
        // Any id other than the low one resolves to the high button, and isMmolSelected answers
        // false, so the min and max arrive as the whole numbers checked below.
        low.setOnResultListener(new GlucoseWheelButton.OnGlucoseResultListener() {
            public void onResult(GlucoseWheelButton sender, int min, int max, double minMmol, double maxMmol) {
                results.add(new double[]{min, max, minMmol, maxMmol});
            }

            public GlucoseWheelButton findGlucoseButton(int id) {
                return id == R.id.et_ac_low ? low : high;
            }

            public boolean isMmolSelected() {
                return false;
            }
        });

        low.performClick();
        // Runs everything queued on the main looper, so the work the click scheduled has finished
        // before the wheels are read.
        shadowOf(Looper.getMainLooper()).idle();
        WheelView minWheel = low.minWheel;
        assertEquals("80", low.minWheel.getViewAdapter().getItemText(minWheel.getCurrentItem()));
        assertEquals("180", low.maxWheel.getViewAdapter().getItemText(low.maxWheel.getCurrentItem()));

        // a tap one row below the centre picks the next value, 90
        float y = minWheel.getHeight() / 2f + minWheel.getItemHeight();
        long t = SystemClock.uptimeMillis();
        // Both events fall at one point, 50 ms apart with no move between them, so the wheel sees
        // a tap and has nothing to scroll by.
        minWheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        minWheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Entry 0 is the report from the tap; closing the sheet adds further entries after it.
        assertEquals(90, (int) results.get(0)[0]);
        assertEquals(180, (int) results.get(0)[1]);
        // 90 / 18 = 5.0; the 0.05 tolerance allows a value rounded to one decimal.
        assertEquals(5.0, results.get(0)[2], 0.05);
        // The tap alone closes the sheet, with no confirm step after it.
        assertFalse(low.dialog.isShowing());
        // closing the sheet ends with the all-zero result
        assertEquals(0, (int) results.get(results.size() - 1)[0]);
    }
}
