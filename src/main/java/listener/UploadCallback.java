package listener;

/**
 * Implemented by the upload host activity.
 */
public interface UploadCallback {
    /** Keep-screen-on no longer needed (a message is shown). */
    void clearKeepScreenOn();

    /** The upload service is bound and its upload is running. */
    void onUploadStarted();

    /** The user confirmed the last message: leave the upload screen. */
    void finishUpload();
}
