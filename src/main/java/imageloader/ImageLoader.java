package imageloader;

import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

import listeners.DefaultImageListener;

/**
 * Image loader: the shared loader. Its callers drive it directly (MedicationFaqFragment): they
 * install the configuration, record which picture each ImageView waits for in cacheKeys, and
 * submit a LoadImageTask to one of the executors.
 */
public class ImageLoader {
    public static volatile ImageLoader instance;

    public ImageLoaderConfiguration configuration;
    public DefaultImageListener listener;
    /** The memory-cache key each view is waiting for; a finished load shows only if it matches. */
    public final Map<ImageView, String> cacheKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public ExecutorService taskExecutor;
    public ExecutorService cachedTaskExecutor;

    public static ImageLoader getInstance() {
        // Double-checked locking: volatile on instance lets the unlocked read see only a fully
        // built loader.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /** An int field of the view (e.g. "mMaxWidth"), or 0 when unset or unreadable. */
    public int getImageViewFieldValue(ImageView imageView, String fieldName) {
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int value = (Integer) field.get(imageView);
            // Integer.MAX_VALUE is treated as unset, the same as zero or negative values, so the
            // result is always 0 or a real limit.
            return value > 0 && value < Integer.MAX_VALUE ? value : 0;
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or a wrong type, gives 0 instead of
            // throwing.
            return 0;
        }
    }
}
