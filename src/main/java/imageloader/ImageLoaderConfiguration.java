/*
 * Copies the builder's settings into final fields once, so a running load reads values that cannot
 * change under it. It also makes the thread factory that names and prioritises the worker threads.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import filenames.FileNameGenerator;
import disccache.FileDiscCache;
import listeners.DefaultImageListener;
import memorycache.MemoryCache;

/**
 * Image loader: the settings the shared loader runs with, made from a filled-in builder.
 */
public class ImageLoaderConfiguration {
    public final Context context;
    public final int threadPoolSize;
    public final int threadPriority;
    public final MemoryCache<String, Bitmap> memoryCache;
    public final FileDiscCache discCache;
    public final boolean loggingEnabled;
    public final DisplayOptions defaultDisplayOptions;
    public final int maxImageWidth;
    public final int maxImageHeight;
    public final ThreadFactory threadFactory;

    /** The second argument is unused (the callers pass null). */
    public ImageLoaderConfiguration(ConfigurationBuilder builder, Object unused) {
        context = builder.context;
        threadPoolSize = builder.threadPoolSize;
        threadPriority = builder.threadPriority;
        memoryCache = builder.memoryCache;
        discCache = builder.discCache;
        loggingEnabled = builder.loggingEnabled;
        defaultDisplayOptions = builder.defaultDisplayOptions;
        maxImageWidth = builder.maxImageWidth;
        maxImageHeight = builder.maxImageHeight;
        // Clamps the builder's priority into the range Thread accepts (1 to 10), because
        // setPriority throws IllegalArgumentException outside it; e.g. a builder left at its
        // default 0 yields 1 instead of a failing thread.
        final int priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority));
        threadFactory = new ThreadFactory() {
            // This counter is shared by every thread the factory makes, so the names run
            // uil-pool-1, uil-pool-2 and so on without repeats, even when the pools call the
            // factory from several threads.
            final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "uil-pool-" + count.getAndIncrement());
                // Daemon threads do not keep the JVM running when only they remain.
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            }
        };
    }

    public static class ConfigurationBuilder {
        public Context context;
        public int threadPoolSize;
        public int threadPriority;
        public MemoryCache<String, Bitmap> memoryCache;
        public int memoryCacheSize;
        public boolean denyMultipleSizes;
        public FileDiscCache discCache;
        public FileNameGenerator fileNameGenerator;
        public boolean loggingEnabled;
        public DefaultImageListener defaultListener;
        public DisplayOptions defaultDisplayOptions;
        public int maxImageWidth;
        public int maxImageHeight;

        public ConfigurationBuilder(Context context) {
            // Keeps the application context rather than the one passed in, so a configuration held
            // by the shared loader does not keep an activity alive; a null context throws
            // NullPointerException here.
            this.context = context.getApplicationContext();
        }
    }
}
