package com.e1c.mobile;

class RtcSignal {
	// Video quality enumeration
    enum VideoQuality {
        // Good video quality
        eRTC_Quality_Good,
        // Average video quality
        eRTC_Quality_Average,
        // Bad video quality
        eRTC_Quality_Bad,
    }

	// Video profile structure
    class VideoProfile {
        int width = 0;
        int height = 0;
        int frameRate = 0;
        boolean enabled = false;
    }

    // RTC command enumeration
    enum RtcCommand {
        // Create local stream
        CreateLocalStream,
        Connect,
        Receive,
        // Close local stream
        CloseStream,
        // Mute
        Mute,
        // Send media SDP OFFER
        SDPOffer,
        // Send media SDP ANSWER
        SDPAnswer,
        // Send ICE CANDIDATE
        ICECandidate,
        SetMediaInfo,
        // Set video profile
        SetVideoProfile,
        Shutdown,
        // Set capture device
        SetCaptureDevice,
        // Set proximity state
        SetProximityState,

        // Triggered on remote stream is opened
        OnOpenStream,
        // Triggered on streaming changed
        OnChangeStream,
        // Triggered on remote stream is closed
        OnCloseStream,
        // Triggered on mute status is changed
        OnMute,
        // Triggered on SDP OFFER is created
        OnSDPOffer,
        // Triggered on SDP ANSWER is created
        OnSDPAnswer,
        // Triggered on ICE candidate is created
        OnICECandidate,
        // Logging msgs
        OnLog,
        OnMediaInfo,
        // Connection quality changed
        OnQuality,
        // Shutdown complete
        OnShutdown,
        // Triggered on capture device changed
        OnChangeCaptureDevice,

    }

    // One of the 	RtcCommand elements
    RtcCommand command;
    // Timestamp
    long timestamp;
    int flags = 0;
    int peerId = 0;
    String sdp;
    String sdpMid;
    int sdpMLineIndex = 0;

    // video capture device: back or front
    enum CameraType {
        None,
        FrontCamera,
        BackCamera,
    }

    CameraType cameraType = CameraType.None;

    enum CaptureStatus
    {
        Unknown,
        NotFound,
        Error,
        Busy,
        Acquired
    };
    // video capture devices status (local and remote)
    CaptureStatus localCaptureStatus = CaptureStatus.Unknown;
    CaptureStatus remoteCaptureStatus = CaptureStatus.Unknown;
    // video quality
    VideoQuality videoQuality = VideoQuality.eRTC_Quality_Good;
    // video profile
    VideoProfile videoProfile = new VideoProfile();
    // audio mode
    enum AudioMode {
        Mute,
        Low,
        Default,
    }
    AudioMode audioMode = AudioMode.Default;
}
