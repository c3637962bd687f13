/*
 * Handles the no choice for a TeleHealthSettingsFragment prompt. It snapshots the settings,
 * reloads them only for request code 4, and forwards the request code, R.string.no and extra to
 * onDialogAction.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

public class ConfirmNegativeListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final TeleHealthSettingsFragment owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.snapshotSettings();
        if (this.requestCode == 4) {
            this.owner.loadSettings();
        }
        this.owner.onDialogAction(this.requestCode, R.string.no, this.extra);
        // Cleared last, so onDialogAction still runs with tabSwitching in its prior state.
        this.owner.tabSwitching = false;
    }

    public ConfirmNegativeListener(TeleHealthSettingsFragment teleHealthSettingsFragment, int i, Object obj) {
        this.owner = teleHealthSettingsFragment;
        this.requestCode = i;
        this.extra = obj;
    }
}
