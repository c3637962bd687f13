/*
 * Lets the user choose one of the phone's paired Bluetooth meters for manual import, remembers the
 * choice in preferences and passes the chosen meter's address to the host activity. When the
 * adapter is enabled, onCreateView starts a DeviceSearchThread. The thread reports through
 * numbered messages to MeterMessageHandler, which shows or hides the spinner, reports errors and
 * loads the saved or first device into currentSettings. savedSettings is a snapshot of
 * currentSettings taken after loading and after saving, and hasUnsavedChanges compares the two.
 * Leaving, by the back button or when Bluetooth is unusable, goes through
 * showUnsavedChangesDialog, which either asks first or calls handleDialogResult directly.
 */
package com.cyrobex.ifora.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.ImportActivity;
import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.widget.actionsheet.ManualImportWheelButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import exceptions.BluetoothNotSupportedException;

import app.ui.StringResultListener;

import app.dialog.ActivityProvider;
import app.dialog.PreferenceDismissListener;
import app.dialog.PreferenceNegativeListener;
import app.dialog.PreferenceYesListener;

import app.date.PrefsUtils;

import network.NetworkUtils;

/**
 * 手動匯入偏好設定
 *
 */
public class ManualImportFragment extends Fragment
{
    /**
     * 清單按鈕
     */
    public ManualImportWheelButton manualImportButton;
    /**
     * 啟動匯入資料
     */
    public TextView importTextView;
    /**
     * 回上一頁
     */
    public ImageButton backButton;

    /**
     * Set true by the handler when the search found a supported meter. onCreateView starts a
     * search only while this is false, and resets it to false either way.
     */
    public boolean hasPairedMeter;

    public ProgressDialog progressDialog;
    /**
     * Written by the search thread and read on the main thread by the handler and the wheel
     * button. It holds every paired device, not only those that passed the meter filter.
     */
    public List<BluetoothDevice> pairedDevices;

    /**
     * Created in onCreateView on the main thread, so messages sent from the search thread are
     * handled on that thread.
     */
    public MeterMessageHandler messageHandler;

    /**
     * Cleared by the handler once a search ends, so the next onCreateView builds a fresh thread.
     */
    public DeviceSearchThread searchThread;

    /**
     * Device the user has currently picked, as "name/address" under the key MANUAL_IMPORT_DEVICE.
     * It is null until the first search result arrives.
     */
    public HashMap<String, String> currentSettings;

    /**
     * Copy of currentSettings as last loaded or saved; hasUnsavedChanges compares against it.
     */
    public HashMap<String, String> savedSettings;

	/*
     * 儲存使用者自行編輯檢視(AlertDialog)
	 */
    public AlertDialog confirmDialog;

