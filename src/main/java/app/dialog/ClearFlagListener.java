/*
 * Dialog button handler for DailyRoutinePreferenceFragment; it only resets that fragment's
 * suppressTabChange flag to false.
 */
package app.dialog;

import android.content.DialogInterface;

public class ClearFlagListener implements DialogInterface.OnClickListener {

    public final DailyRoutinePreferenceFragment owner;

    public ClearFlagListener(DailyRoutinePreferenceFragment fragment) {
        this.owner = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.suppressTabChange = false;
    }
}
