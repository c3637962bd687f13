package errors;

/**
 * A stored record could not be read. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class DataException extends RuntimeException {

    public DataException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public DataException(String message) {
        super(message);
    }
}
