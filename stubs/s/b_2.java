// Small working replacement for androidx core's ResourcesCompat.FontCallback (outside library
// code, not served here) under its shrunk name: b and a post the outcome to the handler (the
// main thread when null), where c or d receives it.
package s;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public abstract class b_2 {
    /** The font was retrieved. */
    public abstract void c(Typeface typeface);

    /** Retrieval failed with the given reason. */
    public abstract void d(int reason);

    public final void b(final Typeface typeface, Handler handler) {
        (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(() -> c(typeface));
    }

    public final void a(final int reason, Handler handler) {
        (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(() -> d(reason));
    }
}
