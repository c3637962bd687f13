package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.date.PrefsUtils;
import app.plan.RecordRepository;
import com.cyrobex.ifora.MonitorMeterConnectionService;
import com.cyrobex.ifora.R;
import ui.SearchMeterDialog;

/**
 * The meter settings dialog: lists the paired meters (BLE_PAIRED_METER_NAME_i / _ADDR_i, slots 0 to
 * 9), searches for a new one and asks whether to save it. Saving stores the slots and has the
 * listening service reload them, so listening finds the new meter.
 */
public class AppState extends DialogFragment {

    public static final int SLOTS = 10;
    /** Set while the meter settings need the link to themselves; listening does not start then. */
    public static boolean listeningSuspended;
    public static int pairedCount;

    /** The settings screen that opened this dialog. */
    public Fragment parentSettings;
    public boolean openedFromSettings;
    public SearchMeterDialog searchDialog;
    public String pendingMeter;
    public int selectedIndex;
    public Map<String, String> pairedNames = new HashMap<>();
    public Map<String, String> pairedAddresses = new HashMap<>();
    public final PairedStore pairedStore = new PairedStore();
    public AlertDialog dialog;

    /** A meter found by the search is put in the next free slot and offered for saving. */
    public SearchMeterDialog.SearchMeterListener meterListener = new SearchMeterDialog.SearchMeterListener() {
        @Override
        public void onMeterFound(final BluetoothDevice device) {
            // The search may report from another thread. The maps and dialogs are only touched on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addPairing(device);
                }
            });
        }
    };

    /** Tells the listening service to reload the paired meters. */
    public class PairedStore {
        public void save(Map<String, String> slots) {
            // Counts filled address slots in the given map. The slot values are not written here.
            int count = 0;
            for (int i = 0; i < SLOTS; i++) {
                if (!TextUtils.isEmpty(slots.get("BLE_PAIRED_METER_ADDR_" + i))) {
                    count++;
                }
            }
            pairedCount = count;
            // getActivity() is null once detached; the service is then not told.
            Context context = getActivity();
            if (context != null) {
                // Calling startService on a running service delivers a new start, which makes it
                // reload the slots.
                context.startService(new Intent(context, MonitorMeterConnectionService.class));
            }
        }
    }

    public static String nameKey(int slot) {
        return "BLE_PAIRED_METER_NAME_" + slot;
    }

    public static String addressKey(int slot) {
        return "BLE_PAIRED_METER_ADDR_" + slot;
    }

    /** Meters stored in the paired slots. */
    public static int getStoredMeterCount(Context context) {
        int count = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (!TextUtils.isEmpty(String.valueOf(PrefsUtils.getPreference(context, addressKey(i), "")))) {
                count++;
            }
        }
        return count;
    }

    public static int getMeterCount(Context context) {
        return getStoredMeterCount(context);
    }

    public static int getPairedMeterCount() {
        return pairedCount;
    }

    /** Readings stored so far (0 before the record store is opened). */
    public static int getRecordCount() {
        return RecordRepository.instance == null ? 0 : RecordRepository.instance.countRecords(1, false);
    }

    /** Back to the stored pairings once the help above the dialog has closed. */
    public void reset() {
        refreshPairings();
    }

    /** Reloads the slots from the preferences, dropping a pairing that was not saved. */
    public void refreshPairings() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        pairedNames.clear();
        pairedAddresses.clear();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            // All ten keys are put even when empty, so addPairing sees "" for a free slot.
            String name = String.valueOf(PrefsUtils.getPreference(context, nameKey(i), ""));
            String address = String.valueOf(PrefsUtils.getPreference(context, addressKey(i), ""));
            pairedNames.put(nameKey(i), name);
            pairedAddresses.put(addressKey(i), address);
            if (!TextUtils.isEmpty(address)) {
                names.add(TextUtils.isEmpty(name) ? address : name);
            }
        }
        // The count comes from the preferences, so a pending, unsaved meter is not included.
        pairedCount = names.size();
        if (dialog != null) {
            dialog.setMessage(names.isEmpty() ? "" : TextUtils.join("\n", names));
        }
    }

    /**
     * Puts the meter in its own slot if it is paired already, else in the first free one, and asks
     * whether to save.
     */
    public void addPairing(BluetoothDevice device) {
        int slot = -1;
        // A meter already paired keeps its slot (MAC compared case-insensitively); otherwise it
        // takes the first empty one. With all ten slots taken, nothing is asked.
        for (int i = 0; i < SLOTS && slot < 0; i++) {
            if (device.getAddress().equalsIgnoreCase(pairedAddresses.get(addressKey(i)))) {
                slot = i;
            }
        }
        for (int i = 0; i < SLOTS && slot < 0; i++) {
            if (TextUtils.isEmpty(pairedAddresses.get(addressKey(i)))) {
                slot = i;
            }
        }
        if (slot < 0 || getActivity() == null) {
            return;
        }
        // The maps hold the new meter before the answer; refreshPairings reloads from the
        // preferences and drops it if it was not saved.
        pairedNames.put(nameKey(slot), device.getName());
        pairedAddresses.put(addressKey(slot), device.getAddress());
        // Not cancelable, so the user must answer yes or no.
        new AlertDialog.Builder(getActivity())
                .setTitle(device.getName())
                .setMessage(R.string.meter_save_pairing)
                .setPositiveButton(R.string.yes, new BlePairingSaveListener(this, 2, device))
                .setNegativeButton(R.string.no, new PairingCancelListener(this, 2, device))
                .setCancelable(false)
                .show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty message at creation keeps the message view in the layout, so refreshPairings
        // can fill it later.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.meter_settings_title)
                .setMessage("")
                .setPositiveButton(R.string.meter_search, null)
                .setNegativeButton(R.string.ok, new EmptyClickListener(this))
                .create();
        // The buttons exist only once the dialog is shown, so the search handler is attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The search button keeps the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        new SearchMeterRunnable(AppState.this).run();
                    }
                });
            }
        });
        refreshPairings();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        super.onDismiss(d);
        // Stops a running search so scanning does not go on after the dialog is gone.
        if (searchDialog != null) {
            searchDialog.stopSearch();
        }
    }
}
