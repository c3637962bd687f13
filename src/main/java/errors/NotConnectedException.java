package errors;

/**
 * A write was tried while the Bluetooth link was not connected. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NotConnectedException extends RuntimeException {

    public NotConnectedException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public NotConnectedException(String message) {
        super(message);
    }
}
