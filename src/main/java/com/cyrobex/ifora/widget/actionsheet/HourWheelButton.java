/*
 * Turns a text view into a picker for one of three after-meal intervals, half an hour, one hour
 * and two hours. A tap opens a bottom sheet with a single wheel whose labels join
 * MathUtils.formatHours output with suffixes from a string array. Before the sheet shows, the
 * result listener can map the view's current text to a position through selectHour, and setSelHour
 * sets the position the wheel opens on. A click reports the position, and every close reports a
 * null wheel with -1.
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
import android.widget.TextView;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.wheel.WheelView;

import math.MathUtils;

import wheelevents.OnWheelChangedListener;

import wheeladapters.AbstractWheelAdapter;

public class HourWheelButton extends TextView {
    public HourWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is set in the constructor after field initializers have run, so
        // dismissListener and wheelListener already exist when it first fires.
        setOnClickListener(v -> {
            if (dialog == null) {
                dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
                dialog.setContentView(R.layout.actionsheet_wheel);
                dialog.setOnDismissListener(dismissListener);
                dialog.setCanceledOnTouchOutside(true);
            }

            if (resultListener != null) {
                String[] strItemHours = resultListener.getHourItems();
                // Only the first three hour items are checked, so getHourItems must return at
                // least three entries and getCurrentText must not return null. With no match,
                // selectHour is not called.
                for (int i = 0; i < 3; i++) {
                    if (resultListener.getCurrentText().equals(strItemHours[i])) {
                        resultListener.selectHour(i);
                        break;
                    }
                }
            }

            wheel = dialog.findViewById(R.id.wv_time_slot);
            HourAdapter adapter = (HourAdapter) wheel.getViewAdapter();
            // The adapter is built once and kept on the reused sheet's wheel, so its three labels
            // stay as they were first formatted.
            if (adapter == null) {
                String[] source = getResources().getStringArray(R.array.after_meal_hours);
                String[] hours = new String[]{
                        MathUtils.formatHours(getContext(), 0.5f) + source[0],
                        MathUtils.formatHours(getContext(), 1f) + source[1],
                        MathUtils.formatHours(getContext(), 2f) + source[2]
                };
                adapter = new HourAdapter(getContext(), hours);
                wheel.setViewAdapter(adapter);
                wheel.setVisibleItems(3);
            }

            // selectedHour starts at 0, so without setSelHour the wheel opens on the half-hour
            // entry; a negative value leaves the wheel where it was.
            if (adapter.getItemsCount() > 0 && selectedHour >= 0) {
                wheel.setCurrentItem(selectedHour);
            }

            if (wheel.getClickingListeners().size() <= 0) {
                wheel.clickingListeners.add(wheelListener);
            }
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; //动画
            dialog.show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        });
    }

    public Dialog dialog;
    public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

        public void onItemClicked(WheelView wheel, int newValue) {
            if (newValue < wheel.getViewAdapter().getItemsCount()) {
                // A click on the current position reports nothing but still closes the sheet.
                if (newValue != selectedHour) {
                    if (resultListener != null) {
                        resultListener.onResult(wheel, newValue);
                    }
                }
                dialog.dismiss();
            }
        }
    };

    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                // Sent on every close, also right after a result, so the listener sees -1 as the
                // sheet having closed.
                resultListener.onResult(null, -1);
            }
        }
    };

    public HourWheelButton.OnHourResultListener resultListener;
    public WheelView wheel;
    public int selectedHour;

    public void setOnResultListener(OnHourResultListener listener) {
        this.resultListener = listener;
    }

    public interface OnHourResultListener {
        String[] getHourItems();

        String getCurrentText();

        void selectHour(int position);

        void onResult(WheelView wheel, int newValue);
    }

    public void setSelHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public class HourAdapter extends AbstractWheelAdapter {
        public String[] values;

        public HourAdapter(Context context, String[] strItemHours) {
            super(context, R.layout.note_wheel_widget_item, 0);
            values = strItemHours;
            itemTextResourceId = R.id.tv_content;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return values.length;
        }

        @Override
        public CharSequence getItemText(int index) {
            return values[index];
        }
    }
}
