package errors;

/**
 * The meter's reply frame had the wrong length. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class InvalidReturnLengthException extends RuntimeException {

    public InvalidReturnLengthException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public InvalidReturnLengthException(String message) {
        super(message);
    }
}
