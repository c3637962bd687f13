/*
 * Closes the new-account page after OK on the success dialog by calling the registration page's
 * back callback, reached through the listener's owning settings page.
 */
package app.dialog;

import android.content.DialogInterface;

import app.ui.RegisterFragment;

/**
 * OK on "new account registered": the new-account page closes and the registration page shows
 * again.
 */
public class RegisterSuccessAction implements DialogInterface.OnClickListener {
    public final TeleHealthSettingsFragment.ConnectionTimeoutListener listener;

    public RegisterSuccessAction(TeleHealthSettingsFragment.ConnectionTimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing happens unless the settings page still holds a registration page whose
        // new-account page is attached; otherwise the tap has no effect here.
        RegisterFragment register = listener.owner.registerFragment;
        if (register != null && register.newAccountFragment != null && register.newAccountFragment.isAdded()) {
            ((RegisterFragment.RegisterFragmentCallback) register.fragmentCallback).onBack();
        }
    }
}
