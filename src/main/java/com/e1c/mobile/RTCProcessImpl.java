/*
 * Turns JSON text commands into RtcSignal objects that drive an RtcController, and turns the
 * controller's events back into JSON text. sendMessage runs deserialize and then calls the
 * controller methods for the command it names. receiveMessage takes the controller's next event
 * and passes it through serialize. The only shared state is the one controller created in the
 * constructor. Both directions go through it, so events reflect whatever commands were sent
 * before.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCProcessImpl
{	
	/**
	 * Created once per instance and never replaced; every inbound command and outbound event goes
	 * through this object.
	 */
	private RtcController controller;
	private final int videoFlag = 1;
	private final int audioFlag = 2;	
	
	@Keep
	public RTCProcessImpl()
	{
		controller = new RtcController();
	}
	
	/**
	 * Fills a fresh RtcSignal only from keys present in the message, so absent keys leave the
	 * signal's own defaults. Any failure (bad JSON, no "type" key, unknown type) is caught here
	 * and only printed. The caller then gets a signal whose command was never assigned.
	 */
	private RtcSignal deserialize(String message)
	{
		final RtcSignal signal = new RtcSignal();
		try
		{
			final JSONObject jsonBody = new JSONObject(message);
			if (jsonBody.has("type"))
			{
				RtcSignal.RtcCommand type;
				// Each accepted type string maps to exactly one command; the field parsing below
				// runs only after a match.
				switch (jsonBody.optString("type"))
				{
					
					case "makeLocalStream":
						type = RtcSignal.RtcCommand.CreateLocalStream;
						break;
					case "connect":
						type = RtcSignal.RtcCommand.Connect;
						break;
					case "receive":
						type = RtcSignal.RtcCommand.Receive;
						break;
					case "closeMediaStream":
						type = RtcSignal.RtcCommand.CloseStream;
						break;
					case "mute":
						type = RtcSignal.RtcCommand.Mute;
						break;
					case "setSDPOffer":
						type = RtcSignal.RtcCommand.SDPOffer;
						break;
					case "setSDPAnswer":
						type = RtcSignal.RtcCommand.SDPAnswer;
						break;
					case "setIceCandidate":
						type = RtcSignal.RtcCommand.ICECandidate;
						break;
					case "setMediaInfo":
						type = RtcSignal.RtcCommand.SetMediaInfo;
						break;
					case "setVideoProfile":
						type = RtcSignal.RtcCommand.SetVideoProfile;
						break;
					case "shutdown":
						type = RtcSignal.RtcCommand.Shutdown;
						break;
					case "setCaptureDevice":
						type = RtcSignal.RtcCommand.SetCaptureDevice;
						break;
						case "setProximityState":
						type = RtcSignal.RtcCommand.SetProximityState;
						break;
					default:
						// Thrown before any other field is read, so a signal with an unknown type
						// carries no peerId, sdp or flags either.
						throw new IllegalStateException("Deserialize message: Unexpected value: " + jsonBody.optString("type"));
				}
				signal.command = type;

				if (jsonBody.has("peerId"))
				{
					signal.peerId = jsonBody.optInt("peerId");
				}
				if (jsonBody.has("sdp"))
				{
					signal.sdp = jsonBody.optString("sdp");
				}
				if (jsonBody.has("sdpMid"))
				{
					signal.sdpMid = jsonBody.optString("sdpMid");
				}
				if (jsonBody.has("sdpMLineIndex"))
				{
					signal.sdpMLineIndex = jsonBody.optInt("sdpMLineIndex");
				}
				// flags is a bit set here: video sets bit 1 and audio sets bit 2. For
				// example, video true and audio false gives 1, and both true gives 3.
				if (jsonBody.has("video"))
				{
					if (jsonBody.optBoolean("video"))
					{
						signal.flags |= videoFlag;
					}
				}
				if (jsonBody.has("audio"))
				{
					if (jsonBody.optBoolean("audio"))
					{
						signal.flags |= audioFlag;
					}
				}
				if (jsonBody.has("width"))
				{
					signal.videoProfile.width = jsonBody.optInt("width");
				}
				if (jsonBody.has("height"))
				{
					signal.videoProfile.height = jsonBody.optInt("height");
				}
				if (jsonBody.has("frameRate"))
				{
					signal.videoProfile.frameRate = jsonBody.optInt("frameRate");
				}
				// The "defaultProfile" key is stored in videoProfile.enabled; serialize writes it
				// back out under the same key.
				if (jsonBody.has("defaultProfile"))
				{
					signal.videoProfile.enabled = jsonBody.optBoolean("defaultProfile");
				}
				if (jsonBody.has("captureDevice"))
				{
					// an unknown device name leaves the current value untouched
					RtcSignal.CameraType cameraType = signal.cameraType;
					switch (jsonBody.optString("captureDevice"))
					{					
						case "frontCamera":
							cameraType = RtcSignal.CameraType.FrontCamera;
							break;
						case "backCamera":
							cameraType = RtcSignal.CameraType.BackCamera;
							break;
						case "none":
							cameraType = RtcSignal.CameraType.None;
							break;
						default:
							break;
					}
					signal.cameraType = cameraType;
				}
				// This replaces all of flags, so any video/audio bits set above are lost
				// when both keys appear.
				if (jsonBody.has("proximityState"))
				{
					signal.flags = jsonBody.optInt("proximityState");

				}	
			}
			else
			{
				throw new Exception("deserialize");
			}
		}
		catch (Exception e)
		{
			System.out.println("Deserialize exception in " + message);
		}
		return signal;
	}
	
	
	/**
	 * Maps each capture status to the string sent in "micStatus" and "webcamStatus". Any value not
	 * listed falls back to "notFound".
	 */
	private String statusToString(RtcSignal.CaptureStatus status)
	{
		String result;
		switch (status)
		{
			case Unknown:
				result = "unknown";
				break;
			case Acquired:
				result = "acquired";
				break;
			case Busy:
				result = "busy";
				break;
			case Error:
				result = "Error";
				break;
			case NotFound:
				result = "notFound";
				break;
			default:
				result = "notFound";
				break;
		}
		return result;
	}
	
	/**
	 * Builds JSON only for event commands (the On... cases). Inbound command kinds and anything
	 * unlisted produce an empty object, so the result is "{}" rather than null. A JSONException is
	 * printed, and the keys already put are still returned.
	 */
	private String serialize(RtcSignal signal)
	{
		final JSONObject jsonBody = new JSONObject();
				
		try
		{
			switch (signal.command)
			{				
				case CreateLocalStream:
					break;
				case Connect:
					break;
				case Receive:
					break;
				case OnOpenStream:
					{
						jsonBody.put("type", "onNewMediaStream");
						jsonBody.put("peerId", signal.peerId);						
					}
					break;
				case OnChangeStream:
					{
						jsonBody.put("type", "onChangeMediaStream");
						jsonBody.put("peerId", signal.peerId);						
						jsonBody.put("videoTrack", signal.timestamp);
						jsonBody.put("micStatus", statusToString(signal.localCaptureStatus));
						jsonBody.put("webcamStatus", statusToString(signal.remoteCaptureStatus));
					}
					break;
				case OnCloseStream:
					{
						jsonBody.put("type", "onCloseMediaStream");
						jsonBody.put("peerId", signal.peerId);						
					}
					break;
				case OnSDPOffer:
					{
						jsonBody.put("type", "onSDPOffer");
						jsonBody.put("peerId", signal.peerId);
						jsonBody.put("sdp", signal.sdp);
					}
					break;
				case OnSDPAnswer:
					{
						jsonBody.put("type", "onSDPAnswer");
						jsonBody.put("peerId", signal.peerId);
						jsonBody.put("sdp", signal.sdp);
					}
					break;
				case OnICECandidate:
					{
						jsonBody.put("type", "onIceCandidate");
						jsonBody.put("peerId", signal.peerId);
						jsonBody.put("sdp", signal.sdp);
						jsonBody.put("sdpMid", signal.sdpMid);
						jsonBody.put("sdpMLineIndex", signal.sdpMLineIndex);
					}
					break;
				case SDPOffer:
					break;
				case SDPAnswer:
					break;
				case ICECandidate:
					break;
				case Mute:
					break;
				case OnShutdown:
					{
						jsonBody.put("type", "onShutdown");
					}
					break;
				case OnQuality:
					{
						jsonBody.put("type", "onVideoQualityChanged");							
						jsonBody.put("peerId", signal.peerId);							
						// A quality value outside the three listed leaves the "quality" key out,
						// while "type" and "peerId" are still sent.
						switch (signal.videoQuality)
						{
							case eRTC_Quality_Good:
								jsonBody.put("quality", "good");
								break;
							case eRTC_Quality_Average:
								jsonBody.put("quality", "average");
								break;
							case eRTC_Quality_Bad:
								jsonBody.put("quality", "bad");
								break;								
							default:
								break;
						}
					}
					break;
				case OnMediaInfo:
					{							
						jsonBody.put("type", "onMediaInfoChanged");							
						jsonBody.put("peerId", signal.peerId);							
						jsonBody.put("width", signal.videoProfile.width);							
						jsonBody.put("height", signal.videoProfile.height);							
						jsonBody.put("frameRate", signal.videoProfile.frameRate);							
						jsonBody.put("defaultProfile", signal.videoProfile.enabled);							
					}
					break;
			
				case OnChangeCaptureDevice:
					{
						jsonBody.put("type", "onChangeCaptureDevice");
						jsonBody.put("peerId", signal.peerId);
						// As with quality, an unlisted camera type sends the event without a
						// "captureDevice" key.
						switch (signal.cameraType)
						{							
							case FrontCamera:
								jsonBody.put("captureDevice", "frontCamera");
								break;
							case BackCamera:
								jsonBody.put("captureDevice", "backCamera");
								break;
							case None:
								jsonBody.put("captureDevice", "none");
								break;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonBody.toString();
	}
	
	/**
	 * Pulls exactly one event per call from the controller and returns it as JSON text.
	 * Inbound-only kinds come back as "{}".
	 */
	@Keep	
	public String receiveMessage()
	{
		RtcSignal sig =  controller.nextEvent();
		return serialize(sig);
	}
	
	/**
	 * Unparseable messages come back from deserialize with no command, and are ignored.
	 */
	@Keep
	public void sendMessage(String message)
	{
		final RtcSignal signal = deserialize(message);
		if (signal.command == null)
			return;
	
		// Some commands need two controller calls, in order. Connect must create the peer
		// connection before the offer is made on it. An SDP offer must be applied before an answer
		// can be created for the same peerId.
		switch (signal.command)
		{
			case CreateLocalStream:
				controller.startCapture(signal.peerId); 		
				break;
			case Connect:
				controller.createPeerConnection(signal.peerId);
				controller.createOffer(signal.peerId);				
				break;
			// Receive only prepares the connection; the offer is expected to arrive later as a
			// separate setSDPOffer message.
			case Receive:
				controller.createPeerConnection(signal.peerId);
				break;
			case CloseStream:
				controller.closeStream(signal.peerId);
				break;
			case Mute:								
				// The audio bit (2) goes to the first argument and the video bit (1) to the
				// second. For example, flags 1 gives (false, true).
				controller.setTracksMuted((signal.flags & audioFlag) != 0, (signal.flags & videoFlag) != 0);
				break;
			case SDPOffer:
				controller.applyRemoteOffer(signal);
				controller.createAnswer(signal.peerId);
				break;
			case SDPAnswer:
				controller.applyRemoteAnswer(signal);
				break;
			case ICECandidate:
				controller.addIceCandidate(signal);
				break;
			case SetMediaInfo:
				controller.storeMediaInfo(signal);
				break;
			case SetVideoProfile:
				controller.setBitrateLimit(signal);
				break;
			case Shutdown:
				controller.shutdown();
				break;
			case SetCaptureDevice:
				controller.switchCamera(signal.cameraType);
				break;
			// flags here holds the raw "proximityState" integer, so any nonzero value mutes and 0
			// unmutes. For example, {"type":"setProximityState","proximityState":1} calls
			// setMuted(true).
			case SetProximityState:
				controller.setMuted(signal.flags != 0);
				break;
			default:
				break;
		}
	}	
}
