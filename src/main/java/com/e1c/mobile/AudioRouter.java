/*
 * Routes call audio among the speakerphone, a wired headset, the earpiece and a Bluetooth headset.
 * start saves the AudioManager mode, mute state and speakerphone state, then switches to
 * communication mode, initialises the Bluetooth helper and registers a headset-plug receiver.
 * close undoes these steps in reverse and restores the saved values. Plug events,
 * earpiece-preference changes and start all funnel into updateAudioDevice, which picks a device
 * and hands it to setAudioDevice, where only the speakerphone flag is actually toggled. The
 * started flag makes repeated start or close calls no-ops.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioRouter {
    enum AudioDevice {
        SPEAKERPHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET,
        NONE
    };

    private boolean started;

    private AudioManager audioManager;
    private AudioDevice selectedDevice;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    private RtcBluetoothManager bluetoothManager;
    private BroadcastReceiver headsetReceiver;
    /**
     * Wired headset presence, seeded by a device scan in start and then kept current by plug
     * broadcasts.
     */
    private boolean wiredHeadsetOn;
    private boolean preferEarpiece;

    public AudioRouter() {
        // App.sActivity must already be set, since the AudioManager and the receiver registration
        // both go through it.
        audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
        started = false;
        selectedDevice = null;
        bluetoothManager = new RtcBluetoothManager(this);
        preferEarpiece = false;
    }

    private void setAudioDevice(AudioDevice device) {
        Log.d("RTCAudioManager", "setAudioDevice device:" + device);

        // An unchanged device is skipped to avoid redundant AudioManager calls; start resets
        // selectedDevice to NONE so the first real choice is always applied.
        if(selectedDevice == device) return;
        switch (device) {
            case SPEAKERPHONE:
                setSpeakerphoneOn(true);
                break;
            // Wired, Bluetooth and earpiece all just turn the speakerphone off; nothing else
            // distinguishes them here.
            case WIRED_HEADSET:
            case BLUETOOTH_HEADSET:
            case EARPIECE:
                setSpeakerphoneOn(false);
                break;
            case NONE:
                Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
        }

        selectedDevice = device;
    }

    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action == null) return;
                if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", 0);
                    int requestSpeakerphoneOn = intent.getIntExtra("microphone", 0);
                    String headsetName = intent.getStringExtra("name");
                    // A state extra of 1 means plugged in; anything else, including a missing
                    // extra (default 0), counts as unplugged. The microphone and name extras are
                    // only logged.
                    wiredHeadsetOn = state == 1;
                    updateAudioDevice();

                    Log.d("RTCAudioManager","ACTION_HEADSET state:" + state + ", micro: " + requestSpeakerphoneOn + ", name: " + headsetName);
                }
            }
        };
        // Registered on the application context, so unregisterHeadsetReceiver must use the same
        // one. ACTION_HEADSET_PLUG is a sticky broadcast, so registration can deliver the current
        // plug state straight away.
        App.sActivity.getApplicationContext().registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver() {
        App.sActivity.getApplicationContext().unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
    }

    private boolean isWiredHeadsetConnected() {
        // Before API 23 the deprecated isWiredHeadsetOn is used; from API 23 on, all devices are
        // scanned and any USB device, wired headphones or wired headset counts as wired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
            return false;
        }
    }

    private void setMicrophoneMute(boolean on) {
        if(audioManager.isMicrophoneMute() == on) return;
        audioManager.setMicrophoneMute(on);
    }

    private void setSpeakerphoneOn(boolean on) {
        // Writes only on a real change, so repeated routing passes leave the AudioManager
        // untouched.
        if(audioManager.isSpeakerphoneOn() == on) return;
        audioManager.setSpeakerphoneOn(on);
    }

    public void setPreferEarpiece(boolean preferEarpiece) {
        this.preferEarpiece = preferEarpiece;
        updateAudioDevice();
    }

    public void close() {
        if(!started) return;

        // The receiver is unregistered first so that no plug event can re-route while the saved
        // state is being restored.
        unregisterHeadsetReceiver();
        bluetoothManager.close();

        setSpeakerphoneOn(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);

        started = false;
    }

    public void start() {
        if(started) return;

        // Saved before anything is changed, so close restores what was there before this call.
        savedAudioMode = audioManager.getMode();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        wiredHeadsetOn = isWiredHeadsetConnected();

        audioManager.requestAudioFocus(null, 0, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);

        selectedDevice = AudioDevice.NONE;

        bluetoothManager.init();
        updateAudioDevice();

        registerHeadsetReceiver();
        started = true;
    }

    void updateAudioDevice() {
        // bluetooth state could have changed since last update
        RtcBluetoothManager.BluetoothScoState bluetoothState = bluetoothManager.getScoState();

        Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetOn + ", state:" + bluetoothState);

        // In these states the helper is asked to refresh first, so the state is read again below
        // instead of reusing bluetoothState.
        if(bluetoothState == RtcBluetoothManager.BluetoothScoState.SCO_DISCONNECTING ||
                bluetoothState == RtcBluetoothManager.BluetoothScoState.HEADSET_AVAILABLE ||
                bluetoothState == RtcBluetoothManager.BluetoothScoState.HEADSET_UNAVAILABLE) {
            bluetoothManager.updateDeviceState();
        }

        if(bluetoothManager.getScoState() == RtcBluetoothManager.BluetoothScoState.HEADSET_AVAILABLE) {
            bluetoothManager.startScoAudio();
        }

        // Priority is a connected SCO link, then a wired headset, then the earpiece if preferred,
        // else the speakerphone; startScoAudio above leads to BLUETOOTH_HEADSET only if the state
        // already reads SCO_CONNECTED here. Example: no wired headset, SCO not connected and
        // preferEarpiece true gives EARPIECE, so setSpeakerphoneOn(false).
        AudioDevice newAudioDevice = bluetoothManager.getScoState() == RtcBluetoothManager.BluetoothScoState.SCO_CONNECTED ?
                AudioDevice.BLUETOOTH_HEADSET :
                wiredHeadsetOn ? AudioDevice.WIRED_HEADSET : preferEarpiece ? AudioDevice.EARPIECE  : AudioDevice.SPEAKERPHONE;
        setAudioDevice(newAudioDevice);

        Log.d("RTCAudioManager", "new selected device: " + selectedDevice);
    }

}
