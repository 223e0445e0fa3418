package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Tracks the Bluetooth headset profile and routes audio over Bluetooth SCO,
 * notifying the audio router whenever the headset or SCO state changes.
 */

class RtcBluetoothManager {
  private static final String TAG = "RTCBluetoothManager";

  // Delay before checking whether the SCO audio link was established.
  private static final int BLUETOOTH_SCO_TIMEOUT = 4000;

  // Bluetooth connection state.
  enum BluetoothScoState {
    // No headset is connected.
    HEADSET_UNAVAILABLE,
    // A headset is connected and SCO audio is not active.
    HEADSET_AVAILABLE,
    // The Bluetooth Audio SCO algorithm is starting connection.
    SCO_CONNECTING,
    // The Bluetooth Audio SCO algorithm is disconnecting.
    SCO_DISCONNECTING,
    // The Bluetooth Audio SCO algorithm is connected.
    SCO_CONNECTED,
    // Not initialized state
    NONE
  }

  // Proxy object for the Bluetooth headset.
  private BluetoothHeadset headset;

  // Numbers of connecting attempts
  private int scoAttempts = 0;

  // Current connection state.
  private BluetoothScoState scoState = BluetoothScoState.NONE;
  // Broadcast receiver for Bluetooth
  private BroadcastReceiver receiver;

  // Local handler to be able to post the delayed SCO timeout check.
  private Handler handler;

  // Handle the AudioManager used to control the audio settings.
  private AudioManager audioManager;

  // Local Bluetooth adapter.
  private BluetoothAdapter adapter;

  // Listener for the headset profile proxy connection.
  private BluetoothServiceListener profileListener;

  // Notified when the available audio devices change
  private AudioRouter listener;

