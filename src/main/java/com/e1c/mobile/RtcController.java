/*
 * Drives WebRTC for the engine. The engine calls startCapture, createPeerConnection, createOffer
 * or createAnswer, the apply methods and addIceCandidate, and reads what happened through
 * nextEvent. One local stream (microphone and camera) is built once and added to each peer
 * connection created after it; connections are kept per session id. Observer callbacks and command
 * methods turn results into RtcSignal events on one blocking queue, which nextEvent drains in
 * order. Video tracks go to VideoTrackHolder under ids from a counter shared by all controllers.
 */
package com.e1c.mobile;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the calls RTCProcessImpl asks for, one peer connection per session, and queues their events
 * for nextEvent.
 */
class RtcController
{
	/**
	 * Static, so ids keep rising across controllers and shutdowns; 0 is never handed out and means
	 * no video track in OnChangeStream.
	 */
	private static int nextTrackId = 1;

	/**
	 * Built in the field initializer, so App.sActivity must be set before a controller is
	 * constructed.
	 */
	private final PeerConnectionFactory factory = createFactory();
	/**
	 * The blocking queue lets callbacks on other threads hand events to the thread waiting in
	 * nextEvent.
	 */
	private final BlockingQueue<RtcSignal> events = new LinkedBlockingQueue<>();
	private final Map<Integer, PeerConnection> connections = new HashMap<>();
	/**
	 * Session id to the media flags storeMediaInfo received; read in onAddStream.
	 */
	private final Map<Integer, Integer> mediaInfo = new HashMap<>();

	private MediaStream localStream;
	private AudioTrack localAudio;
	private VideoTrack localVideo;
	private int localTrackId;
	private CameraVideoCapturer capturer;
	private SurfaceTextureHelper captureHelper;
	private boolean capturing;
	private boolean frontFacing;
	private AudioRouter audioRouter;
	private RtcSignal.VideoProfile profile;
	private RtcSignal.CameraType cameraType = RtcSignal.CameraType.FrontCamera;
	private boolean videoMuted;
	/**
	 * Set by setMuted; while true the local video stays disabled whatever videoMuted says.
	 */
	private boolean near;

	/**
	 * Observes one session's peer connection and hands its events to the engine.
	 */
	private class SessionObserver extends PeerConnectionObserver
	{
		final int session;

		SessionObserver( int session )
		{
			this.session = session;
		}

		@Override
		public void onIceCandidate( IceCandidate iceCandidate )
		{
			super.onIceCandidate( iceCandidate );
			RtcSignal signal = signal( RtcSignal.RtcCommand.OnICECandidate, session );
			signal.sdp = iceCandidate.sdp;
			signal.sdpMid = iceCandidate.sdpMid;
			signal.sdpMLineIndex = iceCandidate.sdpMLineIndex;
			events.add( signal );
		}

		@Override
		public void onIceConnectionChange( PeerConnection.IceConnectionState state )
		{
			super.onIceConnectionChange( state );
			RtcSignal signal = signal( RtcSignal.RtcCommand.OnQuality, session );
			switch( state )
			{
				case CONNECTED:
				case COMPLETED:
					signal.videoQuality = RtcSignal.VideoQuality.eRTC_Quality_Good;
					break;
				case NEW:
				case CHECKING:
				case DISCONNECTED:
					signal.videoQuality = RtcSignal.VideoQuality.eRTC_Quality_Average;
					break;
				default:
					// The remaining states, such as FAILED and CLOSED, report bad quality.
					signal.videoQuality = RtcSignal.VideoQuality.eRTC_Quality_Bad;
			}
			events.add( signal );
		}

		@Override
		public void onAddStream( MediaStream mediaStream )
		{
			super.onAddStream( mediaStream );
			int trackId = 0;
			if( !mediaStream.videoTracks.isEmpty() )
			{
				// Each remote video track gets a new id, even a second one for the same session.
				trackId = nextTrackId++;
				VideoTrackHolder.getInstance().putTrack( trackId, mediaStream.videoTracks.get( 0 ) );
			}
			Integer info = mediaInfo.get( session );
			// Video counts only when a track exists and the stored flags, if any, have bit 1. For
			// example, flags 2 (audio only) report no video even when the stream carries a video
			// track, while a session with no stored flags reports it.
			streamEvents( session, trackId, !mediaStream.audioTracks.isEmpty(),
					trackId != 0 && ( info == null || ( info & 1 ) != 0 ) );
		}
	}

