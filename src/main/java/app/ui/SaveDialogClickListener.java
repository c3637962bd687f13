package app.ui;

import android.content.DialogInterface;

import model.DiaryEntry;
import app.records.DiaryStore;

/**
 * Listener for the delete button of the edit dialog.
 *
 * @see PlanEditDialog
 */
public class SaveDialogClickListener implements DialogInterface.OnClickListener {
    public final PlanEditDialog owner;

    public SaveDialogClickListener(PlanEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Delete the entry.
        DiaryStore dao = owner.dao;
        DiaryEntry plan = owner.plan;
        // The entry's row is deleted by id. The deleted row count tells the listener whether the
        // delete succeeded.
        int numOfRecords = dao.diaryTable.deleteWhere(java.util.Collections.singletonMap("_id", String.valueOf(plan.id)));
        if (owner.planChangeListener != null) {
            // A null listener is skipped, so deletion still closes the dialog.
            owner.planChangeListener.onResult(null, numOfRecords > 0, null);
        }
        // Closes the edit dialog after the delete, whatever the outcome.
        owner.dismiss();
    }
}
