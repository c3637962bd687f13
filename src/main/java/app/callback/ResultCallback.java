package app.callback;

/**
 * Told when a web-service request timed out or failed.
 */
public interface ResultCallback {
    /**
     * One callback covers both a timeout and any other request failure.
     */
    void onTimeout();
}
