package app.ui;

/**
 * Callback of the meter help overlay: when it stops, the settings screen's meter dialog is reset.
 */
public class MainScreenCallback implements CallbackHelpDialog.DismissCallback {

    public SettingsFragment settings;

    public MainScreenCallback(SettingsFragment settingsFragment) {
        settings = settingsFragment;
    }
}
