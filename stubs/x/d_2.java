// Small working replacement for androidx core's hand-out of a finished font fetch (outside library
// code, not served here) under its shrunk name: gives the result to every reply waiting for key.
package x;

import java.util.ArrayList;

public final class d_2 implements f_2.c_2<e_2.d_2> {
    private final String key;

    public d_2(String key) {
        this.key = key;
    }

    @Override
    public void a(e_2.d_2 result) {
        ArrayList<f_2.c_2<e_2.d_2>> replies;
        synchronized (e_2.c) {
            replies = e_2.d.remove(key);
        }
        if (result == null) {
            result = new e_2.d_2(null, -3);
        }
        if (replies != null) {
            for (f_2.c_2<e_2.d_2> reply : replies) {
                reply.a(result);
            }
        }
    }
}
