package app.error;

/**
 * A meter command failed. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class CommandException extends RuntimeException {

    /**
     * No message is given, so getMessage returns null.
     */
    public CommandException() {
        super();
    }

    public CommandException(String message) {
        super(message);
    }
}
