package exception;

/**
 * The meter answered a command with a wrong reply. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class MeterCmdWrongException extends RuntimeException {

    public MeterCmdWrongException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public MeterCmdWrongException(String message) {
        super(message);
    }
}
