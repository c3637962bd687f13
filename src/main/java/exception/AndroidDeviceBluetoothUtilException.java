package exception;

/**
 * The phone's Bluetooth stack failed during an import. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class AndroidDeviceBluetoothUtilException extends RuntimeException {

    public AndroidDeviceBluetoothUtilException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public AndroidDeviceBluetoothUtilException(String message) {
        super(message);
    }
}
