package errors;

/**
 * The meter model does not support the command. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class CommandNotSupportedException extends RuntimeException {

    public CommandNotSupportedException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public CommandNotSupportedException(String message) {
        super(message);
    }
}
