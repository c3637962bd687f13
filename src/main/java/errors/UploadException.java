package errors;

/**
 * The server refused an upload; statusCode is the HTTP status and resultCode the server's own
 * result code.
 */
public class UploadException extends RuntimeException {

    /**
     * Both codes are public and not final, so a catcher can read or change them.
     */
    public int statusCode;
    public String resultCode;

    public UploadException(String message, int statusCode, String resultCode) {
        super(message);
        this.statusCode = statusCode;
        this.resultCode = resultCode;
    }
}
