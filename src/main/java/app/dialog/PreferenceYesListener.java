/*
 * Handles the yes choice for a ManualImportFragment dialog. It stores the selected device through
 * the static saveSelectedDevice, snapshots settings, passes the request code, R.string.yes and
 * extra to handleDialogResult, and clears tabSwitching.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.preference.ManualImportFragment;

public class PreferenceYesListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final ManualImportFragment owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Saved before snapshotSettings, so the snapshot is taken after the device is stored.
        ManualImportFragment.saveSelectedDevice(this.owner);
        this.owner.snapshotSettings();
        this.owner.handleDialogResult(this.requestCode, R.string.yes, this.extra);
        this.owner.tabSwitching = false;
    }

    public PreferenceYesListener(ManualImportFragment manualImportFragment, int i, Object obj) {
        this.owner = manualImportFragment;
        this.requestCode = i;
        this.extra = obj;
    }
}
