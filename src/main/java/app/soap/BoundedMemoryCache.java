package app.soap;

import android.content.Context;

import app.callback.ResultCallback;

/**
 * The registration request helper (the TaskContext of DataInterchangeTask): built by the
 * telehealth settings page and handed to RegisterFragment and NewAccountFragment.
 */
public class BoundedMemoryCache extends TaskContext {
    public final int requestId;

    public BoundedMemoryCache(Context context, ResultCallback callback, int requestId) {
        // context and callback are TaskContext's Object fields; readers must cast them back.
        this.context = context;
        this.callback = callback;
        this.requestId = requestId;
    }
}
