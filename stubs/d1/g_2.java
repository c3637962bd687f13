// Stand-in for Play services ResolvableApiException (the app's build named it d1.g_2): a failure
// the user can resolve; startResolutionForResult starts the pending intent it holds.
package d1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class g_2 extends b_2 {
    public final PendingIntent resolution;

    public g_2(int statusCode, PendingIntent resolution) {
        super(statusCode);
        this.resolution = resolution;
    }

    /** startResolutionForResult(activity, requestCode) */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
