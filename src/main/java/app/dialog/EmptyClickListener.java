/*
 * Click handler that does nothing except check that its AppState owner is non-null, so a null
 * owner surfaces as a NullPointerException on click.
 */
package app.dialog;

import android.content.DialogInterface;

import java.util.Objects;

public class EmptyClickListener implements DialogInterface.OnClickListener {
    public final AppState owner;

    public EmptyClickListener(AppState appState) {
        this.owner = appState;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        AppState appState = this.owner;
        Objects.requireNonNull(appState);
    }
}
