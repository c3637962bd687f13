/*
 * Runs a Bluetooth LE meter search behind a cancellable wait dialog. startSearch records the
 * wanted name, builds the ScanController once with this dialog as its DeviceListener, and turns
 * scanning on. onDeviceDiscovered drops unsupported or non-matching names. For the first match it
 * stops the search, dismisses the dialog and reports the device. The cancel button, onCancel and a
 * found meter all end in stopSearch.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import app.dialog.AppState;
import bluetooth.scan.ScanController;
import com.cyrobex.ifora.R;
import listener.DeviceListener;
import network.NetworkUtils;

/**
 * "Searching for the meter" dialog of the meter settings: scans for Bluetooth LE meters and hands
 * the first supported one (whose name contains the pending meter's name, if one is given) to the
 * listener.
 */
public class SearchMeterDialog extends DialogFragment implements DeviceListener {

    public interface SearchMeterListener {
        void onMeterFound(BluetoothDevice device);
    }

    public SearchMeterListener listener;
    /**
     * stopSearch sets this owner's searchDialog to null.
     */
    public AppState owner;
    public ScanController scanner;
    public String wantedName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.search_meter_please_wait)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSearch();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopSearch();
    }

    public void startSearch(String meterName) {
        wantedName = meterName;
        // The scanner is built and initialised only on the first call. Later calls reuse it and
        // only replace wantedName before scanning resumes.
        if (scanner == null) {
            scanner = new ScanController(BluetoothAdapter.getDefaultAdapter(), this);
            scanner.initScanner();
        }
        scanner.setScanning(true);
    }

    public void stopSearch() {
        if (scanner != null) {
            scanner.setScanning(false);
        }
        if (owner != null) {
            owner.searchDialog = null;
        }
    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
        String name = device.getName();
        // isSupportedMeter returns false for a null name, so name is non-null when it is
        // lower-cased. Both sides are lower-cased: wanted "FORA" accepts "fora x1".
        if (!NetworkUtils.isSupportedMeter(name)
                || (!TextUtils.isEmpty(wantedName) && !name.toLowerCase(Locale.US).contains(wantedName.toLowerCase(Locale.US)))) {
            return;
        }
        // Scanning is switched off before the dialog goes away and before the listener gets the
        // device.
        stopSearch();
        // The dialog is dismissed only while the fragment is attached. dismissAllowingStateLoss
        // also works after the activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        if (listener != null) {
            listener.onMeterFound(device);
        }
    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {
    }
}
