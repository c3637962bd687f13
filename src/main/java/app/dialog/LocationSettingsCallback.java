/*
 * Callback holding an AppState owner whose a(task) calls task.b with d1.b_2.class and acts only if
 * that throws d1.b_2. It reads the exception's status code and logs the two codes it recognises
 * under the MeterPreferenceDialog tag. For the RESOLUTION_REQUIRED code it casts the exception to
 * d1.g_2 and calls a with the owner's activity and 2.
 */
package app.dialog;

import android.content.IntentSender;
import android.util.Log;

public class LocationSettingsCallback implements t1.b_2<q1.c_2> {
    public final AppState owner;

    @Override
    public void a(t1.i_2 task) {
        try {
            task.b(d1.b_2.class);
        } catch (d1.b_2 e) {
            int statusCode = e.a.a_3;
            // Any other status code returns without logging.
            if (statusCode != 6) {
                if (statusCode != 8502) {
                    return;
                }
                Log.e("MeterPreferenceDialog", "enableLoc SETTINGS_CHANGE_UNAVAILABLE");
                return;
            }
            Log.e("MeterPreferenceDialog", "enableLoc RESOLUTION_REQUIRED");
            try {
                ((d1.g_2) e).a(this.owner.getActivity(), 2);
            } catch (IntentSender.SendIntentException | ClassCastException unused) {
            }
        }
    }

    public LocationSettingsCallback(AppState appState) {
        this.owner = appState;
    }
}