	/**
	 * Sets the local description it is given and reports it as an offer or an answer.
	 */
	private class LocalDescriptionObserver implements SdpObserver
	{
		final int session;
		final PeerConnection connection;

		LocalDescriptionObserver( int session, PeerConnection connection )
		{
			this.session = session;
			this.connection = connection;
		}

		@Override
		public void onCreateSuccess( SessionDescription sdp )
		{
			// The description is queued before it is set locally; a failure to set it is only
			// logged, in onSetFailure.
			RtcSignal signal = signal( sdp.type == SessionDescription.Type.OFFER ?
					RtcSignal.RtcCommand.OnSDPOffer : RtcSignal.RtcCommand.OnSDPAnswer, session );
			signal.sdp = sdp.description;
			events.add( signal );
			connection.setLocalDescription( this, sdp );
		}

		@Override
		public void onSetSuccess()
		{
		}

		@Override
		public void onCreateFailure( String error )
		{
			Utils.log( "RtcController: " + error );
		}

		@Override
		public void onSetFailure( String error )
		{
			Utils.log( "RtcController: " + error );
		}
	}

	private static PeerConnectionFactory createFactory()
	{
		// initialize must run before the builder creates a factory.
		PeerConnectionFactory.initialize( PeerConnectionFactory.InitializationOptions.builder( App.sActivity.getApplicationContext() )
				.createInitializationOptions() );
		return PeerConnectionFactory.builder().createPeerConnectionFactory();
	}

	/**
	 * A new event, which the caller queues on events once it is filled in: the engine may take it
	 * at once.
	 */
	private RtcSignal signal( RtcSignal.RtcCommand command, int session )
	{
		RtcSignal signal = new RtcSignal();
		signal.command = command;
		signal.peerId = session;
		return signal;
	}

	/**
	 * Queues OnOpenStream, then OnChangeStream. The track id travels in timestamp, the audio flag
	 * in localCaptureStatus and the video flag in remoteCaptureStatus.
	 */
	private void streamEvents( int session, int trackId, boolean audio, boolean video )
	{
		events.add( signal( RtcSignal.RtcCommand.OnOpenStream, session ) );
		RtcSignal change = signal( RtcSignal.RtcCommand.OnChangeStream, session );
		change.timestamp = trackId;
		change.localCaptureStatus = audio ? RtcSignal.CaptureStatus.Acquired : RtcSignal.CaptureStatus.NotFound;
		change.remoteCaptureStatus = video ? RtcSignal.CaptureStatus.Acquired : RtcSignal.CaptureStatus.NotFound;
		events.add( change );
	}

	/**
	 * A capturer of the camera facing the current way, or of the first camera, capturing into
	 * the source; none on a device without a camera.
	 */
	private void startCamera( VideoSource source )
	{
		Camera1Enumerator enumerator = new Camera1Enumerator( false );
		String[] names = enumerator.getDeviceNames();
		if( names.length == 0 )
			return;
		String device = names[0];
		for( String name : names )
			if( enumerator.isFrontFacing( name ) == ( cameraType != RtcSignal.CameraType.BackCamera ) )
			{
				device = name;
				break;
			}
		// Taken from the device chosen, which differs from what cameraType asked for when no
		// camera matched.
		frontFacing = enumerator.isFrontFacing( device );
		capturer = enumerator.createCapturer( device, null );
		captureHelper = SurfaceTextureHelper.create( "CaptureThread", VideoTrackHolder.getInstance().getEglBase().getEglBaseContext() );
		capturer.initialize( captureHelper, App.sActivity.getApplicationContext(), source.getCapturerObserver() );
		capturer.startCapture( captureWidth(), captureHeight(), captureFrameRate() );
		capturing = true;
	}

