package app.callback;

import app.bluetooth.BluetoothConnection;

/**
 * Implemented by the import host activity.
 */
public interface ImportHostCallback {
    /** The import service is bound and its import is running. */
    void onImportStarted();

    /** The import has ended and was confirmed: go back to the main screen. */
    void backToTdLink();

    /** Keep-screen-on no longer needed (an error is shown). */
    void allowScreenOff();

    /** The meter connection the import reads from. */
    BluetoothConnection getImportData();
}
