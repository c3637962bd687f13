package tasks;

/**
 * Exception that wraps another throwable into a runtime exception.
 */
public class TaskRuntimeException extends RuntimeException{

  /**
   * Wraps a checked or other throwable so it can be rethrown unchecked.
   */
  public TaskRuntimeException(Throwable cause) {
    super(cause);
  }
}
