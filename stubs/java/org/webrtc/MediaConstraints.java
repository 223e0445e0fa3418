// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
package org.webrtc;

public class MediaConstraints {
}
