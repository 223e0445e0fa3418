// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// A camera capturer: feeds its video source frames of the format it captures at.
package org.webrtc;

public class CameraVideoCapturer {
    private final VideoSource source;
    private boolean frontFacing;
    private boolean capturing;

    CameraVideoCapturer(VideoSource source, boolean frontFacing) {
        this.source = source;
        this.frontFacing = frontFacing;
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        changeCaptureFormat(width, height, framerate);
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        source.width = width;
        source.height = height;
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void switchCamera() {
        frontFacing = !frontFacing;
    }

    public void dispose() {
        stopCapture();
    }
}
