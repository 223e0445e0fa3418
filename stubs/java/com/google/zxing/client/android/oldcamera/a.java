// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The autofocus: com.e1c.mobile.AutoFocusManager under another name.
package com.google.zxing.client.android.oldcamera;

import android.hardware.Camera;

import com.e1c.mobile.AutoFocusManager;

final class a {
    private final AutoFocusManager manager;

    a(Camera camera) {
        manager = new AutoFocusManager(camera);
    }

    void iN() {
        manager.stop();
    }
}
