package errors;

/**
 * The phone has no Bluetooth adapter. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class BluetoothUnavailableException extends RuntimeException {

    /**
     * Without a message, getMessage returns null.
     */
    public BluetoothUnavailableException() {
        super();
    }

    public BluetoothUnavailableException(String message) {
        super(message);
    }
}
