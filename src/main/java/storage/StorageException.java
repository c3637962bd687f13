package storage;

/**
 * A storage file could not be written. Unchecked, so the catch lists that name it beside unrelated exceptions compile.
 */
public class StorageException extends RuntimeException {

    /**
     * With no message, getMessage() returns null.
     */
    public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }
}
