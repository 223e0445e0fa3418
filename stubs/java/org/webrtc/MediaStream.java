// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
