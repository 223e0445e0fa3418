// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The preview callback: hands one frame, turned as the display shows it, with its width and
// height, to the handler.
package com.google.zxing.client.android.oldcamera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.client.android.CaptureActivity;

final class c implements Camera.PreviewCallback {
    private final b configuration;
    private final CameraManager manager;
    private Handler handler;
    private int message;

    c(b configuration, CaptureActivity activity, CameraManager manager) {
        this.configuration = configuration;
        this.manager = manager;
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
            int orientation = manager.SZ();
            boolean swap = orientation == 90 || orientation == 270;
            target.obtainMessage(message, swap ? resolution.y : resolution.x, swap ? resolution.x : resolution.y,
                    turn(data, resolution.x, resolution.y, orientation)).sendToTarget();
            handler = null;
        }
    }

    /** The frame's luminance turned clockwise by the display orientation. */
    private static byte[] turn(byte[] data, int width, int height, int orientation) {
        if (orientation == 0) return data;
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index;
                if (orientation == 90) index = x * height + height - 1 - y;
                else if (orientation == 180) index = (height - 1 - y) * width + width - 1 - x;
                else index = (width - 1 - x) * height + y;
                turned[index] = data[y * width + x];
            }
        }
        return turned;
    }
}
