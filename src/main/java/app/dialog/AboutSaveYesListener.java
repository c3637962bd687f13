/*
 * Handles the save prompt's "yes" button. It writes the switch state to DEMO_MODE and refreshes
 * the demo tab. It then makes that state the fragment's new baseline, so later leave checks see no
 * change. Finally it runs the pending action with R.string.yes and clears suppressTabChange.
 */
package app.dialog;

import android.content.DialogInterface;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;

import app.date.PrefsUtils;

public class AboutSaveYesListener implements DialogInterface.OnClickListener {

    public final AboutFragment owner;

    public final int tabIndex;

    public final Object tabArg;

    public AboutSaveYesListener(AboutFragment fragment, int pendingTab, Object tabTag) {
        this.owner = fragment;
        this.tabIndex = pendingTab;
        this.tabArg = tabTag;
    }

    public void onClick(DialogInterface dialog, int which) {
        PrefsUtils.savePreference(this.owner.getActivity(), "DEMO_MODE", this.owner.demoSwitch.isChecked());
        ((TDLinkActivity) this.owner.getActivity()).refreshDemoTab();
        this.owner.demoMode = this.owner.demoSwitch.isChecked();
        this.owner.finishPendingAction(this.tabIndex, R.string.yes, this.tabArg);
        this.owner.suppressTabChange = false;
    }
}
