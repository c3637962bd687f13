/*
 * Handles the save prompt's "no" button. It makes the switch state the new baseline without
 * writing DEMO_MODE, runs the pending action with R.string.no, and then clears suppressTabChange.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;

public class AboutNeutralListener implements DialogInterface.OnClickListener {

    public final AboutFragment owner;

    public final int tabIndex;

    public final Object tabArg;

    public AboutNeutralListener(AboutFragment fragment, int pendingTab, Object tabTag) {
        this.owner = fragment;
        this.tabIndex = pendingTab;
        this.tabArg = tabTag;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.demoMode = this.owner.demoSwitch.isChecked();
        this.owner.finishPendingAction(this.tabIndex, R.string.no, this.tabArg);
        this.owner.suppressTabChange = false;
    }
}
