package tasks;

import common.Checks;

/**
 * Completes its {@link Task} with a result or an exception.
 *
 * <p>The {@link Task} of a {@link TaskCompletionSource} can be completed by using
 * {@link TaskCompletionSource#setException(Exception)}, {@link TaskCompletionSource#setResult(Object)} or {@link
 * TaskCompletionSource#trySetException(Exception)}.
 */
public class TaskCompletionSource<TResult> {
  public final Task<TResult> task = new Task<>();

  /**
   * Completes the task with an exception; throws if the task was already completed.
   */
  public void setException(Exception e) {
    Task<TResult> task = this.task;
    synchronized (task.lock) {
      task.throwIfCompleted();
      task.completed = true;
      task.exception = e;
    }
    // Listeners are notified outside the lock so their callbacks cannot block other completers.
    task.listeners.notifyListeners(task);
  }

  /**
   * Completes the task with a result; a second completion throws instead of overwriting.
   */
  public void setResult(TResult result) {
    Task<TResult> task = this.task;
    synchronized (task.lock) {
      task.throwIfCompleted();
      task.completed = true;
      task.result = result;
    }
    task.listeners.notifyListeners(task);
  }

  /**
   * Like setException, but returns false rather than throwing when the task already completed;
   * null is rejected first.
   */
  public boolean trySetException(Exception e) {
    Task<TResult> task = this.task;
    Checks.checkNotNull(e, "Exception must not be null");
    synchronized (task.lock) {
      if (task.completed) {
        return false;
      }
      task.completed = true;
      task.exception = e;
    }
    task.listeners.notifyListeners(task);
    return true;
  }
}
