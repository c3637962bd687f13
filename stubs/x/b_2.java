// Small working replacement for androidx core's font fetch task (outside library code, not served
// here) under its shrunk name.
package x;

import android.content.Context;

import java.util.concurrent.Callable;

public final class b_2 implements Callable<e_2.d_2> {
    private final Context context;
    private final a request;
    private final int style;
    public final String key;

    public b_2(Context context, a request, int style, String key) {
        this.context = context;
        this.request = request;
        this.style = style;
        this.key = key;
    }

    @Override
    public e_2.d_2 call() {
        return e_2.b(context, request, style);
    }
}
