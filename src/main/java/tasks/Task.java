package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an asynchronous operation, completed once by its {@link TaskCompletionSource}.
 */
public class Task<TResult> {
    public final Object lock = new Object();
    public boolean completed;
    public TResult result;
    public Exception exception;
    public final Listeners listeners = new Listeners();

    /** Calls listener on {@link Tasks#executor} once the task is complete (at once if it is). */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // The listener is queued first, then the task is checked. notifyListeners takes and clears
        // the queue under its lock, so each listener runs once.
        listeners.add(new ListenerHolder(Tasks.executor, listener));
        synchronized (lock) {
            if (!completed) {
                return this;
            }
        }
        listeners.notifyListeners(this);
        return this;
    }

    /** Throws when the task already has its result or exception. */
    public void throwIfCompleted() {
        if (completed) {
            // The stored exception, null after a success, becomes the cause.
            throw new TaskStateException("Task is already complete", exception);
        }
    }

    /** The listeners waiting for a task; each is told once. */
    public static final class Listeners {
        private final List<TaskListener> pending = new ArrayList<>();

        public synchronized void add(TaskListener listener) {
            pending.add(listener);
        }

        public void notifyListeners(Task task) {
            List<TaskListener> due;
            synchronized (this) {
                // Copy and clear under the lock, then call outside it, so a listener can add
                // listeners without deadlock.
                due = new ArrayList<>(pending);
                pending.clear();
            }
            for (TaskListener listener : due) {
                listener.onComplete(task);
            }
        }
    }
}
