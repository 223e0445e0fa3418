// Engine stand-in: records capture results and hands out the stream and stamp the run gave it.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    @Implementation
    protected static void NativeOnResult(long nativeObject, String absolutePath, String mimeType, int resultCode,
                                         String errorMessage) {
        Engine.record("NativeOnResult", nativeObject, absolutePath, mimeType, resultCode, errorMessage);
    }

    @Implementation
    protected static NativeFileOutputStream NativeGetStream(long nativeObject) {
        Engine.record("NativeGetStream", nativeObject);
        return new NativeFileOutputStream(nativeObject);
    }

    @Implementation
    protected static String NativeGetPhotoStampString(long nativeObject) {
        Engine.record("NativeGetPhotoStampString", nativeObject);
        return Engine.photoStamp;
    }
}
