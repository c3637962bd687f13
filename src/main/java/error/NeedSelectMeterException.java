package error;

/**
 * No meter is selected for the import. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class NeedSelectMeterException extends RuntimeException {

    /**
     * Without a message, getMessage returns null.
     */
    public NeedSelectMeterException() {
        super();
    }

    public NeedSelectMeterException(String message) {
        super(message);
    }
}
