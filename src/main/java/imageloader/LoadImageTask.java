/*
 * Runs one ImageLoadRequest on a worker thread. It checks that the view still waits for this key,
 * then tries the memory cache, and on a miss reads the disc cache or the source and decodes it
 * sampled to the target size. The bitmap goes into the memory cache when the options ask for it.
 * Every listener call and the view update are posted through the handler, so they run on its
 * thread while loading stays on the worker.
 */
package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image loader: loads one picture on a worker thread (memory cache, then disc cache, then the
 * network or a local file), keeps it as the options say, and shows it in the view on the
 * handler's thread if the view still waits for it.
 */
public class LoadImageTask implements Runnable {
    public final ImageLoaderConfiguration configuration;
    public final ImageLoadRequest request;
    public final Handler handler;

    public LoadImageTask(ImageLoaderConfiguration configuration, ImageLoadRequest request, Handler handler) {
        this.configuration = configuration;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Checked before any work, so a view reused for another picture while the task waited in
        // the queue costs no decoding.
        if (isViewReused()) {
            fireCancelled();
            return;
        }
        Bitmap bitmap = configuration.memoryCache.get(request.memoryCacheKey);
        try {
            // A recycled bitmap left in the cache cannot be drawn, so it is loaded again and, with
            // cacheInMemory set, replaces the cached entry.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = load();
                if (bitmap != null && request.options.cacheInMemory) {
                    configuration.memoryCache.put(request.memoryCacheKey, bitmap);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well means a malformed URL or a runtime decode failure
            // reaches the listener as a failure instead of ending the run unreported.
            fireFailed(e);
            return;
        }
        // BitmapFactory returns null when it cannot decode the bytes, and that is reported as a
        // failure rather than shown.
        if (bitmap == null) {
            fireFailed(new IOException("cannot decode " + request.uri));
            return;
        }
        final Bitmap loaded = bitmap;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler's thread, because the view may have been given
                // another key while decoding ran; only a view that still matches gets the bitmap.
                if (isViewReused()) {
                    request.listener.onLoadingCancelled(request.uri, request.imageView);
                    return;
                }
                if (configuration.loggingEnabled) {
                    Log.i("c", String.format("Display image in ImageView [%s]", request.memoryCacheKey));
                }
                request.imageView.setImageBitmap(loaded);
                request.listener.onLoadingComplete(request.uri, request.imageView, loaded);
            }
        });
    }

    public boolean isViewReused() {
        // A view with no entry gives null, which never equals the key, so the load counts as
        // cancelled.
        String key = ImageLoader.getInstance().cacheKeys.get(request.imageView);
        return !request.memoryCacheKey.equals(key);
    }

    public Bitmap load() throws IOException {
        // A file already in the disc cache is decoded straight from disc, whatever cacheOnDisc
        // says, and the source is never opened.
        File cached = configuration.discCache.getFile(request.uri);
        if (cached.exists()) {
            return decode(cached);
        }
        InputStream in = open(request.uri);
        try {
            // With disc caching, the stream is first written to the disc cache and the saved file
            // is decoded, so the next load of this URI finds it on disc.
            if (request.options.cacheOnDisc) {
                return decode(configuration.discCache.save(request.uri, in));
            }
            return decodeStream(in);
        } finally {
            // Closed in finally, so the file or HTTP stream is released even when saving or
            // decoding throws.
            in.close();
        }
    }

    public InputStream open(String uri) throws IOException {
        if (uri.startsWith("file://")) {
            return new FileInputStream(new File(uri.substring("file://".length())));
        }
        if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // A status of 400 or above becomes an IOException, which run reports to the listener as a
        // failure.
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
        }
        return connection.getInputStream();
    }

    /** Decodes the file sampled down to the target size. */
    public Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the width and height, allocating no pixels. Example: a
        // 2000x1500 picture for a 480x480 target goes to 2 (1000 >= 480), then 4 (500 >= 480), and
        // stops because 250 and 187 are both below 480; sample 4 decodes about 500x375.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = request.targetSize.sampleSizeFor(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Decodes the stream sampled down to the target size. */
    private Bitmap decodeStream(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream is copied into memory because it can be read only once, while decoding needs
        // two passes over the same bytes.
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        byte[] data = buffer.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = request.targetSize.sampleSizeFor(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public void fireFailed(final Throwable cause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onLoadingFailed(request.uri, request.imageView, cause);
            }
        });
    }

    public void fireCancelled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onLoadingCancelled(request.uri, request.imageView);
            }
        });
    }
}
