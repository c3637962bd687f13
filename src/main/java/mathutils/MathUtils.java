package mathutils;

import android.content.Context;

import java.io.File;

import imagesize.ImageSize;

/**
 * Image loader helpers: where the picture disc cache lives and how memory-cache keys are made.
 */
public class MathUtils {
    public static final String KEY_SEPARATOR = "_";

    /** The app's cache folder for pictures: external cache when there is one, else internal. */
    public static File getCacheDirectory(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Memory-cache key of one picture at one target size, e.g. "http://h/a.png_320x480". */
    public static String generateKey(String imageUri, ImageSize targetSize) {
        return imageUri + KEY_SEPARATOR + targetSize.getWidth() + "x" + targetSize.getHeight();
    }

    /** The picture's URI part of a key made by generateKey. */
    public static String uriOfKey(String key) {
        int index = key.lastIndexOf(KEY_SEPARATOR);
        return index == -1 ? key : key.substring(0, index);
    }
}
