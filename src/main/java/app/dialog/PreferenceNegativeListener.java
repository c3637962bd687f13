/*
 * Handles the no choice for a ManualImportFragment dialog. It snapshots settings, passes the
 * request code, R.string.no and extra to handleDialogResult, then clears tabSwitching. Unlike
 * PreferenceYesListener it skips saveSelectedDevice, so no device selection is stored.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.preference.ManualImportFragment;

public class PreferenceNegativeListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final ManualImportFragment owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.snapshotSettings();
        this.owner.handleDialogResult(this.requestCode, R.string.no, this.extra);
        this.owner.tabSwitching = false;
    }

    public PreferenceNegativeListener(ManualImportFragment manualImportFragment, int i, Object obj) {
        this.owner = manualImportFragment;
        this.requestCode = i;
        this.extra = obj;
    }
}