    /**
     * Set while the confirm dialog is shown and around the tab change made in handleDialogResult.
     */
    public boolean tabSwitching;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.setting_manual_import, container, false);

        backButton = (ImageButton) v.findViewById(R.id.btn_back);

        manualImportButton = (ManualImportWheelButton) v.findViewById(R.id.preference_manual_import);
        importTextView = (TextView) v.findViewById(R.id.tv_import);

        backButton.setOnClickListener(this.backClickListener);

        manualImportButton.setOnResultListener(deviceSelectedListener);
        importTextView.setOnClickListener(this.importClickListener);

        this.messageHandler = new MeterMessageHandler(this);


        BluetoothAdapter bluetoothAdapter = NetworkUtils.getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // A disabled adapter only raises the prompt flag, then falls through to the same
                // leave path as a missing adapter at the end of the method.
                TDLinkActivity.bluetoothPromptPending = true;
            } else {
                // The search starts only if no meter had been found yet. Either way the flag is
                // reset, to be set again by the handler.
                boolean tmp = this.hasPairedMeter;
                this.hasPairedMeter = false;

                if (!tmp) {
                    // A Java thread that has run cannot be started again, so a new one is built
                    // when the old one is gone or terminated.
                    if (this.searchThread == null || this.searchThread.getState() == Thread.State.TERMINATED) {
                        this.searchThread = new DeviceSearchThread();
                    }
                    this.searchThread.start();
                }
                return v;
            }
        }

        //no usable bluetooth adapter, same as press back button
        this.showUnsavedChangesDialog(1, null);

        return v;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes dialogs that would otherwise outlive the paused fragment. The confirm dialog is
        // closed only while an import is running.
        if (manualImportButton.dialog != null)
        {
            manualImportButton.dialog.dismiss();
        }
        if (ImportActivity.importInProgress && confirmDialog != null)
        {
            confirmDialog.dismiss();
        }
    }


    /**
     * Runs off the main thread and reports only through messageHandler. It sends 3 first to show
     * the spinner, then 0 with the list, or 4 when nothing is paired. It sends 2 when Bluetooth is
     * unsupported and 1 on any other failure.
     */
    public class DeviceSearchThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                messageHandler.sendEmptyMessage(3);
                Bundle bundle = new Bundle();
                List<String> displayDeviceList;


                pairedDevices = NetworkUtils.getPairedDevices();
                displayDeviceList = new ArrayList<String>();

                Locale locale = ManualImportFragment.this.getActivity()
                    .getResources().getConfiguration().locale;

                // Keeps devices whose lower-cased name passes isSupportedMeter, formatted as
                // "name/address"; unnamed devices are skipped.
                for (BluetoothDevice device : pairedDevices)
                    if (device.getName() != null
                        && NetworkUtils.isSupportedMeter(device.getName().toLowerCase(locale))
                        )
                    {
                        displayDeviceList.add(device.getName() + "/" + device.getAddress());
                    }

                // The test counts all paired devices, so message 0 is sent with an empty list when
                // devices are paired but none passes the filter.
                if (pairedDevices.size() > 0) {
                    Message message = messageHandler.obtainMessage(0);
                    bundle.clear();
                    bundle.putStringArrayList("PAIRED_METER", (ArrayList<String>) displayDeviceList);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(4);
                }
            } catch (BluetoothNotSupportedException e) {
                Log.e(ManualImportFragment.class.getName(), "not support bluetooth", e);
                messageHandler.sendEmptyMessage(2);
            } catch (Exception e) {
                Log.e(ManualImportFragment.class.getName(), "get paried meter error", e);
                messageHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Holds the fragment weakly and drops every message once the fragment or its activity is gone,
     * so a late search result does not touch a detached screen.
     */
    public class MeterMessageHandler extends Handler
    {
        public final WeakReference<ManualImportFragment> activityRef;

        public MeterMessageHandler(ManualImportFragment paramPreferenceActivity)
        {
            this.activityRef = new WeakReference<ManualImportFragment>(paramPreferenceActivity);
        }


        @Override
        public void handleMessage(Message message)
        {
            ManualImportFragment activity = activityRef.get();
            if (activity != null && activity.getActivity() != null) {
                switch (message.what) {
                    case 0:           //get paired meter
                        // Each entry is "name/address" as built by the search thread. Splitting on
                        // "/" gives the name at index 0 and the address at index 1.
                        ArrayList<String> deviceList =
                            message.getData().getStringArrayList("PAIRED_METER");

                        CharSequence[] displayDevice = null, actualDevice = null;
                        ArrayList<String> displayDeviceList = null;
                        ArrayList<String> actualDeviceList = null;

                        // An empty list leaves both arrays null, which below marks the search as
                        // having found no meter.
                        if (deviceList.size() > 0) {
                            Locale locale = activity.getActivity().getResources()
                                .getConfiguration().locale;
                            displayDeviceList = new ArrayList<String>();
                            actualDeviceList = new ArrayList<String>();
                            String[] deviceNames;

                            for (String device : deviceList) {
                                deviceNames = device.split("/");
                                displayDeviceList.add(deviceNames[0] + "/"
                                    + deviceNames[1]);
                                actualDeviceList.add(deviceNames[1].toLowerCase(locale));
                            }

                            if (displayDeviceList.size() > 0) {
                                displayDevice = new CharSequence[displayDeviceList
                                    .size()];
                                displayDeviceList.toArray(displayDevice);
                            }
                            if (actualDeviceList.size() > 0) {
                                actualDevice = new CharSequence[actualDeviceList
                                    .size()];
                                actualDeviceList.toArray(actualDevice);
                            }
                        }

                        dismissProgress(activity);

                        // Forget the finished thread so onCreateView creates a new one next time.
                        if (ManualImportFragment.this.searchThread != null) {
                            ManualImportFragment.this.searchThread = null;
                        }

                        // Both arrays are null together, only for an empty list; the user is then
                        // asked to pair a meter.
                        if (displayDevice == null || actualDevice == null) {
                            activity.hasPairedMeter = false;
                            showMessageDialog(activity, activity.getActivity().getString(R.string.bluetooth_need_to_pair));
                        } else {
                            activity.hasPairedMeter = true;
                        }

                        // Starts a fresh selection. The loop below looks for the preference value
                        // among all paired devices, comparing "name/address" without regard to
                        // case. It falls back to index 0 when the value is empty or unmatched.
                        ManualImportFragment.this.currentSettings = new HashMap<String, String>();

                        String savedDevice =
                            PrefsUtils
                                .getPreference(ManualImportFragment.this.getActivity(),
                                    "MANUAL_IMPORT_DEVICE", "").toString();

                        int selectedDevice = 0;

                        if (savedDevice.length() > 0) {
                            BluetoothDevice device;
                            for (int i = 0; i < pairedDevices.size(); i++) {
                                device = pairedDevices.get(i);
                                if ((device.getName() + "/" + device
                                    .getAddress()).equalsIgnoreCase(savedDevice)) {
                                    selectedDevice = i;
                                    break;
                                }
                            }
                        }

                        // Example: a saved value matching the third paired device gives index 2,
                        // and the button shows that device. With no saved value the button shows
                        // the first paired device.
                        BluetoothDevice device = pairedDevices.get(selectedDevice);
                        savedDevice = device.getName() + "/" + device.getAddress();
                        ManualImportFragment.this.currentSettings.put("MANUAL_IMPORT_DEVICE", savedDevice);
                        manualImportButton.setText(savedDevice);
                        // Snapshot right after loading, so a freshly loaded screen reports no
                        // unsaved changes.
                        snapshotSettings();

                        break;
                    case 1:           //error
                    case 2:           //not support bluetooth
                        // Errors and missing Bluetooth support both show the same not-supported
                        // message.
                        activity.hasPairedMeter = false;
                        dismissProgress(activity);
                        showMessageDialog(activity, activity.getActivity()
                            .getString(R.string.android_device_not_support_bluetooth));
                        break;
                    case 3:           //searching
                        // The dialog is built once and reused on later searches. The user cannot
                        // cancel it; only the handler dismisses it.
                        if (activity.progressDialog == null) {
                            activity.progressDialog = new ProgressDialog(activity
                                .getActivity());
                        }

                        activity.progressDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        activity.progressDialog.setMessage(activity.getActivity()
                            .getString(R.string.search_meter_please_wait));
                        activity.progressDialog.setCancelable(false);
                        activity.progressDialog.show();
                        break;
                    case 4:           //no paired device
                        activity.hasPairedMeter = false;
                        dismissProgress(activity);
                        showMessageDialog(activity, activity.getActivity().getString(R.string.bluetooth_need_to_pair));

                        if (ManualImportFragment.this.searchThread != null) {
                            ManualImportFragment.this.searchThread = null;
                        }
                        break;
                }
            }
        }


        public final void dismissProgress(ManualImportFragment activity)
        {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        }


        public final void showMessageDialog(ManualImportFragment activity, String message)
        {
            // Shown in the child fragment manager of the fragment tagged FRAGMENT_SETTING, which
            // must exist in the activity.
            ManualImportPreference.MessageDialog.newInstance(message).show(activity.getActivity()
                    .getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING").getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }
    }


    /**
     * Feeds the wheel button the current text and the full paired device list. A pick is recorded
     * in currentSettings only; nothing reaches preferences until saveSelectedDevice runs.
     */
    public ManualImportWheelButton.OnDeviceResultListener deviceSelectedListener = new ManualImportWheelButton.OnDeviceResultListener()
    {
        @Override
        public String getSelectedText()
        {
            return manualImportButton.getText().toString();
        }

        @Override
        public List<BluetoothDevice> getDevices()
        {
            return pairedDevices;
        }

        @Override
        public void onDeviceSelected(ManualImportWheelButton v,
            BluetoothDevice device)
        {
            // A pick with a null source view is ignored.
            if (v != null) {
                String savedDevice = device.getName() + "/" + device.getAddress();
                manualImportButton.setText(savedDevice);
                ManualImportFragment.this.currentSettings.put("MANUAL_IMPORT_DEVICE", savedDevice);

            }
        }
    };

    public OnClickListener importClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Unsaved picks are written to preferences before the import starts.
            if (hasUnsavedChanges())
            {
                saveSelectedDevice(ManualImportFragment.this);
            }

            // Example: "Meter/aa:bb:cc:dd:ee:ff" is upper-cased and cut after the first slash,
            // giving "AA:BB:CC:DD:EE:FF". Text of "N/A" or empty text starts nothing. The host
            // activity must implement StringResultListener to receive the address.
            String meter = manualImportButton.getText().toString().toUpperCase(Locale.US);
            if (meter.contains("/") && !meter.equals("N/A"))
            {
                meter = meter.substring(meter.indexOf('/') + 1);
            }
            if (!meter.equals("N/A") && !TextUtils.isEmpty(meter))
            {
                ((StringResultListener)ManualImportFragment.this.getActivity()).onResult(meter);
            }
        }
    };

    /**
     * Writes the device in currentSettings to preferences and takes a new snapshot, so
     * hasUnsavedChanges is false afterwards. currentSettings must already hold the key.
     */
    public static void saveSelectedDevice(ManualImportFragment activity)
    {
        PrefsUtils.savePreference(activity.getActivity(),
                "MANUAL_IMPORT_DEVICE", activity.currentSettings
                        .get("MANUAL_IMPORT_DEVICE").toString());
        activity.snapshotSettings();
    }

    public OnClickListener backClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showUnsavedChangesDialog(1, null);
        }
    };

    /**
     * requestCode 1 leaves the screen by clearing ActivityProvider. Codes 2 and 3 are tab changes,
     * where data is the target tab tag and resultCode is the string id of the pressed button;
     * cancel sends the user back to TAB_SETTING.
     */
    public final void handleDialogResult(int requestCode, int resultCode, Object data)
    {
        switch (requestCode) {
            case 1:
                ActivityProvider.getInstance().clear();
                break;

            case 2:
            case 3:
                TDLinkActivity tdlinkActivity = (TDLinkActivity) getActivity();
                TabHost tabHost = tdlinkActivity.tabHost;
                if (tabHost != null) {
                    if (resultCode == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // tabSwitching is true only for the duration of the tab change call.
                        tabSwitching = true;

                        ActivityProvider.getInstance().clear();
                        tabHost.setCurrentTabByTag(data.toString());
                        tabSwitching = false;
                    }
                }
                break;
        }
    }

    /**
     * 回上一個 View 或 詢問者
     */
    public void showUnsavedChangesDialog(int requestCode, Object data)
    {
        // Without changes, no dialog appears and the request is handled as if "no" was pressed. If
        // Bluetooth is unusable at creation, both maps are still null, so requestCode 1 clears
        // ActivityProvider at once.
        if (hasUnsavedChanges()) {
            String alertMessage = getString(R.string.saveandleave);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(requestCode == 1 ? R.string.preference_title_manual_import : R.string.tab_setting).setMessage(alertMessage)
                .setPositiveButton(R.string.yes,
                    new PreferenceYesListener(this, requestCode, data));

            builder.setNegativeButton(R.string.cancel, new PreferenceDismissListener(this));

            builder.setNeutralButton(R.string.no, new PreferenceNegativeListener(this, requestCode, data));

            // Keep the dialog so onPause can dismiss it.
            tabSwitching = true;
            //set dialog field,so we can cancel or dismiss it
            confirmDialog = builder.show();
        } else {
            handleDialogResult(requestCode, R.string.no, data);
        }
    }

    /**
     * Copies only the device entry into a new map, so later puts into currentSettings leave the
     * snapshot unchanged. A null currentSettings gives a null snapshot.
     */
    public final void snapshotSettings()
    {
        if (currentSettings != null) {
            savedSettings = new HashMap<String, String>();
            savedSettings.put("MANUAL_IMPORT_DEVICE", currentSettings.get("MANUAL_IMPORT_DEVICE"));
        } else {
            savedSettings = null;
        }

    }


    /**
     * 判斷是否更動手動匯入設定
     *
     * @return 是否更動設定
     */
    public boolean hasUnsavedChanges() {
        // savedSettings must be non-null whenever currentSettings is; the handler sets both
        // together. Two null device values compare equal under TextUtils.equals.
        if (currentSettings != null) {
            if (!TextUtils.equals(savedSettings.get("MANUAL_IMPORT_DEVICE"), currentSettings
                .get("MANUAL_IMPORT_DEVICE"))) {
                return true;
            }
        } else if (savedSettings != null) {
            return true;
        }
        return false;
    }

}
