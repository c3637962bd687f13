package app.callback;

/**
 * Goes back from a child page to the page that opened it.
 */
public interface NavigationCallback {
    /**
     * Called by the child page itself; the implementer chooses which page appears again.
     */
    void onBack();
}
