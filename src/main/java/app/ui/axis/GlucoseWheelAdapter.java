/*
 * Supplies wheel labels for a run of glucose values from start to end in fixed steps, formatted
 * according to the glucose unit read from the context.
 */
package app.ui.axis;

import android.content.Context;

import math.MathUtils;
import unit.GlucoseUnit;
import network.NetworkUtils;
import wheel.WheelTextAdapter;

public class GlucoseWheelAdapter extends WheelTextAdapter {
    public int start;
    public int end;
    public int step;
    public String pattern;
    public int numberMode;
    /** The first value, as NewPlanFragment reads it (same as start). */
    public int minValue;

    public GlucoseWheelAdapter(Context context, int start, int end, int step) {
        super(context, -1, 0);
        this.start = start;
        this.minValue = start;
        this.end = end;
        this.step = step;
        this.pattern = null;
        numberMode = NetworkUtils.getGlucoseUnit(context);
        // Unit ordinal 0 uses whole numbers and 1 uses one decimal place; any other ordinal leaves
        // pattern null.
        switch (GlucoseUnit.ordinal(numberMode)) {
            case 0:
                pattern = "###";
                break;
            case 1:
                pattern = "#0.0";
                break;
        }
    }

    @Override
    public CharSequence getLabel(int position) {
        if (position >= 0 && position < getCount()) {

            // Start 40, step 5 and position 2 give 50 before any toMmol conversion, which applies
            // only when the unit matches 2.
            double value = position * step + start;
            if (GlucoseUnit.isSame(numberMode, 2)) {
                value = NetworkUtils.toMmol(value);
            }

            return MathUtils.formatNumber(value, pattern);
        }
        return null;
    }

    /** The label at position, under the name NewPlanFragment calls. */
    public CharSequence formatValue(int position) {
        return getLabel(position);
    }

    @Override
    public int getCount() {
        // Integer division drops a partial last step: start 40, end 52 and step 5 give 3 entries,
        // 40 to 50. A step of 0 throws ArithmeticException.
        return (end - start) / step + 1;
    }

}
