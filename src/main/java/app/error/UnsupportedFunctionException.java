package app.error;

/**
 * The meter model does not support the function. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class UnsupportedFunctionException extends RuntimeException {

    /**
     * No message is given, so getMessage returns null.
     */
    public UnsupportedFunctionException() {
        super();
    }

    public UnsupportedFunctionException(String message) {
        super(message);
    }
}
