/*
 * Turns a non-editable text field into a picker over a caller-supplied list of strings, shown on a
 * single wheel in a bottom sheet. Each tap first calls onOpen on the result listener, which can
 * supply the list and current value. The tap then reuses or replaces the wheel adapter and moves
 * the wheel to the current value. A click sends the picked text to onResult, and every close sends
 * onResult with two nulls.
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

import java.util.List;

import wheelevents.OnWheelChangedListener;

import wheeladapters.AbstractWheelAdapter;

public class ListWheelButton extends EditText {
    public ListWheelButton selfView;
    /**
     * Must be non-null by the time the sheet opens, since it is searched and wrapped without a
     * check.
     */
    public List<String> list;
    public Object value;
    public Dialog dialog;
    /**
     * Field initializers, including clickListener declared below, run before this body, so
     * setOnClickListener receives a non-null listener.
     */
    public ListWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        this.selfView = this;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog == null) {
                dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
                dialog.setContentView(R.layout.actionsheet_wheel);
                dialog.setOnDismissListener(dismissListener);
                dialog.setCanceledOnTouchOutside(true);
            }

            if (resultListener != null) {
                // Called before the adapter is used, so the listener can call setList and setValue
                // here. The adapter is rebuilt whenever a different list has been set.
                resultListener.onOpen(selfView);
            }

            wheel = dialog.findViewById(R.id.wv_time_slot);
            ListAdapter adapter = (ListAdapter) wheel.getViewAdapter();
            // The check is by reference: a new list object always rebuilds the adapter, while the
            // same list object, even after edits, keeps the old adapter.
            if (adapter == null || adapter.items != list) {
                adapter = new ListAdapter(getContext(), list);
                wheel.setViewAdapter(adapter);
                wheel.setVisibleItems(3);
            }

            // Positioning uses equals against the entries, so a String value equal to an entry
            // moves the wheel. An Integer never equals a String entry and leaves the current item
            // unchanged.
            if (adapter.getItemsCount() > 0 && list.indexOf(value) != -1) {
                wheel.setCurrentItem(list.indexOf(value));
            }

            if (wheel.getClickingListeners().size() <= 0) {
                wheel.clickingListeners.add(wheelListener);
            }
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; //动画
            dialog.show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    };

    public void setOnResultListener(OnListResultListener listener) {
        this.resultListener = listener;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public interface OnListResultListener {
        void onResult(ListWheelButton sender, Object result);

        void onOpen(ListWheelButton selfView);
    }

    public WheelView wheel;
    public OnListResultListener resultListener;
    public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

        public void onItemClicked(WheelView wheel, int newValue) {
            if (newValue < wheel.getViewAdapter().getItemsCount()) {
                String selectedValue= ((ListAdapter)wheel.getViewAdapter()).items.get(newValue).toString();
                // Only an Integer value is compared as text. For any other type the comparison is
                // against the empty string, so every non-empty pick is reported. A null value is
                // treated like any other non-Integer value.
                if (!selectedValue.equals((value instanceof Integer)?String.valueOf(value):"")) {
                    if (resultListener != null) {
                        resultListener.onResult(selfView, selectedValue);
                    }
                }
                // The sheet closes on every in-range click, whether or not a result was sent.
                dialog.dismiss();
            }
        }
    };

    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                // Also fires right after a pick, so the listener gets the picked text first and
                // then a null sender and result.
                resultListener.onResult(null, null);
            }
        }
    };

    public class ListAdapter extends AbstractWheelAdapter {
        public List<String> items;

        public ListAdapter(Context context, List<String> dataset) {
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
}
