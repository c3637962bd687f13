package errors;

import app.config.UploadStatus;

/**
 * The upload parameters failed validation; error holds the reason.
 */
public class UploadStatusException extends RuntimeException {

    public final UploadStatus error;

    public UploadStatusException(UploadStatus error) {
        // String.valueOf makes the message "null" when error is null, rather than throwing.
        super(String.valueOf(error));
        this.error = error;
    }
}
