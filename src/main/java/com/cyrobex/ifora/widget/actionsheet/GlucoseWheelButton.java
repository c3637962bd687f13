/*
 * Turns a non-editable text field into a picker for a glucose range. A tap opens a bottom sheet
 * with a minimum wheel and a maximum wheel over fixed steps from 60 to 300 in tens, shown as plain
 * numbers or as mmol text. The click listener reads the current pair of limits through the result
 * listener, fills the minimum wheel and calls updateMaxWheel. updateMaxWheel runs again each time
 * the minimum wheel stops scrolling, so the maximum wheel only offers larger values. A click on
 * either wheel reports the pair and closes the sheet, and every close also reports zeros to a set
 * listener.
 */
package com.cyrobex.ifora.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import app.util.ValueMappers;

import math.MathUtils;

import network.NetworkUtils;

import wheelevents.OnWheelChangedListener;
import wheelevents.OnWheelScrollListener;

import wheeladapters.AbstractWheelAdapter;

public class GlucoseWheelButton extends EditText {
    /**
     * Points to this view so the anonymous listeners can pass it as the sender and reach its
     * fields; it is set in the constructor, before any click can arrive.
     */
    public GlucoseWheelButton selfView;
    public WheelView minWheel;
    public WheelView maxWheel;
    /**
     * minValue and maxValue hold the limits read on the last open that found both paired buttons
     * above zero. On those opens minLimit, maxLimit and step become 60, 300 and 10, or their mmol
     * conversions. An open that finds no such pair leaves all five as they were.
     */
    public double minValue, maxValue, minLimit, maxLimit, step;
    /**
     * Parallel lists rebuilt on each open: index i holds 60 + 10·i as whole-number text in
     * normalValues and NetworkUtils.toMmol of it formatted as #0.0 in mmolValues, so each has 25
     * entries and index 2 is "80" in normalValues.
     */
    public List<String> normalValues, mmolValues;
    public boolean useMmol;
    public OnGlucoseResultListener resultListener;
    public Dialog dialog;
    /**
     * Runs on every close of the sheet, including the close that follows a pick, so the listener
     * gets its real values first and then a call with all zeros.
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onResult(selfView, 0, 0, 0.0, 0.0);
            }
        }
    };
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog == null) {
                // The sheet is created on the first tap and reused afterwards, which is why wheel
                // listeners are only attached while a wheel has none.
                dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
                dialog.setContentView(R.layout.actionsheet_wheel_2);
                dialog.setOnDismissListener(dismissListener);
                dialog.setCanceledOnTouchOutside(true);
            }
            if (resultListener != null) {
                double minValue = 0.0;
                double maxValue = 0.0;
                boolean hasLimitValue = true;
                // Each id in a low/high pair reads both buttons of its pair, so tapping either end
                // of the range loads the same two limits. Any other id, or a pair where either
                // value is zero or below, leaves the stored fields unchanged.
                switch (selfView.getId()) {
                    case R.id.et_ac_high:
                    case R.id.et_ac_low:
                        minValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_ac_low));
                        maxValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_ac_high));
                        if (minValue <= 0.0 || maxValue <= 0.0) {
                            hasLimitValue = false;
                        }
                        break;
                    case R.id.et_pc_high:
                    case R.id.et_pc_low:
                        minValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_pc_low));
                        maxValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_pc_high));
                        if (minValue <= 0.0 || maxValue <= 0.0) {
                            hasLimitValue = false;
                        }
                        break;
                    case R.id.et_sleep_high:
                    case R.id.et_sleep_low:
                        minValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_sleep_low));
                        maxValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_sleep_high));
                        if (minValue <= 0.0 || maxValue <= 0.0) {
                            hasLimitValue = false;
                        }
                        break;
                    case R.id.et_night_high:
                    case R.id.et_night_low:
                        minValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_night_low));
                        maxValue = ValueMappers.parseButtonValue(resultListener.findGlucoseButton(R.id.et_night_high));
                        if (minValue <= 0.0 || maxValue <= 0.0) {
                            hasLimitValue = false;
                        }
                        break;
                    default:
                        hasLimitValue = false;
                        break;
                }
                if (hasLimitValue) {
                    boolean mmolChecked = resultListener.isMmolSelected();
                    selfView.minValue = minValue;
                    selfView.maxValue = maxValue;
                    selfView.useMmol = mmolChecked;
                    selfView.minLimit = 60;
                    selfView.maxLimit = 300;
                    selfView.step = 10;
                    // With mmol chosen the 60, 300 and 10 bounds are passed through
                    // NetworkUtils.toMmol; minLimit later decides whether the stored minimum is
                    // used to position the minimum wheel.
                    if (mmolChecked) {
                        selfView.minLimit = NetworkUtils.toMmol(selfView.minLimit);
                        selfView.maxLimit = NetworkUtils.toMmol(selfView.maxLimit);
                        selfView.step = NetworkUtils.toMmol(selfView.step);
                    }
                }
            }

            // Clearing both adapters makes updateMaxWheel find no max adapter, so it seeds the
            // maximum from the stored maxValue instead of from where the wheel was left on the
            // previous open.
            if (minWheel != null && maxWheel != null) {
                minWheel.setViewAdapter(null);
                maxWheel.setViewAdapter(null);
            }

            minWheel = dialog.findViewById(R.id.wv_1);
            minWheel.label = getContext().getResources().getString(R.string.min);
            minWheel.labelTextSize = (int) getTextSize();
            normalValues = new ArrayList<>();
            mmolValues = new ArrayList<>();
            // The loop runs 60, 70, … 300, giving 25 entries; the two lists share indexes, which
            // the result code relies on to report both units for one pick.
            for (int i = 60; i <= 300; i += 10) {
                normalValues.add(MathUtils.formatNumber(i, "###"));
                mmolValues.add(MathUtils.formatNumber(NetworkUtils.toMmol(i), "#0.0"));
            }

            // No minimum filter and the largest entry dropped: the minimum wheel offers 60 to 290
            // (or their mmol texts), which leaves at least one larger value, 300, for the maximum
            // wheel.
            GlucoseWheelAdapter adapter = createAdapter(useMmol ? mmolValues : normalValues, 0.0, true);
            minWheel.setViewAdapter(adapter);
            minWheel.setVisibleItems(5);
            minWheel.setCurrentItem(0);
            if (adapter.getItemsCount() > 0) {
                // Below minLimit, including the zero default, the wheel stays on its first entry;
                // otherwise findItemIndex looks for an exact match and also falls back to index 0.
                if (minValue >= minLimit) {
                    minWheel.setCurrentItem(findItemIndex(adapter, minValue));
                }
                int minPosition = minWheel.getCurrentItem();
                // Indexing the full list with the wheel position works because the minimum adapter
                // starts at index 0 of that list.
                double minSelected = MathUtils.parseDouble(useMmol ? mmolValues.get(minPosition) : normalValues.get(minPosition));
                updateMaxWheel(minSelected);
            }

            // Listeners are attached only while the wheel has no click listeners, so reopening the
            // reused sheet does not register them twice.
            if (minWheel.getClickingListeners().size() <= 0) {
                minWheel.clickingListeners.add(wheelChangeListener);
                minWheel.scrollingListeners.add(wheelScrollListener);
            }
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
            dialog.show();
            // Gravity and layout are applied after show, pinning the sheet to the bottom edge at
            // full width and content height.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    };
    public OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
        @Override
        public void onItemClicked(WheelView wv, int newValue) {
            // Clicks past the last entry are ignored and leave the sheet open.
            if (newValue < wv.getViewAdapter().getItemsCount()) {
                // Picking the value already stored for the clicked wheel reports nothing; any
                // other value sends both wheels' current positions.
                double selectedVal = wv.getId() == R.id.wv_1 ? minValue : maxValue;
                if (MathUtils.parseDouble(((GlucoseWheelAdapter) wv.getViewAdapter()).items.get(newValue)) != selectedVal) {
                    GlucoseWheelAdapter minAdapter = (GlucoseWheelAdapter) minWheel.getViewAdapter();
                    GlucoseWheelAdapter maxAdapter = (GlucoseWheelAdapter) maxWheel.getViewAdapter();
                    if (resultListener != null) {
                        double minSelected = MathUtils.parseDouble(minAdapter.getItemText(minWheel.getCurrentItem()).toString());
                        double maxSelected = MathUtils.parseDouble(maxAdapter.getItemText(maxWheel.getCurrentItem()).toString());
                        // Each wheel's text is parsed, reformatted in the shown unit and found in
                        // the full list, turning a position in a filtered adapter back into a
                        // shared index. With minimum 100, 110 sits at maximum-adapter position 0
                        // but full index 5, so the listener gets 110 and mmolValues[5].
                        int minPosition = (useMmol ? mmolValues : normalValues)
                                .indexOf(useMmol ? MathUtils.formatNumber(minSelected, "#0.0") : MathUtils.formatNumber(minSelected, "###"));
                        int maxPosition = (useMmol ? mmolValues : normalValues)
                                .indexOf(useMmol ? MathUtils.formatNumber(maxSelected, "#0.0") : MathUtils.formatNumber(maxSelected, "###"));
                        resultListener.onResult(selfView,
                                Integer.valueOf(normalValues.get(minPosition)),
                                Integer.valueOf(normalValues.get(maxPosition)),
                                MathUtils.parseDouble(mmolValues.get(minPosition)),
                                MathUtils.parseDouble(mmolValues.get(maxPosition)));
                    }
                }
                // Every in-range click closes the sheet, whether or not a result was sent.
                dialog.dismiss();
            }
        }
    };
    public OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {}

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the minimum wheel drives a refill; stopping the maximum wheel changes nothing
            // until a click.
            if (wheel.getId() == R.id.wv_1) {
                double minSelected = MathUtils.parseDouble(useMmol ? mmolValues.get(wheel.getCurrentItem()) : normalValues.get(wheel.getCurrentItem()));
                updateMaxWheel(minSelected);
            }
        }
    };

    // Refills the maximum wheel with the values above the chosen minimum.
    public final void updateMaxWheel(double minValue) {
        // Looked up on each call because the maximum wheel field is still null on the first open.
        maxWheel = dialog.findViewById(R.id.wv_2);
        maxWheel.label = getContext().getResources().getString(R.string.max);
        maxWheel.labelTextSize = (int) getTextSize();
        // The current maximum comes from the wheel's existing adapter when there is one, else from
        // the stored maxValue, so moving the minimum keeps the previous maximum where it is still
        // offered.
        double maxSelected = maxWheel.getViewAdapter() != null ?
                MathUtils.parseDouble(((GlucoseWheelAdapter) maxWheel.getViewAdapter()).getItemText(maxWheel.getCurrentItem()).toString()) :
                maxValue;

        // Entries strictly above the minimum are kept, up to and including 300; a minimum of 100
        // gives 110 … 300. If the minimum's text is not in the list, the whole list is offered.
        GlucoseWheelAdapter adapter = createAdapter(useMmol ? mmolValues : normalValues, minValue, false);
        maxWheel.setViewAdapter(adapter);
        maxWheel.setVisibleItems(5);
        maxWheel.setCurrentItem(0);
        if (adapter.getItemsCount() > 0) {
            // A kept maximum below the new first entry, for instance 90 after the minimum moved to
            // 120, leaves the wheel on its first entry, 130.
            if (maxSelected >= MathUtils.parseDouble(adapter.getItemText(0).toString())) {
                maxWheel.setCurrentItem(findItemIndex(adapter, maxSelected));
            }
        }

        if (maxWheel.getClickingListeners().size() <= 0) {
            maxWheel.clickingListeners.add(wheelChangeListener);
            maxWheel.scrollingListeners.add(wheelScrollListener);
        }
    }

    public GlucoseWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        selfView = this;
    }

    public void setOnResultListener(OnGlucoseResultListener listener) {
        resultListener = listener;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public int findItemIndex(GlucoseWheelAdapter adapter, double value) {
        // Linear scan with exact double equality on the parsed text; it returns the first match,
        // and 0 also stands for no match.
        int position = 0;
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            String itemValue = (String) adapter.getItemText(i);
            if (Double.valueOf(MathUtils.parseDouble(itemValue)).doubleValue() == value) {
                position = i;
                break;
            }
        }
        return position;
    }

    // Takes the entries after the given minimum; optionally leaves out the largest one.
    public final GlucoseWheelAdapter createAdapter(List<String> dataset, double includeWithMinValue, boolean excludeBiggestValue) {
        List<String> values = new ArrayList<>();
        int minPosition = -1;
        // A minimum of zero or below skips the lookup and leaves minPosition at -1, so the copy
        // starts at index 0. The minimum is formatted in the shown unit so it matches the list's
        // text.
        if (includeWithMinValue > 0.0) {
            minPosition = dataset.indexOf(useMmol ? MathUtils.formatNumber(includeWithMinValue, "#0.0") : MathUtils.formatNumber(includeWithMinValue, "###"));
        }
        int i = minPosition + 1;
        // With excludeBiggestValue the last entry is left out; an empty dataset yields an empty
        // adapter.
        int maxPosition = excludeBiggestValue ? dataset.size() - 1 : dataset.size();
        for (; i < maxPosition; i++) {
            values.add(dataset.get(i));
        }
        return new GlucoseWheelAdapter(getContext(), values);
    }

    /**
     * Wheel adapter over a list of display strings; the click handler reads items directly to
     * parse the picked value.
     */
    public class GlucoseWheelAdapter extends AbstractWheelAdapter {
        public List<String> items;

        public GlucoseWheelAdapter(Context context, List<String> dataset) {
            super(context, R.layout.note_wheel_widget_item, 0);
            items = dataset;
            itemTextResourceId = R.id.tv_content;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public CharSequence getItemText(int index) {
            return items.get(index);
        }
    }

    /**
     * Callback supplied by the host: it locates paired buttons, reports the unit in use and
     * receives results, where a call with all zeros marks a closed sheet.
     */
    public interface OnGlucoseResultListener {
        void onResult(GlucoseWheelButton sender, int minLimitResult, int maxLimitResult, double minMmolResult, double maxMmolResult);

        GlucoseWheelButton findGlucoseButton(int resource);

        boolean isMmolSelected();
    }
}
