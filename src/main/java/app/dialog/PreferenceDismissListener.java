/*
 * Click handler whose only effect is to clear tabSwitching on the owning ManualImportFragment, the
 * same flag that fragment's yes and no listeners clear last.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.preference.ManualImportFragment;

public class PreferenceDismissListener implements DialogInterface.OnClickListener {
    public final ManualImportFragment owner;

    public PreferenceDismissListener(ManualImportFragment manualImportFragment) {
        this.owner = manualImportFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.tabSwitching = false;
    }
}
