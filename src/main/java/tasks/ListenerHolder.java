package tasks;

import java.util.concurrent.Executor;

import androidx.annotation.Nullable;

/**
 * Holder for an {@link OnCompleteListener} that delivers the completed Task to the listener
 * on its executor.
 */
public final class ListenerHolder implements TaskListener {

    /**
     * Executor on which the listener callback is run.
     */
    public final Executor executor;
    // Lock protects listener.
    public final Object lock = new Object();

    @Nullable
    public OnCompleteListener listener;

    public ListenerHolder(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompleteRunnable(this, task));
    }
}
