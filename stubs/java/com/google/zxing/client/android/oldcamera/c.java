// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The preview callback: hands one frame, with its width and height, to the handler.
package com.google.zxing.client.android.oldcamera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.client.android.CaptureActivity;

final class c implements Camera.PreviewCallback {
    private final b configuration;
    private Handler handler;
    private int message;

    c(b configuration, CaptureActivity activity, CameraManager manager) {
        this.configuration = configuration;
    }

    void a(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point resolution = configuration.TB();
        Handler target = handler;
        if (target != null && resolution != null) {
            target.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
            handler = null;
        }
    }
}
