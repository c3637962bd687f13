/*
 * An IllegalStateException subtype that is always built with both a message and a cause.
 */
package tasks;

public final class TaskStateException extends IllegalStateException {
  public static final int DEFAULT_VALUE = 0;

  public TaskStateException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
