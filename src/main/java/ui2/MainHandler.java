/*
 * A Handler subclass that only binds to the Looper it is given and adds no message handling.
 */
package ui2;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {

    public MainHandler(Looper looper){
        super(looper);

        Looper.getMainLooper();
    }
}
