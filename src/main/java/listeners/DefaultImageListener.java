package listeners;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

/**
 * Image loader: hears how a picture load went. This default only logs failures.
 */
public class DefaultImageListener {
    public void onLoadingStarted(String imageUri, View view) {
    }

    public void onLoadingFailed(String imageUri, View view, Throwable cause) {
        // The only callback with a default action. Override the others to react to starts,
        // completions or cancels.
        Log.w("ImageLoader", "Cannot load image [" + imageUri + "]", cause);
    }

    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    /**
     * LoadImageTask calls this when the view has been rebound to another picture.
     */
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
