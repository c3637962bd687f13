/*
 * Handles the no choice for a GlucoseTargetFragment dialog. It calls saveSnapshot, passes the
 * request code, R.string.no and extra to handleLeaveChoice, and clears ignoreChanges. These are
 * the closing steps of GlucoseTargetSaveListener, with nothing written to preferences or storage.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

public class NegativeClickListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final GlucoseTargetFragment owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.saveSnapshot();
        this.owner.handleLeaveChoice(this.requestCode, R.string.no, this.extra);
        this.owner.ignoreChanges = false;
    }

    public NegativeClickListener(GlucoseTargetFragment glucoseTargetFragment, int i, Object obj) {
        this.owner = glucoseTargetFragment;
        this.requestCode = i;
        this.extra = obj;
    }
}
