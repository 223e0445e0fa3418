// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The handler that asks for preview frames and decodes them.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;

public class d extends Handler {
    public d() {
        super(Looper.getMainLooper());
    }
}
