package exception;

/**
 * A meter command failed more often than the retry count allows. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class ExceedRetryTimesException extends RuntimeException {

    public ExceedRetryTimesException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public ExceedRetryTimesException(String message) {
        super(message);
    }
}
