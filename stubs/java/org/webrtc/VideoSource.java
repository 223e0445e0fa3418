// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// The frames' size follows the capturer feeding the source through its observer.
package org.webrtc;

public class VideoSource {
    int width;
    int height;

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onFrameCaptured(VideoFrame frame) {
                width = frame.getRotatedWidth();
                height = frame.getRotatedHeight();
            }
        };
    }
}
