// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// The frames' size follows the capturer feeding the source.
package org.webrtc;

public class VideoSource {
    int width;
    int height;
}
