// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
// A peer connection writes its SDP from the tracks added to it (each video section carries its
// frame size), reports one host candidate on 127.0.0.1 once its local description is set, adds a
// remote stream for the tracks of an applied remote description, and connects once it has a
// remote candidate.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Simulates a peer connection's offer and answer exchange inside the process. Each description and
 * candidate comes in through a public call, and its results reach the Observer and SdpObserver
 * callbacks on the caller's thread before that call returns, unlike WebRTC, which delivers them
 * asynchronously on its own threads. The ICE state only moves from NEW through CHECKING to
 * CONNECTED once, and close moves it to CLOSED.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        /**
         * The ICE servers are ignored here, whereas WebRTC uses them to gather server-reflexive
         * and relay candidates.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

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

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    private String writeSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(new Random().nextLong())
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:").append(mid++)
                        .append("\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
                        .append("\r\na=msid:").append(stream.getId()).append(' ').append(track.id())
                        .append("\r\na=framesize:").append(track.width()).append(' ').append(track.height()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("An answer needs a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ?
                SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // WebRTC gathers candidates from the device's network interfaces after this call returns;
        // here the single candidate is reported at once.
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (10000 + new Random().nextInt(50000)) + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        checkConnection();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ?
                SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);

        MediaStream stream = null;
        List<VideoTrack> videoTracks = new ArrayList<>();
        String kind = null;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) stream = new MediaStream(ids[0]);
                if ("audio".equals(kind)) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else {
                    VideoTrack track = new VideoTrack(ids[1], new VideoSource());
                    stream.addTrack(track);
                    videoTracks.add(track);
                }
            } else if (line.startsWith("a=framesize:") && !videoTracks.isEmpty()) {
                String[] size = line.substring(12).split(" ");
                videoTracks.get(videoTracks.size() - 1).setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
        }
        sdpObserver.onSetSuccess();
        if (stream != null) {
            observer.onAddStream(stream);
            for (VideoTrack track : videoTracks) observer.onAddTrack(new RtpReceiver(), new MediaStream[] { stream });
        }
        checkConnection();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        checkConnection();
        return true;
    }

    private void checkConnection() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    public void close() {
        if (iceState == IceConnectionState.CLOSED) return;
        observer.onSignalingChange(SignalingState.CLOSED);
        setIceState(IceConnectionState.CLOSED);
    }
}
