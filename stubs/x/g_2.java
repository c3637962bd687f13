// Small working replacement for androidx core's RequestExecutor reply runnable (outside library
// code, not served here) under its shrunk name: runs the task on the worker, then hands its result
// (null on failure) to the consumer on the handler's thread.
package x;

import android.os.Handler;

import java.util.concurrent.Callable;

public final class g_2<T> implements Runnable {
    private final Callable<T> task;
    private final Handler handler;
    private final f_2.c_2<T> consumer;

    public g_2(f_2 worker, Callable<T> task, Handler handler, f_2.c_2<T> consumer) {
        this.task = task;
        this.handler = handler;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        T result;
        try {
            result = task.call();
        } catch (Exception e) {
            result = null;
        }
        final T value = result;
        handler.post(() -> consumer.a(value));
    }
}
