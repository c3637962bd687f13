package errors;

/**
 * The meter did not answer within the retry count. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NoResponseException extends RuntimeException {

    public NoResponseException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public NoResponseException(String message) {
        super(message);
    }
}
