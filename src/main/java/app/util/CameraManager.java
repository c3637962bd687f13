package app.util;

import android.graphics.Point;

/**
 * The camera settings the preview callback reads: the preview size in pixels, set once the camera
 * is opened, or null before.
 */
public final class CameraManager {
    public Point cameraResolution;
}
