package exception;

/**
 * The phone does not support Bluetooth. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NotSupportBluetoothException extends RuntimeException {

    public NotSupportBluetoothException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public NotSupportBluetoothException(String message) {
        super(message);
    }
}
