// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The camera configuration: screen and camera resolution, preview parameters, torch.
package com.google.zxing.client.android.oldcamera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

final class b {
    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    b(Context context) {
        this.context = context;
    }

    /** Reads the screen size and picks the preview size closest to the screen's aspect ratio. */
    void a(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
        float screenRatio = screenResolution.x / (float) screenResolution.y;
        Camera.Size best = null;
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width / (float) size.height - screenRatio)
                        < Math.abs(best.width / (float) best.height - screenRatio)) best = size;
            }
        }
        Camera.Size current = camera.getParameters().getPreviewSize();
        cameraResolution = best != null ? new Point(best.width, best.height) : new Point(current.width, current.height);
    }

    /** Applies the preview size; safeMode leaves the focus mode alone. */
    void a(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        if (!safeMode && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
    }

    /** The camera's preview resolution. */
    Point TB() {
        return cameraResolution;
    }

    /** Whether the torch is on. */
    boolean b(Camera camera) {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    void b(Camera camera, boolean torch) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
