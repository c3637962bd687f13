package errors;

/**
 * The meter sent no bytes before the response timeout. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class CommunicationTimeoutException extends RuntimeException {

    public CommunicationTimeoutException() {
        // No message: getMessage() returns null for this constructor.
        super();
    }

    /**
     * The message is returned by getMessage() and shown in the stack trace.
     */
    public CommunicationTimeoutException(String message) {
        super(message);
    }
}
