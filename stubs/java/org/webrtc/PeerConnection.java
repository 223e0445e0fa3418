// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
package org.webrtc;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState signalingState);
        void onIceConnectionChange(IceConnectionState iceConnectionState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState iceGatheringState);
        void onIceCandidate(IceCandidate iceCandidate);
        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);
        void onAddStream(MediaStream mediaStream);
        void onRemoveStream(MediaStream mediaStream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams);
    }
}
