/*
 * Runnable that a ListenerHolder posts to its executor; when run, it re-checks the holder's
 * listener under the holder's lock and passes the completed task.
 */
package tasks;

public final class CompleteRunnable implements Runnable {
    public final ListenerHolder owner;
    public final Task task;

    public CompleteRunnable(ListenerHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onComplete(task);
            }
        }
    }
}
