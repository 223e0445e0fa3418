// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// Told when the scanner's camera opens and closes.
package com.google.zxing.client.android;

public interface b {
    void a(CaptureActivity.b camera);

    void iN();
}
