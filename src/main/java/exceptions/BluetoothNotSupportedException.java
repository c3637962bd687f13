package exceptions;

/**
 * The phone has no Bluetooth adapter to list paired devices from. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class BluetoothNotSupportedException extends RuntimeException {

    public BluetoothNotSupportedException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public BluetoothNotSupportedException(String message) {
        super(message);
    }
}
