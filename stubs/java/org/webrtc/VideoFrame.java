// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// A frame's size is all the stand-in carries.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
