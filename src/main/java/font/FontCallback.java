package font;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

/**
 *
 * Abstract class to deliver the typeface asynchronously.
 *
 */
public abstract class FontCallback {

    /**
     * Called when the fetch request is finished successfully.
     *
     * @param typeface The font loaded from files.
     */
    public abstract void onFontLoaded(Typeface typeface);

    /**
     * Dispatches the onFontLoaded callback on the handler's thread, or on the main thread
     * when no handler is given.
     */
    public final void dispatchSuccess(final Typeface typeface,
                                      final Handler handler) {
        // A new main-thread Handler is made per call when none is given. onFontLoaded always runs
        // later from the queue, even when the caller is already on that thread.
        Handler targetHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        targetHandler.post(new Runnable() {
            @Override
            public void run() {
                onFontLoaded(typeface);
            }
        });
    }

    /**
     * Posts the failure on the handler's thread, or on the main thread when no handler is given.
     */
    public final void dispatchFailure(final int reason, final Handler handler) {
        // The reason value is never read.
        Handler targetHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        targetHandler.post(new Runnable() {
            @Override
            public void run() {
                // failures are not reported to the callback
            }
        });
    }
}
