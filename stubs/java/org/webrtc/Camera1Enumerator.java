// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// Lists the device's cameras through android.hardware.Camera and makes capturers for them that
// feed their observer frames of the format they capture at.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = "Camera " + i;
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private CapturerObserver observer;

            @Override
            public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                observer.onFrameCaptured(new VideoFrame(width, height));
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
                startCapture(width, height, framerate);
            }

            @Override
            public void stopCapture() {
            }

            // The stand-in's frames are the same from either camera.
            @Override
            public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            }

            @Override
            public void dispose() {
            }
        };
    }
}
