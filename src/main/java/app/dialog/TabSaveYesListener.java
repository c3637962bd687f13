/*
 * Handles the "yes" button of the TeleHealth settings prompt. It calls saveSettings, then
 * snapshotSettings, then onDialogAction with the pending tab, R.string.yes and the tag. Finally it
 * resets tabSwitching to false.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

public class TabSaveYesListener implements DialogInterface.OnClickListener {

    public final TeleHealthSettingsFragment owner;

    public final int tabIndex;

    public final Object tabArg;

    public TabSaveYesListener(TeleHealthSettingsFragment fragment, int pendingTab, Object tabTag) {
        this.owner = fragment;
        this.tabIndex = pendingTab;
        this.tabArg = tabTag;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.saveSettings();
        this.owner.snapshotSettings();
        this.owner.onDialogAction(this.tabIndex, R.string.yes, this.tabArg);
        this.owner.tabSwitching = false;
    }
}
