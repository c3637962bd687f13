package error;

/**
 * Bluetooth is switched off. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class BluetoothNotEnabledException extends RuntimeException {

    /**
     * Without a message, getMessage returns null.
     */
    public BluetoothNotEnabledException() {
        super();
    }

    public BluetoothNotEnabledException(String message) {
        super(message);
    }
}
