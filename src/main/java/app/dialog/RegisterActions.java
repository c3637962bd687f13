package app.dialog;

import app.callback.NavigationCallback;

/**
 * The way back from the registration page to the telehealth settings page that opened it;
 * owner is that page.
 */
public abstract class RegisterActions implements NavigationCallback {
    /**
     * Fixed at construction; the settings page that receives the navigation back.
     */
    public final TeleHealthSettingsFragment owner;

    public RegisterActions(TeleHealthSettingsFragment owner) {
        this.owner = owner;
    }
}
