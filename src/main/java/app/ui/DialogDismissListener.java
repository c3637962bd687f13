/*
 * Click listener that only dismisses the dialog it is attached to; the fragment passed to the
 * constructor is not used.
 */
package app.ui;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public DialogDismissListener(GettingStartedFragment gettingStartedFragment) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
