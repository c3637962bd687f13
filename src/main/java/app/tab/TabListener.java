package app.tab;

/**
 * Something that sits over a tab while it is showing.
 */
public interface TabListener {
    /**
     * True while the overlay is on screen.
     */
    boolean isShowing();
}
