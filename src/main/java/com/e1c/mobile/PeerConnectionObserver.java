/*
 * Implements the WebRTC peer connection callbacks by writing each event to the debug log, and
 * keeps the media stream from the most recent onAddStream call.
 */
package com.e1c.mobile;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

class PeerConnectionObserver implements PeerConnection.Observer {

    private final String tag = "RTCSdpObserver";

    private MediaStream stream;

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        // The state's enum name is logged, so a null state here would throw a
        // NullPointerException.
        Log.d(tag, "onSignalingChange " + signalingState.name());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(tag, "onIceConnectionChange " + iceConnectionState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        // The boolean argument is not logged, so the log only shows that the receiving flag
        // changed.
        Log.d(tag, "onIceConnectionReceivingChange");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(tag, "onIceGatheringChange " + iceGatheringState.name());
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The candidate itself is only logged; nothing in this observer passes it on.
        Log.d(tag, "onIceCandidate");
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d(tag, "onIceCandidatesRemoved");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(tag, "onAddStream");
        // Each call overwrites the previous value, so only the latest stream is kept, and
        // onRemoveStream does not clear it.
        this.stream = mediaStream;
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(tag, "onRemoveStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(tag, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(tag, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Receivers and their streams are only logged here; the stream field is set only by
        // onAddStream.
        Log.d(tag, "onAddTrack");
    }
}
