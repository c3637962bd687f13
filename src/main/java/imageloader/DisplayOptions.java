package imageloader;

/**
 * Image loader: how one picture is shown and whether it is kept in memory and on disc.
 */
public class DisplayOptions {
    public final boolean cacheInMemory;
    public final boolean cacheOnDisc;

    /** The second argument is unused (the callers pass null). */
    public DisplayOptions(DisplayOptionsBuilder builder, Object unused) {
        // The flags are copied once, so changing the builder later does not affect these options.
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisc = builder.cacheOnDisc;
    }

    public static class DisplayOptionsBuilder {
        /**
         * Both flags start false, so nothing is cached unless a caller sets them.
         */
        public boolean cacheInMemory;
        public boolean cacheOnDisc;
    }
}
