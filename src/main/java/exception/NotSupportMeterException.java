package exception;

/**
 * The connected meter is not a supported model. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NotSupportMeterException extends RuntimeException {

    public NotSupportMeterException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public NotSupportMeterException(String message) {
        super(message);
    }
}