	private void stopCamera()
	{
		try
		{
			capturer.stopCapture();
		}
		catch( InterruptedException e )
		{
			// stopCapture waits for the camera. If interrupted, the flag is restored and capturing
			// is still cleared.
			Thread.currentThread().interrupt();
		}
		capturing = false;
	}

	private int captureWidth()
	{
		// The profile's width applies only while its enabled flag is false; with no profile, or an
		// enabled one, capture is 640 wide.
		return profile != null && !profile.enabled ? profile.width : 640;
	}

	private int captureHeight()
	{
		return profile != null && !profile.enabled ? profile.height : 480;
	}

	private int captureFrameRate()
	{
		return profile != null && !profile.enabled ? profile.frameRate : 30;
	}

	/**
	 * Makes the local stream: the microphone, and the camera facing the current way.
	 */
	void startCapture( int sessionId )
	{
		// Only the first call builds the stream, camera and audio routing. Later calls, for
		// example for a second session, only report the existing local track for that session.
		if( localStream == null )
		{
			localStream = factory.createLocalMediaStream( UUID.randomUUID().toString() );
			localAudio = factory.createAudioTrack( UUID.randomUUID().toString(), factory.createAudioSource( new MediaConstraints() ) );
			localStream.addTrack( localAudio );

			VideoSource source = factory.createVideoSource( false );
			startCamera( source );
			localVideo = factory.createVideoTrack( UUID.randomUUID().toString(), source );
			localStream.addTrack( localVideo );
			// Taken from the same counter as remote tracks, so it never shares an id with one.
			localTrackId = nextTrackId++;
			VideoTrackHolder.getInstance().setActiveTrack( localTrackId, localVideo );

			audioRouter = new AudioRouter();
			audioRouter.start();
		}
		// Local capture is reported with audio and video both acquired, whether or not a camera
		// was found.
		streamEvents( sessionId, localTrackId, true, true );
	}

	void createPeerConnection( int sessionId )
	{
		// A second call for the same session keeps the first connection.
		if( connections.containsKey( sessionId ) )
			return;
		PeerConnection connection = factory.createPeerConnection(
				new PeerConnection.RTCConfiguration( new ArrayList<PeerConnection.IceServer>() ), new SessionObserver( sessionId ) );
		// A connection created before startCapture carries no local media; the stream is not added
		// to it later.
		if( localStream != null )
			connection.addStream( localStream );
		connections.put( sessionId, connection );
	}

	void createOffer( int sessionId )
	{
		// Requires createPeerConnection or a remote description for this session first; otherwise
		// connection is null and the call throws.
		PeerConnection connection = connections.get( sessionId );
		connection.createOffer( new LocalDescriptionObserver( sessionId, connection ), new MediaConstraints() );
	}

	void createAnswer( int sessionId )
	{
		PeerConnection connection = connections.get( sessionId );
		connection.createAnswer( new LocalDescriptionObserver( sessionId, connection ), new MediaConstraints() );
	}

	private void applyRemote( RtcSignal signal, SessionDescription.Type type )
	{
		// A remote description for an unknown session creates its connection first, with the local
		// stream if capture has started.
		createPeerConnection( signal.peerId );
		PeerConnection connection = connections.get( signal.peerId );
		// Here the observer only logs a failure; onCreateSuccess is not called for a set.
		connection.setRemoteDescription( new LocalDescriptionObserver( signal.peerId, connection ),
				new SessionDescription( type, signal.sdp ) );
	}

	void applyRemoteOffer( RtcSignal signal )
	{
		applyRemote( signal, SessionDescription.Type.OFFER );
	}

	void applyRemoteAnswer( RtcSignal signal )
	{
		applyRemote( signal, SessionDescription.Type.ANSWER );
	}

	void addIceCandidate( RtcSignal signal )
	{
		PeerConnection connection = connections.get( signal.peerId );
		// A candidate for a session with no connection is dropped.
		if( connection != null )
			connection.addIceCandidate( new IceCandidate( signal.sdpMid, signal.sdpMLineIndex, signal.sdp ) );
	}

