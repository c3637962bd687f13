/*
 * Dialog button handler that does nothing when pressed; its constructor does not keep the given
 * fragment.
 */
package app.dialog;

import android.content.DialogInterface;

public class NoopClickListener implements DialogInterface.OnClickListener {

    public NoopClickListener(DailyRoutinePreferenceFragment fragment) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
