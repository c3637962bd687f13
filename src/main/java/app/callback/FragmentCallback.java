package app.callback;

/**
 * Told when a child page (the new-account form) has finished.
 */
public interface FragmentCallback {
    /**
     * Called when the child page is done; the implementer picks what is shown next.
     */
    void onComplete();
}
