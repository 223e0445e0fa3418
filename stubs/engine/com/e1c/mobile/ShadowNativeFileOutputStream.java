// Engine stand-in: writes a capture's bytes to the file the run named.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
    @Implementation
    protected static void NativeWrite(long nativeStream, byte[] data, int offset, int length) {
        Engine.record("NativeWrite", nativeStream, length);
        try (FileOutputStream out = new FileOutputStream(Engine.captureFile, true)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected static void NativeClose(long nativeStream) {
        Engine.record("NativeClose", nativeStream);
    }
}
