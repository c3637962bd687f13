package errors;

/**
 * No network connection for the upload. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NoNetworkException extends RuntimeException {

    public NoNetworkException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public NoNetworkException(String message) {
        super(message);
    }
}
