// Small working replacement for androidx core's font reply to a ResourcesCompat.FontCallback
// (outside library code, not served here) under its shrunk name.
package x;

import android.os.Handler;

public final class c_2 implements f_2.c_2<e_2.d_2> {
    private final s.b_2 callback;
    private final Handler handler;

    public c_2(s.b_2 callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void a(e_2.d_2 result) {
        if (result.b == 0) {
            callback.b(result.a, handler);
        } else {
            callback.a(result.b, handler);
        }
    }
}
