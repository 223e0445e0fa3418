package com.e1c.mobile;

/**
 * Runs the calls RTCProcessImpl asks for and queues their events.
 */
class RtcController
{
	void startCapture( int sessionId )
	{
	}

	void createPeerConnection( int sessionId )
	{
	}

	void createOffer( int sessionId )
	{
	}

	void createAnswer( int sessionId )
	{
	}

	void closeStream( int sessionId )
	{
	}

	void setTracksMuted( boolean audioMuted, boolean videoMuted )
	{
	}

	void applyRemoteOffer( RtcSignal signal )
	{
	}

	void applyRemoteAnswer( RtcSignal signal )
	{
	}

	void addIceCandidate( RtcSignal signal )
	{
	}

	void storeMediaInfo( RtcSignal signal )
	{
	}

	void setBitrateLimit( RtcSignal signal )
	{
	}

	void switchCamera( RtcSignal.CameraType cameraType )
	{
	}

	void setMuted( boolean muted )
	{
	}

	void shutdown()
	{
	}

	RtcSignal nextEvent()
	{
		return null;
	}
}
