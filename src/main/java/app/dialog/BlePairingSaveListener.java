/*
 * Handles a dialog button click by writing each indexed meter name and address pair from the
 * owner's maps into preferences and into one batch for pairedStore, then refreshing the owner's
 * pairing list. The owner's selectedIndex is recomputed in the same pass. Whether the owner is
 * dismissed afterward depends only on the request code given at construction.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Objects;

import unit.GlucoseUnit;
import app.date.PrefsUtils;
import app.util.ValueMappers;

/**
 * Persists every paired meter name and address slot, then refreshes the pairing list and, for some
 * request codes, calls dismiss.
 */
public class BlePairingSaveListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final AppState owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        AppState appState = this.owner;
        Objects.requireNonNull(appState);
        HashMap hashMap = new HashMap();
        // Runs over indices 0 to pairedNames.size() - 1, so address slots are read only for
        // indices that the name map's size covers; both keys for an index are built by
        // ValueMappers from a fixed prefix and the index.
        for (int i2 = 0; i2 < appState.pairedNames.size(); i2++) {
            String nameKey2 = ValueMappers.appendValueString(i2, ValueMappers.newStringBuilder("BLE_PAIRED_METER_NAME_"));
            String nameKey3 = ValueMappers.appendValueString(i2, ValueMappers.newStringBuilder("BLE_PAIRED_METER_ADDR_"));
            String str = appState.pairedNames.get(nameKey2);
            String str2 = appState.pairedAddresses.get(nameKey3);
            // TextUtils.isEmpty is true for null and "", so each named index overwrites
            // selectedIndex with index + 1. For example, names at 0 and 2 leave 3, and no names
            // leave it unchanged.
            if (!TextUtils.isEmpty(str)) {
                appState.selectedIndex = i2 + 1;
            }
            PrefsUtils.savePreference(appState.getActivity(), nameKey2, str);
            PrefsUtils.savePreference(appState.getActivity(), nameKey3, str2);
            hashMap.put(nameKey2, str);
            hashMap.put(nameKey3, str2);
        }
        // The map holds both keys for every index, so pairedStore gets the whole set in one save
        // after all preferences are written.
        appState.pairedStore.save(hashMap);
        appState.refreshPairings();
        this.owner.refreshPairings();
        AppState appState2 = this.owner;
        int i3 = this.requestCode;
        Objects.requireNonNull(appState2);
        // dismiss is called only when the request code maps to 0 through GlucoseUnit.ordinal.
        if (GlucoseUnit.ordinal(i3) == 0) {
            appState2.dismiss();
        }
        AppState appState3 = this.owner;
        Objects.requireNonNull(appState3);
    }

    public BlePairingSaveListener(AppState appState, int i, Object obj) {
        this.owner = appState;
        this.requestCode = i;
        this.extra = obj;
    }
}
