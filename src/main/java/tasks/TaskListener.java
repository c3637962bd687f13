package tasks;

/**
 * Listener called when a {@link Task} is completed.
 *
 * @see ListenerHolder
 */
public interface TaskListener<TResult> {
  /**
   * Called when the associated {@link Task} is completed.
   *
   * @param task the completed Task
   */
  void onComplete(Task<TResult> task);
}
