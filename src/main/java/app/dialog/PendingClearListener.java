/*
 * Dialog button handler for TeleHealthSettingsFragment; it only resets that fragment's
 * tabSwitching flag to false.
 */
package app.dialog;

import android.content.DialogInterface;

public class PendingClearListener implements DialogInterface.OnClickListener {

    public final TeleHealthSettingsFragment owner;

    public PendingClearListener(TeleHealthSettingsFragment fragment) {
        this.owner = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.tabSwitching = false;
    }
}
