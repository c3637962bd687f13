/*
 * Holds one Context, fixed at construction, for later use.
 */
package app.context;

import android.content.Context;

public class AppContextHolder {
    // 1. 内部持有一个 "正式的" Context
    public final Context appContext;

    public AppContextHolder(Context appContext) {
        this.appContext = appContext;
    }

}
