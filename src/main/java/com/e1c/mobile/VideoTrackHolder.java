/*
 * Holds WebRTC video tracks keyed by remote track id in one shared instance, together with a
 * shared EglBase context and one id marked active. getInstance() creates the holder lazily and
 * recreates the EglBase whenever clear() has released it.
 */
package com.e1c.mobile;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class VideoTrackHolder {
    private SparseArray<VideoTrack> tracks = new SparseArray<>();
    /**
     * Starts at -1, so until setActiveTrack() runs only id -1 counts as active.
     */
    private int activeTrackId = -1;

    private static VideoTrackHolder instance;
    EglBase eglBase;

    private VideoTrackHolder() {}

    public static VideoTrackHolder getInstance() {
        if (instance == null) instance = new VideoTrackHolder();
        if (instance.eglBase == null) instance.eglBase = EglBase.create();
        return instance;
    }

    public void putTrack(int remoteTrackId, VideoTrack track) {
        tracks.put(remoteTrackId, track);
    }

    /**
     * The previous active id is replaced, but its track stays stored.
     */
    public void setActiveTrack(int id, VideoTrack track) {
        activeTrackId = id;
        putTrack(id, track);
    }

    public boolean isActiveTrack(int id) {
        return id == activeTrackId;
    }

    public VideoTrack getTrack(int remoteTrackId) {
        return tracks.get(remoteTrackId);
    }

    public void clear() {
        tracks.clear();
        // getEglBase() returns null from here until getInstance() runs again; activeTrackId is not
        // reset.
        eglBase.release();
        eglBase = null;
    }

    EglBase getEglBase() {
        return eglBase;
    }

    public void remove(int id) {
        tracks.remove(id);
    }
}