	void closeStream( int sessionId )
	{
		// Removed before closing, so a repeated close finds nothing; OnCloseStream is queued
		// either way.
		PeerConnection connection = connections.remove( sessionId );
		if( connection != null )
			connection.close();
		events.add( signal( RtcSignal.RtcCommand.OnCloseStream, sessionId ) );
	}

	/**
	 * Stores the media a session's peer sends: video bit 1, audio bit 2.
	 */
	void storeMediaInfo( RtcSignal signal )
	{
		// The flags are kept after closeStream and shutdown, so a later stream with the same
		// session id uses them.
		mediaInfo.put( signal.peerId, signal.flags );
	}

	/**
	 * Applies the video profile to the capture (640x480 at 30 when the signal asks for the default
	 * profile) and reports it.
	 */
	void setBitrateLimit( RtcSignal signal )
	{
		profile = signal.videoProfile;
		// Without a camera the profile is only stored, for a capture that startCamera starts
		// later.
		if( capturer != null )
			capturer.changeCaptureFormat( captureWidth(), captureHeight(), captureFrameRate() );
		RtcSignal info = signal( RtcSignal.RtcCommand.OnMediaInfo, signal.peerId );
		info.videoProfile = profile;
		events.add( info );
	}

	void setTracksMuted( boolean audioMuted, boolean videoMuted )
	{
		// Stored so that setMuted re-enables video only when it is not muted here too.
		this.videoMuted = videoMuted;
		if( localAudio != null )
			localAudio.setEnabled( !audioMuted );
		if( localVideo != null )
			localVideo.setEnabled( !videoMuted && !near );
	}

	void switchCamera( RtcSignal.CameraType cameraType )
	{
		// Without a capturer, or for the current type, only the type is stored and reported.
		if( capturer != null && cameraType != this.cameraType )
		{
			if( cameraType == RtcSignal.CameraType.None )
				stopCamera();
			else
			{
				if( !capturing )
				{
					capturer.startCapture( captureWidth(), captureHeight(), captureFrameRate() );
					capturing = true;
				}
				// switchCamera(null) moves the capturer to its next camera, and frontFacing is
				// flipped to follow.
				if( frontFacing != ( cameraType == RtcSignal.CameraType.FrontCamera ) )
				{
					capturer.switchCamera( null );
					frontFacing = !frontFacing;
				}
			}
		}
		this.cameraType = cameraType;
		// Reported with peer id 0, not tied to a session.
		RtcSignal signal = signal( RtcSignal.RtcCommand.OnChangeCaptureDevice, 0 );
		signal.cameraType = cameraType;
		events.add( signal );
	}

	/**
	 * Near: audio goes to the earpiece and the local video stops; far: both come back.
	 */
	void setMuted( boolean muted )
	{
		near = muted;
		if( audioRouter != null )
			audioRouter.setPreferEarpiece( muted );
		if( localVideo != null )
			localVideo.setEnabled( !muted && !videoMuted );
	}

	void shutdown()
	{
		for( PeerConnection connection : connections.values() )
			connection.close();
		connections.clear();
		if( capturer != null )
		{
			capturer.dispose();
			capturer = null;
			// captureHelper is set whenever capturer is, since startCamera sets both.
			captureHelper.dispose();
			captureHelper = null;
		}
		if( audioRouter != null )
		{
			audioRouter.close();
			audioRouter = null;
		}
		// Cleared so that the next startCapture builds a new stream, camera and router.
		localStream = null;
		localAudio = null;
		localVideo = null;
		// The tracks VideoTrackHolder keeps are dropped as well.
		VideoTrackHolder.getInstance().clear();
		// Queued last, after all connections are closed.
		events.add( signal( RtcSignal.RtcCommand.OnShutdown, 0 ) );
	}

	/**
	 * The next queued event; waits while there is none.
	 */
	RtcSignal nextEvent()
	{
		try
		{
			return events.take();
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
			// On interrupt the flag is restored, and an OnLog signal with no peer or data is
			// returned in place of an event.
			RtcSignal signal = new RtcSignal();
			signal.command = RtcSignal.RtcCommand.OnLog;
			return signal;
		}
	}
}
