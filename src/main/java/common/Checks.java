package common;

/**
 * Argument checks.
 */
public final class Checks {
    private Checks() {
    }

    /** Returns reference, or throws NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T reference, String message) {
        // Returning the argument lets a check and an assignment share one expression.
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
