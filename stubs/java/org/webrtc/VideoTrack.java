// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// A track keeps its sinks and hands each a frame of its source's size when it is added.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (source.width > 0 && source.height > 0) sink.onFrame(new VideoFrame(source.width, source.height));
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    int width() {
        return source.width;
    }

    int height() {
        return source.height;
    }

    void setSize(int width, int height) {
        source.width = width;
        source.height = height;
    }
}
