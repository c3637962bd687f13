/*
 * Hands camera preview frames to a handler one at a time. Each frame is sent with the current
 * resolution from the shared CameraManager, but only if both the resolution and previewHandler are
 * set. After that the handler is cleared, so the caller must set previewHandler again to get the
 * next frame.
 */
package app.util;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class CameraPreviewCallback implements Camera.PreviewCallback {

    public static final String TAG = CameraPreviewCallback.class.getSimpleName();

  public final CameraManager configManager;
  public Handler previewHandler;
  public int previewMessage;

  public CameraPreviewCallback(CameraManager configManager) {
    this.configManager = configManager;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = configManager.cameraResolution;
    Handler thePreviewHandler = previewHandler;
    if (cameraResolution != null && thePreviewHandler != null) {
      Message message = thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x,
          cameraResolution.y, data);
      message.sendToTarget();
      // Clearing the handler makes each delivery one-shot: later frames only log until
      // previewHandler is set again.
      previewHandler = null;
    } else {
      Log.d(TAG, "Got preview callback, but no handler or resolution available");
    }
  }

}
