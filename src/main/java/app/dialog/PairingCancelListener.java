package app.dialog;

import android.content.DialogInterface;

import java.util.Objects;

import unit.GlucoseUnit;

/**
 * Handles cancelling the pairing dialog: nothing is saved, the pairing list is refreshed from
 * stored state.
 */
public class PairingCancelListener implements DialogInterface.OnClickListener {

    public final Object extra;
    public final AppState owner;
    public final int requestCode;

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.refreshPairings();
        AppState appState = this.owner;
        int i2 = this.requestCode;
        Objects.requireNonNull(appState);
        // The same request code check as the save path, so dismiss runs after cancel exactly when it
        // would after save.
        if (GlucoseUnit.ordinal(i2) == 0) {
            appState.dismiss();
        }
        AppState appState2 = this.owner;
        Objects.requireNonNull(appState2);
    }

    public PairingCancelListener(AppState appState, int i, Object obj) {
        this.owner = appState;
        this.requestCode = i;
        this.extra = obj;
    }
}
