/*
 * Handles the negative button of the About screen's save prompt. It only clears the fragment's
 * suppressTabChange flag, so tab changes can proceed again.
 */
package app.dialog;

import android.content.DialogInterface;

public class AboutCancelListener implements DialogInterface.OnClickListener {

    public final AboutFragment owner;

    public AboutCancelListener(AboutFragment fragment) {
        this.owner = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.suppressTabChange = false;
    }
}