  RtcBluetoothManager(AudioRouter listener) {
      // The constructor only gathers services; nothing Bluetooth-related starts until init() is
      // called.
      this.audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
      this.profileListener = new BluetoothServiceListener();
      this.listener = listener;
      // Bound to the main looper, so the SCO timeout check always runs on the main thread.
      this.handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Registers receivers for the following broadcasts:
   * headset connection state changes
   * * headset audio state changes
   */
  private void registerHeadsetReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

    // Receiver for headset connection changes (headset plugged or unplugged) and audio changes
    // (SCO link up or down).
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
          // Change in connection state of the Headset Profile
          int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
          int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

          // A newly connected headset gets a fresh pair of SCO attempts.
          if (state == BluetoothProfile.STATE_CONNECTED) {
            scoAttempts = 0;
            // A BT headset has been connected. The BT audio link is not established yet.
            listener.updateAudioDevice();
          } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // The headset has been disconnected
            stopScoAudio();
            listener.updateAudioDevice();
          }
          Log.d(TAG, "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
        } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
          int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
          // A link reported while no start is pending is ignored, so only our own startScoAudio()
          // can lead to SCO_CONNECTED.
          if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
            if (scoState != BluetoothScoState.SCO_CONNECTING) return;
            Log.d(TAG, "bluetooth audio is CONNECTED");
            scoAttempts = 0;
            scoState = BluetoothScoState.SCO_CONNECTED;
          } else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
            // Intermediate state: the router is not notified until the link settles.
            Log.d(TAG, "bluetooth audio is CONNECTING NOW");
            return;
          } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
            Log.d(TAG, "bluetooth audio is DISCONNECTED");
          } else {
            return;
          }
          listener.updateAudioDevice();
        }
      }
    };

    App.sActivity.getApplicationContext().registerReceiver(receiver, filter);
  }

  private void unregisterHeadsetReceiver() {
    App.sActivity.getApplicationContext().unregisterReceiver(receiver);
    receiver = null;
  }

  private void stopScoAudio() {
    Log.d(TAG, "stopScoAudio state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    String msg;
    // Only a pending or active link is torn down. Any other state is left unchanged, so calling
    // this repeatedly is harmless.
    if (scoState == BluetoothScoState.SCO_CONNECTING || scoState == BluetoothScoState.SCO_CONNECTED) {
      // Cancelled first so a pending timeout cannot act after the link has been stopped.
      cancelTimer();
      audioManager.stopBluetoothSco();
      audioManager.setBluetoothScoOn(false);
      // The state stays SCO_DISCONNECTING until updateDeviceState() sets it back to headset
      // available or unavailable.
      scoState = BluetoothScoState.SCO_DISCONNECTING;
      msg = "stopScoAudio is DONE, state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn();
    } else {
      msg = "startSco ISN'T DONE: Sco is not Connected/Connecting";
    }
    Log.d(TAG, msg);
  }

  /**
   * Runs BLUETOOTH_SCO_TIMEOUT ms after startScoAudio(). It decides whether the attempt succeeded,
   * in case no audio-state broadcast arrived.
   */
  private void bluetoothTimeout() {
    Log.d(TAG, "bluetoothTimeout state: " + scoState);
    // The link already connected or was stopped, so there is nothing to decide.
    if (scoState != BluetoothScoState.SCO_CONNECTING) {
      return;
    }
    boolean audioConnected = false;
    List<BluetoothDevice> devices = headset.getConnectedDevices();
    if (devices.isEmpty()) {
      audioConnected = false;
    } else {
      // Always use first device in list.
      BluetoothDevice device = devices.get(0);
      if (headset.isAudioConnected(device)) {
        Log.d(TAG, "SCO is CONNECTED with " + device.getName());
        audioConnected = true;
      } else {
        Log.d(TAG, "SCO is NOT CONNECTED with " + device.getName());
        audioConnected = false;
      }
    }
    if (audioConnected) {
      scoState = BluetoothScoState.SCO_CONNECTED;
      scoAttempts = 0;
    } else {
      // Failed attempt: the link is torn down. It still counts toward the attempt limit.
      stopScoAudio();
    }
    listener.updateAudioDevice();
    Log.d(TAG, "bluetoothTimout DONE state: " + scoState);
  }

  private void startTimer() {
    Log.d(TAG, "startTimer");
    handler.postDelayed(timeoutTask, BLUETOOTH_SCO_TIMEOUT);
  }

  private void cancelTimer() {
    Log.d(TAG, "cancelTimer");
    handler.removeCallbacks(timeoutTask);
  }

  private final Runnable timeoutTask = new Runnable() {
      @Override
      public void run() {
          bluetoothTimeout();
      }
  };

  private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      // Callbacks that arrive before init() completes or after close() are ignored.
      if (profile != BluetoothProfile.HEADSET || scoState == BluetoothScoState.NONE) return;
      Log.d(TAG, "BluetoothServiceListener.onServiceConnected");
      headset = (BluetoothHeadset) proxy;
      listener.updateAudioDevice();
      Log.d(TAG, "BluetoothServiceListener.onServiceConnected DONE state: " + scoState);
    }

    @Override
    public void onServiceDisconnected(int profile) {
      if (profile != BluetoothProfile.HEADSET || scoState == BluetoothScoState.NONE) return;
      Log.d(TAG, "BluetoothServiceListener.onServiceDisconnected");
      stopScoAudio();
      headset = null;
      // Set after stopScoAudio(), which would otherwise leave the state at SCO_DISCONNECTING.
      scoState = BluetoothScoState.HEADSET_UNAVAILABLE;
      listener.updateAudioDevice();
      Log.d(TAG, "BluetoothServiceListener.onServiceDisconnected DONE state: " + scoState);
    }
  }

  void close() {
    if (adapter == null) return;
    stopScoAudio();
    // State NONE here means init() stopped after getting the adapter. The receiver was never
    // registered then, so it must not be unregistered.
    if (scoState == BluetoothScoState.NONE) return;
    unregisterHeadsetReceiver();
    cancelTimer();
    if (headset != null) {
      adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
      headset = null;
    }
    adapter = null;
    scoState = BluetoothScoState.NONE;
  }

  void init() {
    // Prevents a second init() from registering the receiver twice. Call close() first.
    if (scoState != BluetoothScoState.NONE) {
      Log.w(TAG, "Invalid BT state: " + scoState);
      return;
    }
    headset = null;
    adapter = BluetoothAdapter.getDefaultAdapter();
    scoAttempts = 0;
    // On every failure path below, the state stays NONE, so the manager stays inactive and init()
    // can be tried again.
    if (adapter == null) {
      Log.w(TAG, "Bluetooth ISN'T SUPPORTED");
      return;
    }

    // Check if Bluetooth SCO audio can be used outside of a phone call
    if (!audioManager.isBluetoothScoAvailableOffCall()) {
      Log.e(TAG, "Bluetooth SCO is NOT AVAILABLE OFF CALL");
      return;
    }
    // Establish a connection to the HEADSET profile (includes both Bluetooth Headset and
    // Hands-Free) proxy object and install a listener.
    if (!adapter.getProfileProxy(App.sActivity.getApplicationContext(), profileListener, BluetoothProfile.HEADSET)) {
      Log.e(TAG, "bluetooth.getAdapterProxy FAILED");
      return;
    }
    // Register receivers for BluetoothHeadset change notifications.
    registerHeadsetReceiver();
    // No headset is known as connected until the device state is updated.
    scoState = BluetoothScoState.HEADSET_UNAVAILABLE;
  }

  BluetoothScoState getScoState() {
    return scoState;
  }

  /**
   * Returns true only if a connection attempt was actually started. Success or failure is settled
   * later by the audio broadcast or the timeout.
   */
  boolean startScoAudio() {
    Log.d(TAG, "startScoAudio state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    String msg;
    boolean started = false;
    // At most two attempts are allowed. The counter resets when a headset connects or SCO
    // connects.
    if (scoAttempts >= 2) {
      msg = "TOO MANY ATTEMPS";
    } else if (scoState != BluetoothScoState.HEADSET_AVAILABLE) {
      msg = "startSco failed: Headset is unavailable";
    } else {
      scoState = BluetoothScoState.SCO_CONNECTING;
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
      started = true;
      scoAttempts++;
      startTimer();
      msg = "startScoAudio is DONE, state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn();
    }
    Log.d(TAG, msg);
    return started;
  }

    void updateDeviceState() {
      // Needs the headset proxy, which arrives asynchronously after init().
      if (scoState == BluetoothScoState.NONE || headset == null) return;
      Log.d(TAG, "bluetoothDeviceState UPDATING");
      // Any connected headset device counts as available.
      scoState = headset.getConnectedDevices().isEmpty() ? BluetoothScoState.HEADSET_UNAVAILABLE :
              BluetoothScoState.HEADSET_AVAILABLE;
      Log.d(TAG, "bluetoothDeviceState UPDATED state: " + scoState);
    }

}
