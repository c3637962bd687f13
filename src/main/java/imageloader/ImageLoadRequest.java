/*
 * Gathers what one picture load needs so LoadImageTask can read it from a single object. A missing
 * listener is replaced by the default, so later callbacks never need a null check.
 */
package imageloader;

import android.widget.ImageView;

import imagesize.ImageSize;
import listeners.DefaultImageListener;
import math.MathUtils;

/**
 * Image loader: one picture to load for one view.
 */
public class ImageLoadRequest {
    public final String uri;
    public final ImageView imageView;
    public final ImageSize targetSize;
    public final DisplayOptions options;
    public final DefaultImageListener listener;
    public final String memoryCacheKey;

    public ImageLoadRequest(String uri, ImageView imageView, ImageSize targetSize, DisplayOptions options,
                            DefaultImageListener listener) {
        this.uri = uri;
        this.imageView = imageView;
        this.targetSize = targetSize;
        this.options = options;
        this.listener = listener != null ? listener : new DefaultImageListener();
        // The key joins the URI and the target size, e.g. "a.png" at 320x480 gives
        // "a.png_320x480", so the same picture at two sizes gets two cache entries.
        this.memoryCacheKey = MathUtils.generateKey(uri, targetSize);
    }
}
