package tasks;

/**
 * Listener called when a {@link Task} is completed.
 */
public interface OnCompleteListener<TResult> {
  /**
   * Called when the {@link Task} is completed.
   */
  void onComplete(Task<TResult> task);
}
