package app.listener;

import android.app.Dialog;

import model.DiaryEntry;

/**
 * Result of a plan or day dialog: changed tells whether anything was saved, entry is the edited
 * or picked entry (may be null).
 */
public interface DialogResultListener {
    /**
     * Check entry for null before use, whatever changed holds.
     */
    void onResult(Dialog dialog, boolean changed, DiaryEntry entry);
}
