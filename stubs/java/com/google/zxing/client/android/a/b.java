// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The scanner's ids: its preview layout and the message that restarts the preview.
package com.google.zxing.client.android.a;

public final class b {
    public static final int main_layout = 0x7f0b0001;
    public static final int restart_preview = 0x7f0b0002;
}
