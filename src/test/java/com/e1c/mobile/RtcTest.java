/*
 * Connects two RTCProcessImpl instances in one process and checks the JSON events they send to the
 * engine. Commands go in as JSON strings through sendMessage, and each process gets a daemon
 * thread that blocks in receiveMessage and queues every parsed event. The tests relay offers,
 * answers and candidates between the two by hand, then check event order, media state, audio
 * routing, and how UIVideoRenderer sizes and feeds its video surface. Each process's events arrive
 * in a fixed order, so most asserts read them by position.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtcTest {
    private App app;
    private RTCProcessImpl a;
    private RTCProcessImpl b;

    private final Map<RTCProcessImpl, BlockingQueue<JSONObject>> received = new HashMap<>();
    private final List<Thread> engineThreads = new ArrayList<>();

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(App.class).setup().get();
        // The host's part: a front and a back camera.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Each camera is registered under an id equal to its facing value, so id 0 is the back
            // camera and id 1 the front.
            ShadowCamera.addCameraInfo(facing, info);
        }
        a = listen(new RTCProcessImpl());
        b = listen(new RTCProcessImpl());
    }

    @After
    public void stopTheEngine() {
        // The loop checks the interrupt flag between messages, and the daemon flag keeps a thread
        // still waiting in receiveMessage from holding the run open.
        for (Thread thread : engineThreads) thread.interrupt();
    }

    /** The engine's side: a thread of its own reads the process's events through receiveMessage. */
    private RTCProcessImpl listen(RTCProcessImpl process) {
        BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        received.put(process, queue);
        Thread thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) queue.add(new JSONObject(process.receiveMessage()));
            } catch (JSONException e) {
                // An event that is not JSON fails the reader thread rather than the test, which
                // then times out in receive.
                throw new AssertionError(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        engineThreads.add(thread);
        return process;
    }

    /** The next count events the engine received. */
    private List<JSONObject> receive(RTCProcessImpl process, int count) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        while (result.size() < count) {
            // Each wait lasts up to 5 seconds, and a shortfall reports the events received so far.
            JSONObject event = received.get(process).poll(5, TimeUnit.SECONDS);
            if (event == null) throw new AssertionError("only " + result);
            result.add(event);
        }
        return result;
    }

    private static JSONObject first(List<JSONObject> events, String type) {
        for (JSONObject event : events) if (event.optString("type").equals(type)) return event;
        throw new AssertionError("no " + type + " in " + events);
    }

    private static String types(List<JSONObject> events) {
        StringBuilder result = new StringBuilder();
        for (JSONObject event : events) result.append(event.optString("type")).append(' ');
        return result.toString().trim();
    }

    /** Relays one side's offer or answer and candidates to the other. */
    private static void relay(List<JSONObject> events, RTCProcessImpl to) throws Exception {
        for (JSONObject event : events) {
            String type = event.optString("type");
            if (type.equals("onSDPOffer") || type.equals("onSDPAnswer") || type.equals("onIceCandidate")) {
                JSONObject message = new JSONObject(event.toString());
                // onSDPOffer becomes setSDPOffer, onSDPAnswer becomes setSDPAnswer and
                // onIceCandidate becomes setIceCandidate, with all other fields copied; any other
                // event is skipped.
                message.put("type", type.equals("onSDPOffer") ? "setSDPOffer" : type.equals("onSDPAnswer") ? "setSDPAnswer" : "setIceCandidate");
                to.sendMessage(message.toString());
            }
        }
    }

    private List<JSONObject> call() throws Exception {
        a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1,\"video\":true,\"audio\":true}");
        b.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // b's two stream events are drained first, so the six read after the relay all come from
        // the call.
        receive(b, 2);
        a.sendMessage("{\"type\":\"connect\",\"peerId\":1}");
        b.sendMessage("{\"type\":\"receive\",\"peerId\":1}");
        // a's four are its own two stream events, queued since makeLocalStream, followed by the
        // offer and a candidate.
        List<JSONObject> fromA = receive(a, 4);
        relay(fromA, b);
        List<JSONObject> fromB = receive(b, 6);
        relay(fromB, a);
        assertEquals("onNewMediaStream onChangeMediaStream onSDPAnswer onIceCandidate onVideoQualityChanged onVideoQualityChanged",
                types(fromB));
        assertEquals("good", fromB.get(5).getString("quality"));
        // Once b's answer and candidate reach a, a reports the remote stream and two quality
        // changes.
        List<JSONObject> toA = receive(a, 4);
        fromA.addAll(toA);
        return fromA;
    }

    @Test
    public void aCallBetweenTwoProcessesShowsTheOthersVideo() throws Exception {
        List<JSONObject> atA = call();
        assertEquals("onNewMediaStream onChangeMediaStream onSDPOffer onIceCandidate onNewMediaStream onChangeMediaStream"
                + " onVideoQualityChanged onVideoQualityChanged", types(atA));
        // Index 1 is a's own onChangeMediaStream and index 5 the remote one, whose video track id
        // must differ from the local one.
        JSONObject local = atA.get(1);
        assertEquals("acquired", local.getString("micStatus"));
        assertTrue(atA.get(3).getString("sdp").contains("127.0.0.1"));
        JSONObject remote = atA.get(5);
        assertEquals(1, remote.getInt("peerId"));
        assertTrue(remote.getLong("videoTrack") != local.getLong("videoTrack"));

        UIVideoRenderer renderer = (UIVideoRenderer) UIVideoRenderer.create(0x81);
        app.rootView.doSyncChildren(new IView[] { renderer });
        renderer.setBounds(0, 0, 400, 400);
        renderer.addVideoTrack(remote.getLong("videoTrack"));
        shadowOf(Looper.getMainLooper()).idle();

        VideoSurface surface = (VideoSurface) renderer.getChildAt(0);
        assertEquals(640, surface.getFrameSize().width);
        assertEquals(400, surface.getWidth());
        // The 640-wide frame is fitted into the 400 by 400 renderer at width 400 and height 300, a
        // 4:3 frame, and centred with a top of (400 - 300) / 2 = 50.
        assertEquals(300, surface.getHeight());
        assertEquals(50, surface.getTop());

        // Hiding releases the surface and showing builds another: the track feeds only the shown one.
        VideoTrack track = VideoTrackHolder.getInstance().getTrack((int) remote.getLong("videoTrack"));
        Field sinks = VideoTrack.class.getDeclaredField("sinks");
        sinks.setAccessible(true);
        renderer.setVisible(false);
        renderer.setVisible(true);
        // sinks is private to VideoTrack, so reflection reads it; after detachNative the track
        // holds no sink at all.
        assertEquals(Arrays.asList(renderer.getChildAt(0)), sinks.get(track));
        renderer.detachNative();
        assertEquals(Arrays.asList(), sinks.get(track));
    }

    @Test
    public void muteProfileAndMediaInfo() throws Exception {
        a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        long track = receive(a, 2).get(1).getLong("videoTrack");
        a.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"video\":true}");
        assertFalse(VideoTrackHolder.getInstance().getTrack((int) track).enabled());
        a.sendMessage("{\"type\":\"mute\",\"peerId\":1,\"audio\":true}");
        // The second message names only audio, and the video track is enabled again after it.
        assertTrue(VideoTrackHolder.getInstance().getTrack((int) track).enabled());

        a.sendMessage("{\"type\":\"setVideoProfile\",\"peerId\":1,\"width\":320,\"height\":240,\"frameRate\":15}");
        JSONObject info = receive(a, 1).get(0);
        assertEquals("onMediaInfoChanged", info.getString("type"));
        assertEquals(320, info.getInt("width"));
        assertEquals(15, info.getInt("frameRate"));
        assertFalse(info.getBoolean("defaultProfile"));

        // The peer says it sends no video: its stream's camera status is not found.
        b.sendMessage("{\"type\":\"setMediaInfo\",\"peerId\":1,\"video\":false,\"audio\":true}");
        a.sendMessage("{\"type\":\"connect\",\"peerId\":1}");
        // a's earlier events were already consumed, so these two are the ones the connect
        // produced.
        relay(receive(a, 2), b);
        assertEquals("notFound", first(receive(b, 4), "onChangeMediaStream").getString("webcamStatus"));
    }

    @Test
    public void captureDevices() throws Exception {
        a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        receive(a, 2);
        a.sendMessage("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
        a.sendMessage("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"frontCamera\"}");
        a.sendMessage("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"rearCamera\"}");
        List<JSONObject> events = receive(a, 3);
        assertEquals("backCamera", events.get(0).getString("captureDevice"));
        assertEquals("frontCamera", events.get(1).getString("captureDevice"));
        // An unknown device name is answered with "none" rather than ignored.
        assertEquals("none", events.get(2).getString("captureDevice"));
    }

    @Test
    public void proximityRoutesAudioAndStopsLocalVideo() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        a.sendMessage("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        long track = receive(a, 2).get(1).getLong("videoTrack");
        // Making a local stream turns the speakerphone on.
        assertTrue(audio.isSpeakerphoneOn());

        // Proximity 1 with video set moves audio off the speaker and disables local video;
        // proximity 0 undoes both.
        a.sendMessage("{\"type\":\"setProximityState\",\"proximityState\":1,\"video\":true}");
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(VideoTrackHolder.getInstance().getTrack((int) track).enabled());
        a.sendMessage("{\"type\":\"setProximityState\",\"proximityState\":0}");
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(VideoTrackHolder.getInstance().getTrack((int) track).enabled());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The headset broadcast is handled on the main looper, so the looper must be idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void closeShutdownAndUnknownMessages() throws Exception {
        call();
        a.sendMessage("{\"type\":\"closeMediaStream\",\"peerId\":1}");
        List<JSONObject> closed = receive(a, 2);
        // Closing reports a last quality change to bad before onCloseMediaStream.
        assertEquals("bad", closed.get(0).getString("quality"));
        assertEquals("onCloseMediaStream", closed.get(1).getString("type"));

        // Unknown messages give no event: the next one is the shutdown's.
        a.sendMessage("{\"type\":\"dance\"}");
        a.sendMessage("not json");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        a.sendMessage("{\"type\":\"shutdown\"}");
        assertEquals("[{\"type\":\"onShutdown\"}]", receive(a, 1).toString());
        // After shutdown the audio mode is back to normal, and track id 1 is no longer held.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(VideoTrackHolder.getInstance().getTrack(1));
    }
}
