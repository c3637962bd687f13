/*
 * Handles the "no" button of the routine settings prompt. It calls saveTimesSnapshot without
 * writing any time preference, passes the pending tab and tag to handleDialogResult with
 * R.string.no, and then clears suppressTabChange.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

public class SettingsNoListener implements DialogInterface.OnClickListener {

    public final DailyRoutinePreferenceFragment owner;

    public final int tabIndex;

    public final Object tabArg;

    public SettingsNoListener(DailyRoutinePreferenceFragment fragment, int pendingTab, Object tabTag) {
        this.owner = fragment;
        this.tabIndex = pendingTab;
        this.tabArg = tabTag;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.saveTimesSnapshot();
        this.owner.handleDialogResult(this.tabIndex, R.string.no, this.tabArg);
        this.owner.suppressTabChange = false;
    }
}
