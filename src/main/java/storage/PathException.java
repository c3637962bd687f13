package storage;

/**
 * A storage path could not be built. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class PathException extends RuntimeException {

    /**
     * With no message, getMessage() returns null.
     */
    public PathException() {
        super();
    }

    public PathException(String message) {
        super(message);
    }
}
