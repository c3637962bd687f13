/*
 * Runnable that makes sure the owner has a search dialog and then starts a search for the owner's
 * pendingMeter. The dialog is built, made non-cancelable, linked to the listener and owner, and
 * shown only while searchDialog is null.
 */
package app.dialog;

import ui.SearchMeterDialog;

public class SearchMeterRunnable implements Runnable {
    public final AppState owner;

    @Override // java.lang.Runnable
    public void run() {
        AppState appState = this.owner;
        // searchDialog is assigned before show, so any later run finds it non-null and skips
        // creation.
        if (appState.searchDialog == null) {
            appState.getActivity();
            SearchMeterDialog.SearchMeterListener searchMeterListener = this.owner.meterListener;
            SearchMeterDialog searchMeterDialog = new SearchMeterDialog();
            searchMeterDialog.listener = searchMeterListener;
            appState.searchDialog = searchMeterDialog;
            this.owner.searchDialog.setCancelable(false);
            AppState appState2 = this.owner;
            SearchMeterDialog searchMeterDialog2 = appState2.searchDialog;
            // The owner is set before show so the dialog can reach back to its owner once shown.
            searchMeterDialog2.owner = appState2;
            searchMeterDialog2.show(appState2.getFragmentManager(), "SearchMeterDialog");
        }
        AppState appState3 = this.owner;
        // Runs on every call, whether the dialog was just created or already existed.
        appState3.searchDialog.startSearch(appState3.pendingMeter);
    }

    public SearchMeterRunnable(AppState appState) {
        this.owner = appState;
    }
}
