/*
 * Click handler whose only effect is to set ignoreChanges to false on the owning
 * GlucoseTargetFragment; the clicked button index is not read.
 */
package app.dialog;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public final GlucoseTargetFragment owner;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.ignoreChanges = false;
    }

    public DialogDismissListener(GlucoseTargetFragment glucoseTargetFragment) {
        this.owner = glucoseTargetFragment;
    }
}
