/*
 * Turns a text field into a picker of Bluetooth devices. A tap asks the result listener for a
 * device list and the label of the current choice, then shows each device as name/address on a
 * single wheel in a bottom sheet. The wheel starts on the matching device, or else on the last
 * one. A click maps the picked label back to a device in the same list and hands it to
 * onDeviceSelected, while closing the sheet reports nothing.
 */
package com.cyrobex.ifora.widget.actionsheet;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.widget.edittext.AEditText;
import com.cyrobex.ifora.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import wheelevents.OnWheelChangedListener;

import wheeladapters.AbstractWheelAdapter;

public class ManualImportWheelButton extends AEditText {

    /**
     * Kept so the listeners can pass this view as the sender.
     */
    public ManualImportWheelButton selfView;
    public Dialog dialog;

    /**
     * Filled only from the listener on each tap; a listener must be set before the first tap,
     * because the label loop below walks this list without a null check.
     */
    public List<BluetoothDevice> devices;
    /**
     * Label of the current choice in name/address form, matched ignoring case.
     */
    public String selectedName;
    public ManualImportWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        selfView = this;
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
                selectedName = resultListener.getSelectedText();
                devices = resultListener.getDevices();
            }

            wheel = dialog.findViewById(R.id.wv_time_slot);
            // Device labels are built on each open from the devices just fetched, so the wheel's
            // indexes line up with the list.
            List<String> items = new ArrayList<>();
            for (BluetoothDevice device : devices) {
                // Labels join name and address with a slash; through string concatenation, a
                // device whose name is null shows as null/ followed by the address.
                items.add(device.getName() + "/" + device.getAddress());
            }
            DeviceAdapter adapter = new DeviceAdapter(getContext(), items);
            wheel.setViewAdapter(adapter);
            wheel.setVisibleItems(3);

            if (adapter.getItemsCount() > 0) {
                // Defaults to the last device, so with three devices and no label match the wheel
                // opens on index 2; the first case-insensitive match wins over later duplicates.
                int selectedItem = adapter.getItemsCount() - 1;

                for (int i = 0; i < devices.size(); i++) {
                    BluetoothDevice device = devices.get(i);
                    if ((device.getName() + "/" + device.getAddress()).equalsIgnoreCase(selectedName)) {
                        selectedItem = i;
                        break;
                    }
                }
                wheel.setCurrentItem(selectedItem);
            }

            // The sheet is reused, so the click listener is added only while the wheel has none.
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

    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Closing the sheet without a choice reports nothing.
        }
    };

    public void setOnResultListener(OnDeviceResultListener listener) {
        this.resultListener = listener;
    }

    public interface OnDeviceResultListener {
        void onDeviceSelected(ManualImportWheelButton sender, BluetoothDevice resultValue);

        String getSelectedText();

        List<BluetoothDevice> getDevices();
    }

    public WheelView wheel;
    public OnDeviceResultListener resultListener;
    public OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

        public void onItemClicked(WheelView wheel, int newValue) {
            if (newValue < wheel.getViewAdapter().getItemsCount()) {
                // The adapter holds labels, not devices, so the picked device is found by matching
                // that label against the devices fetched on this open, the same list the labels
                // came from.
                String dataStr = ((DeviceAdapter) wheel.getViewAdapter()).devices.get(newValue).toString();
                if (dataStr != selectedName) {
                    if (resultListener != null) {
                        // The first device whose label matches ignoring case is reported; with no
                        // listener nothing is sent, but the sheet still closes.
                        for (BluetoothDevice device : devices) {
                            String deviceStr = device.getName() + "/" + device.getAddress();
                            if (deviceStr.equalsIgnoreCase(dataStr)) {
                                resultListener.onDeviceSelected(selfView, device);
                                break;
                            }
                        }
                    }
                }
                dialog.dismiss();
            }
        }
    };

    /**
     * Wheel adapter whose devices list holds the name/address labels, not device objects.
     */
    public class DeviceAdapter extends AbstractWheelAdapter {
        public List<String> devices;

        public DeviceAdapter(Context context, List<String> dataset) {
            super(context, R.layout.note_wheel_widget_item, 0);
            devices = dataset;
            itemTextResourceId = R.id.tv_content;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return devices.size();
        }

        @Override
        public CharSequence getItemText(int index) {
            return devices.get(index);
        }
    }
}
