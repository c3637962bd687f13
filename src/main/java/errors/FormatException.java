package errors;

/**
 * A stored value had the wrong format. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class FormatException extends RuntimeException {

    public FormatException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public FormatException(String message) {
        super(message);
    }
}
