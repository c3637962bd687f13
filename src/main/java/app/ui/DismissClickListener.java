package app.ui;

import android.content.DialogInterface;

/**
 * Listener for when the edit dialog is dismissed (cancelled).
 *
 * @see PlanEditDialog
 */
public class DismissClickListener implements DialogInterface.OnClickListener {

    /**
     * The owner is accepted but not kept, because cancelling needs no dialog state.
     */
    public DismissClickListener(PlanEditDialog owner) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Nothing to do.
    }
}
