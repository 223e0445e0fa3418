/*
 * Shows a full-screen capture screen for photo, video or audio, started by the static show() call,
 * which packs the native parameters into intent extras. When the activity is destroyed, it reports
 * the outcome back through NativeOnResult. onCreate reads the extras and builds a root
 * FrameLayout. For audio it lays out a microphone image, a timer and a shutter button; otherwise
 * it hands the layout to a CameraController whose class is chosen by reflection. Taps in onClick
 * drive MediaRecorder or ask the controller for a photo, and each finish path sets the path, MIME
 * type and result code that onDestroy sends. An orientation listener rotates and moves the buttons
 * while the window stays locked to portrait.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements OnClickListener {
	/**
	 * Sent to NativeOnResult from onDestroy. It is 0 on success and on back press, 1 from
	 * onCameraError, 2 from finishWithError and 3 from finishWithNoResult.
	 */
	private int resultCode = 0;

	// LAYOUT
	private FrameLayout rootLayout;

	// DESIGN
	private ImageButton shutterButton, flashButton, switchCameraButton;
	/**
	 * Created only for camera modes. It is enabled in onStart and disabled in onStop, so sensor
	 * events arrive only while the activity is started.
	 */
	private OrientationEventListener orientationListener;

	// -1 is a default unset multi-window rotation state
	private int lastMultiWindowRotation = -1;

	/**
	 * Angle the buttons were last rotated to. It is static, so onCreate resets it on every launch.
	 */
	private static int previousAngle = 0;
	/**
	 * Latest sensor angle, quantized to 0, 90, 180 or 270. getCameraRotation also reads it.
	 */
	private static int currentAngle = 0;
	/**
	 * When false, animateButtons shifts angles by 90 and getCameraRotation picks the
	 * landscape-natural values.
	 */
	private static boolean naturalPortrait = true;
	
	/**
	 * Set in show() before the activity starts. Multiplied by 90, it picks the first corner for
	 * the switch and flash buttons.
	 */
	private static int displayRotation;
	
	// TIMER
	private Chronometer timer;
	/**
	 * Wall-clock time the audio view was built. onClick uses it to shift the chronometer so the
	 * count starts at the tap rather than at view creation.
	 */
	private long recordStartTime;

	// RECORDING
	private MediaRecorder mediaRecorder;
	/**
	 * Path of the recorded file handed to the native side. Null means no file is reported.
	 */
	private String outputPath;
	private String outputMimeType;
	/**
	 * True only between a successful MediaRecorder.start and stopRecording.
	 */
	private boolean recording;
	/**
	 * Set only after prepare in the video path, so that stopRecording knows to reset the recorder.
	 */
	private boolean recorderPrepared;
	/**
	 * Set by any click. From then on the orientation listener returns early, which freezes the
	 * button layout during capture.
	 */
	private boolean shutterPressed = false;

	// PARAMETERS
	// mode: 0 - photo, 1 - audio, 2 - video
	private int mode;
	/**
	 * Cycled 0, 1, 2 by the flash button. updateFlashIcon shows off for 0, on for 1 and auto for
	 * anything else.
	 */
	private int flashMode;
	private int quality;
	private int captureWidth;
	private int captureHeight;
	private boolean monochrome;
	private boolean photoStamp;
	
	/**
	 * Stays null in audio mode and when reflection cannot build an implementation.
	 */
	private CameraController cameraController;
	private String errorMessage;

	/**
	 * Called from onDestroy at most once per activity, because nativeHandle is zeroed right after.
	 */
	static native void NativeOnResult(long nativeObject, String absolutePath, String mimeType, int resultCode, String errorMessage);
	static native NativeFileOutputStream NativeGetStream(long nativeObject);
	static native String NativeGetPhotoStampString(long nativeObject);

	/**
	 * Element 0 is the switch-camera button and any other value is the flash button. As the angle
	 * rises, each button moves one corner clockwise, with flash one corner behind switch. At 0,
	 * switch is top-right and flash is top-left; at 90, switch is bottom-right and flash is
	 * top-right.
	 */
	@SuppressLint("RtlHardcoded")
	private int gravityForRotation(final int currentOrientation, final int element) {
		if (element == 0) {
			switch (currentOrientation) {
			case 90: return Gravity.RIGHT | Gravity.BOTTOM;
			case 180: return Gravity.LEFT | Gravity.BOTTOM;
			case 270: return Gravity.LEFT | Gravity.TOP;
			case 0:
			default: return Gravity.RIGHT | Gravity.TOP;
			}
		} else {
			switch (currentOrientation) {
			case 90: return Gravity.RIGHT | Gravity.TOP;
			case 180: return Gravity.RIGHT | Gravity.BOTTOM;
			case 270: return Gravity.LEFT | Gravity.BOTTOM;
			case 0:
			default: return Gravity.LEFT | Gravity.TOP;
			}
		}
	}

	/**
	 * On landscape-natural devices both angles get 90 added and 360 folded to 0. For example, 270
	 * to 0 becomes 0 to 90. One Animation instance is shared by every button it starts on. Shutter
	 * and flash animate only in photo mode; switch animates in any mode.
	 */
	private void animateButtons(final int prevAngle, final int curAngle) {
		int prevAngleTmp = prevAngle;
		int curAngleTmp = curAngle;
		if (!naturalPortrait) {
			prevAngleTmp += 90;
			prevAngleTmp = normalizeAngle(prevAngleTmp);
			curAngleTmp += 90;
			curAngleTmp = normalizeAngle(curAngleTmp);
		}
		Animation animation = createRotateAnimation(prevAngleTmp, curAngleTmp);
		if (mode == 0) {
			if (shutterButton != null) {
				shutterButton.startAnimation(animation);
			}
			if (flashButton != null) {
				flashButton.startAnimation(animation);
			}
		}
		if (switchCameraButton != null) {
			switchCameraButton.startAnimation(animation);
		}
	}

	/**
	 * Without the wrap-around fix, 0 to 270 would spin 270 degrees the long way. Turning 0 into
	 * 360 gives 360 to 270, a 90-degree turn. 270 to 0 likewise becomes 270 to 360. Fill-after
	 * keeps the final rotation once the 300 ms animation ends.
	 */
	private Animation createRotateAnimation(final int prevAngle, final int curAngle) {
		int prevAngleTmp = prevAngle;
		int curAngleTmp = curAngle;
		if (prevAngleTmp == 0 && curAngleTmp == 270) {
			prevAngleTmp = 360;
		} else if (prevAngleTmp == 270 && curAngleTmp == 0) {
			curAngleTmp = 360;
		}
		Animation animation = new RotateAnimation(
				prevAngleTmp,
				curAngleTmp,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		return animation;
	}

	/**
	 * Only 360 is folded to 0, so callers must pass values in 0..360.
	 */
	private int normalizeAngle(int angle) {
		return (angle == 360 ? 0 : angle);
	}

	/**
	 * The cast holds because the button was added to rootLayout with FrameLayout params.
	 */
	private void applyChangeButtonGravity(final int angle) {
		if (switchCameraButton != null) {
			FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) switchCameraButton.getLayoutParams();
			layoutParams.gravity = gravityForRotation(angle, 0);
			switchCameraButton.setLayoutParams(layoutParams);
		}
	}

	private void applyFlashButtonGravity(final int angle) {
		if (flashButton != null) {
			FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) flashButton.getLayoutParams();
			layoutParams.gravity = gravityForRotation(angle, 1);
			flashButton.setLayoutParams(layoutParams);
		}
	}
	
	// The camera implementation class is chosen at runtime
	// and accessed by reflection.

	private static Class<?> cameraImplClass = null;

	/**
	 * Returns null when this face is unsupported or any reflective step throws. The method is
	 * invoked as a static method, so the class object passed as the receiver is ignored.
	 */
	@Keep
    public static int[] getSupportedCameraResolutions(int cameraFace) {
	    if (!isSpecificDeviceCameraSupported(cameraFace)) {
            return null;
        }

        DeviceToolsManager.ensureInitialized();
        Method method = null;
	    try {
            Class<?> cameraImplClass = getCameraImplClass();
            method = cameraImplClass.getDeclaredMethod("getSupportedCameraResolutions", new Class[]{int.class});
	        return (int[])method.invoke(cameraImplClass, cameraFace);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Any reflection failure yields false, so setupButtons then adds no switch button.
     */
    private static boolean hasSeveralCameras() {
	    boolean result = false;
        Method method = null;
        try {
            Class<?> cameraImplClass = getCameraImplClass();
            method = cameraImplClass.getDeclaredMethod("hasSeveralCameras", new Class[]{});
            return (boolean)method.invoke(cameraImplClass);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Counts cameras through the legacy Camera API; any exception is reported as no camera.
     */
    @Keep
    public static boolean isCameraSupported() {
        DeviceToolsManager.ensureInitialized();
        try {
            return (Camera.getNumberOfCameras() > 0);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Requires at least one camera before asking the implementation class about this particular
     * face.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int cameraFace) {
        if (!isCameraSupported()) {
            return false;
        }

        DeviceToolsManager.ensureInitialized();
        Method method = null;
        try {
            Class<?> cameraImplClass = getCameraImplClass();
            method = cameraImplClass.getDeclaredMethod("isSpecificDeviceCameraSupported", new Class[]{int.class});
            return (boolean)method.invoke(cameraImplClass, cameraFace);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Resolved lazily and cached in the static field. On API 22 and later, CameraNewImpl is used
     * only if its isCamera2ApiSupported returns true; otherwise CameraOldImpl is loaded. If
     * lookups throw, the field stays null and the next call retries.
     */
    private static Class<?> getCameraImplClass() {
        if (cameraImplClass == null) {
            try {
                if (Build.VERSION.SDK_INT >= 22) {
                    Method method;
                    Class<?> classObj = Class.forName("com.e1c.mobile.CameraNewImpl");
                    method = classObj.getDeclaredMethod("isCamera2ApiSupported", new Class[] {});
                    if ((boolean)method.invoke(classObj)) {
                        cameraImplClass = classObj;
                    }
                }
                if (cameraImplClass == null) {
                    cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cameraImplClass;
    }

    // Obtain actual camera controller implementation (old or new).

    static CameraController createCameraController() {
        // Any failure, including a null implementation class, is caught and yields null. onCreate
        // checks for null before initializing.
        CameraController result = null;
        try {
            Constructor<?> implConstructor = getCameraImplClass().getDeclaredConstructor();
            result = (CameraController)implConstructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Taken from the "native" extra. Zero makes getStream return null and makes onDestroy skip the
     * callback.
     */
    private long nativeHandle;

    /**
     * Needs both the system flash feature and a controller reporting flash, so audio mode always
     * gets false.
     */
    private boolean hasFlash() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }
        if (cameraController == null) {
            return false;
        }
        return cameraController.hasFlash();
    }

	/**
	 * requestWindowFeature must run before any setContentView, which is why onCreate calls this
	 * before building views.
	 */
	private void setupWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// Get all needed extras from intent, return
	// camera facing for going further
	private int readIntentExtras() {
		// Bundle.getInt returns 0 for missing keys. With no extras, mode stays 0 and -1 is
		// returned; audio mode also returns -1 because no camera is opened.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			nativeHandle = extras.getLong("native");

			mode = extras.getInt("mode");

			if (mode == 0) {
                int cameraFacing = extras.getInt("camera_type");
				captureWidth = extras.getInt("width");
				captureHeight = extras.getInt("height");
				quality = extras.getInt("quality");
				monochrome = extras.getBoolean("monochrome");
				flashMode = extras.getInt("flashlight");
				photoStamp = extras.getBoolean("photostamp");
                return cameraFacing;
            }
			else if (mode == 2) {
                int cameraFacing = extras.getInt("camera_type");
				quality = extras.getInt("quality");
                return cameraFacing;
            }
		}

		return -1;
	}

	private void setupAudioView() {
		// Adding microphone view
		ImageView recorderImage = new ImageView(this);
		// In landscape the image keeps only horizontal padding, so it can use the shorter height.
		int padding = Utils.dpToPx(this, 20);
		if (Utils.isLandscape()) {
			recorderImage.setPadding(padding, 0, padding, 0);
		} else {
			recorderImage.setPadding(padding, padding, padding, padding);
		}
		recorderImage.setAdjustViewBounds(true);
		recorderImage.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/microphone.png"));
		FrameLayout.LayoutParams imageParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
		imageParams.gravity = Gravity.CENTER;
		imageParams.bottomMargin = Utils.dpToPx(this, 30);
		rootLayout.addView(recorderImage, imageParams);

		// Adding timer view
		timer = new Chronometer(this);
		// Captured when the view is built. onClick later subtracts it so the chronometer reads
		// zero at the start tap.
		recordStartTime = System.currentTimeMillis();
		timer.setTextSize(60);
		timer.setGravity(Gravity.CENTER);
		timer.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams timerParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		timerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		timerParams.bottomMargin = Utils.dpToPx(this, 50);
		rootLayout.addView(timer, timerParams);

		// Added after the image and timer so the button draws on top. setContentView runs last,
		// once every child is in place.
		setupShutterButton();

		rootLayout.setBackgroundColor(Color.WHITE);

		setContentView(rootLayout);
	}

	/**
	 * Each setup method checks for an existing button, so repeated calls to
	 * setControlsVisible(true) never add duplicates.
	 */
	private void setupButtons() {
		setupShutterButton();
		if (hasSeveralCameras()) {
			setupSwitchCameraButton();
		}
		if (hasFlash()) {
			setupFlashButton();
		}
	}

	/**
	 * Listeners are detached and fields nulled so that a later setupButtons recreates the views
	 * from scratch.
	 */
	private void removeButtons() {
		if (shutterButton != null) {
			shutterButton.setOnClickListener(null);
			rootLayout.removeView(shutterButton);
			shutterButton = null;
		}
		if (switchCameraButton != null) {
			switchCameraButton.setOnClickListener(null);
			rootLayout.removeView(switchCameraButton);
			switchCameraButton = null;
		}
		if (flashButton != null) {
			flashButton.setOnClickListener(null);
			rootLayout.removeView(flashButton);
			flashButton = null;
		}
	}
	
	private void setupShutterButton() {
		if (shutterButton == null) {
			shutterButton = new ImageButton(this);
			String image = "mobui/camera_start_btn.png";
			if (mode == 0) {
				image = "mobui/camera_photo_btn.png";
			}
			shutterButton.setImageBitmap(Utils.loadAssetBitmap(this, image));
			shutterButton.setScaleType(ScaleType.FIT_CENTER);
			shutterButton.setOnClickListener(this);
			FrameLayout.LayoutParams params;
			// In audio mode the button is a full-width strip with a quarter of the screen width as
			// each side margin. On a 1080 px screen that is 270 px each side, leaving 540 px.
			if (mode != 1) {
				int width = Utils.dpToPx(this, 60);
				int height = width;
				params = new FrameLayout.LayoutParams(width, height);
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			} else {
				int width = FrameLayout.LayoutParams.MATCH_PARENT;
				int height = Utils.dpToPx(this, 50);
				params = new FrameLayout.LayoutParams(width, height);
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				params.leftMargin = params.rightMargin = Utils.getScreenWidth() / 4;
			}
			rootLayout.addView(shutterButton, params);
		}
	}
	
	private void setupSwitchCameraButton() {
		if (switchCameraButton == null) {
			switchCameraButton = new ImageButton(this);
			switchCameraButton.setImageBitmap(
					Utils.loadAssetBitmap(this, "mobui/camera_change_btn.png"));
			switchCameraButton.setScaleType(ScaleType.FIT_CENTER);
			int width = Utils.dpToPx(this, 60);
			int height = width;
			FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(width, height);
			// For example, rotation index 1 gives 90, which puts the button at bottom-right.
			params.gravity = gravityForRotation(displayRotation * 90, 0);
			rootLayout.addView(switchCameraButton, params);
			switchCameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses cameraController without a null check, so this button is only
					// meaningful when a controller exists.
					cameraController.switchCamera();
				}
			});
		}
	}

	private void setupFlashButton() {
		if (flashButton == null) {
			flashButton = new ImageButton(this);
			updateFlashIcon();
			flashButton.setScaleType(ScaleType.FIT_CENTER);
			int width = Utils.dpToPx(this, 60);
			int height = width;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = gravityForRotation(displayRotation * 90, 1);
			rootLayout.addView(flashButton, params);
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					// Wraps 2 back to 0. The icon is updated before the new mode reaches the
					// controller.
					flashMode = (flashMode + 1) % 3;
					updateFlashIcon();
					cameraController.setFlashMode(flashMode);
				}
			};
			flashButton.setOnClickListener(listener);
		}
	}

	/**
	 * Requires flashButton to be non-null. Callers are setupFlashButton after creation and the
	 * button's own listener.
	 */
	private void updateFlashIcon() {
		String image;
		switch (flashMode) {
		case 0: image = "mobui/camera_flash_off_btn.png"; break;
		case 1: image = "mobui/camera_flash_on_btn.png";  break;
		default: image = "mobui/camera_flash_auto_btn.png";
		}
		flashButton.setImageBitmap(Utils.loadAssetBitmap(this, image));
	}

	private void setupOrientationListener() {
		if (orientationListener == null) {
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
				// Time the current pending angle first appeared; 0 means no change is waiting.
				long changeStartTime = 0;
				// Holds the last angle seen, so a change is detected even before it is applied.
				int pendingAngle = previousAngle;
				@Override
				public void onOrientationChanged(int orientation) {

					if (shutterPressed) {
						return;
					}

					if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
						// Quantizes sensor degrees to the nearest quarter in the opposite
						// direction, with boundaries at 45 degrees. For example, 10 gives 395/90 =
						// 4, so 0; 46 gives 359/90 = 3, so 270; 100 gives 305/90 = 3, so 270.
						currentAngle = 405 - orientation;
						currentAngle = currentAngle / 90;
						currentAngle = normalizeAngle(currentAngle * 90);
						// A new angle restarts the debounce clock, so brief wobbles across a
						// boundary do not move the buttons.
						if (pendingAngle != currentAngle) {
							changeStartTime = System.currentTimeMillis();
							pendingAngle = currentAngle;
						}
					}
					// A change is applied only on an event arriving more than 150 ms after the
					// angle settled. This includes unknown-orientation events, which skip the
					// block above.
					if (changeStartTime != 0
							&& System.currentTimeMillis() - changeStartTime > 150) {
						changeStartTime = 0;
						if (previousAngle != currentAngle) {
							Utils.log(this + ".onOrientationChanged() mPreviousAngle = "
									+ previousAngle + ", mCurrentAngle = " + currentAngle);
							applyChangeButtonGravity(currentAngle);
							applyFlashButtonGravity(currentAngle);
							animateButtons(previousAngle, currentAngle);
							previousAngle = currentAngle;
						}
					}
				}
			};
		}
	}

	/**
	 * Can be called with nothing recording. A stop failure clears outputPath, so no file is
	 * reported. The recorder is reset only if prepared, then released and dropped, and
	 * keep-screen-on is cleared.
	 */
	private void stopRecording() {
		if (mediaRecorder != null) {
			if (recording) {
				try {
					mediaRecorder.stop();
				} catch (RuntimeException stopException) {
					outputPath = null;
				}
				recording = false;
			}
			if (recorderPrepared) {
				mediaRecorder.reset();
				recorderPrepared = false;
			}
			mediaRecorder.release();
			mediaRecorder = null;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * The shutter listener is removed while setting up. On success it is not restored here and the
	 * recorder is not yet started; resumeRecording starts it and reattaches the listener. On
	 * failure, stopRecording releases the recorder and the listener is restored.
	 */
	private boolean startVideoRecording() {
		try {
            shutterButton.setOnClickListener(null);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mediaRecorder = new MediaRecorder();
            // The controller configures sources and format before the output file is set and
            // prepare is called, as MediaRecorder requires.
            cameraController.configureRecorder(mediaRecorder);

            outputPath = Utils.createFilePath("multimedia/video", ".mp4");
            mediaRecorder.setOutputFile(outputPath);

            mediaRecorder.prepare();
            recorderPrepared = true;
            cameraController.afterRecorderPrepared(mediaRecorder);

            return true;
		} catch (Exception e) {
			e.printStackTrace();
			stopRecording();
			shutterButton.setOnClickListener(this);
		}
		return false;
	}

	/**
	 * Setters follow MediaRecorder's required order: source, format, encoder and parameters,
	 * output file, prepare, start. The result is stereo AAC at 44.1 kHz and 128 kbps in an MPEG-4
	 * .m4a file.
	 */
	private boolean startAudioRecording() {
		try {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioSamplingRate(44100);
			mediaRecorder.setAudioEncodingBitRate(128000);
			mediaRecorder.setAudioChannels(2);
			outputPath = Utils.createFilePath("multimedia/audio", ".m4a");
			mediaRecorder.setOutputFile(outputPath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recording = true;
			shutterButton.setOnClickListener(this);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			stopRecording();
			// Cleared after stopRecording so that onClick's outputPath check does not treat the
			// failed attempt as a finished take.
			outputPath = null;
		}

		return false;
	}

	/**
	 * Static entry point that launches from App.sActivity. Only photo and video modes carry camera
	 * extras; audio sends just the handle and mode. removeEyes is stored under "flashlight" and
	 * becomes the initial flashMode.
	 */
	@Keep
	public static void show(long nativeObject, int mode, int cameraType, int width, int height, int quality, boolean monochrome, int removeEyes, boolean photoStamp) {
		DeviceToolsManager.ensureInitialized();
		displayRotation = Utils.getRotation();
		
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, CaptureActivity.class);
		Bundle extras = new Bundle();
		extras.putLong("native", nativeObject);
		extras.putInt("mode", mode);

		if (mode == 0) {
			extras.putInt("camera_type", cameraType);
			extras.putInt("width", width);
			extras.putInt("height", height);
			extras.putInt("quality", quality);
			extras.putBoolean("monochrome", monochrome);
			extras.putInt("flashlight", removeEyes);
			extras.putBoolean("photostamp", photoStamp);
		} else if (mode == 2) {
			extras.putInt("camera_type", cameraType);
			extras.putInt("quality", quality);
		}

		intent.putExtras(extras);
		activity.startActivity(intent);
	}

    public void setControlsVisible(boolean visible) {
	    if (visible) {
            setupButtons();
        } else {
	        removeButtons();
        }
    }

    /**
     * Maps the quantized device angle to a rotation for the front or back camera. For example, at
     * angle 0 on a portrait-natural device the back camera gets 270 and the front gets 90. On a
     * landscape-natural device it gets 0. Any other angle returns 0.
     */
    public int getCameraRotation(boolean frontCamera) {
        switch (currentAngle) {
            case 0: {
                if (frontCamera) {
                    return (naturalPortrait) ? 90 : 0;
                } else {
                    return (naturalPortrait) ? 270 : 0;
                }
            }
            case 90: {
                return (naturalPortrait) ? 0 : (frontCamera ? 270 : 90);
            }
            case 180: {
                return (naturalPortrait) ? (frontCamera ? 270 : 90) : 180;
            }
            case 270: {
                return (naturalPortrait) ? 180 : (frontCamera ? 90 : 270);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Null when there is no native object to ask.
     */
    NativeFileOutputStream getStream() {
        return (nativeHandle != 0 ? NativeGetStream(nativeHandle) : null);
    }

    /**
     * Each finish method only sets the fields; onDestroy, triggered by finish(), delivers them.
     */
    void finishWithNoResult() {
        outputPath = null;
        outputMimeType = null;
        resultCode = 3;
        finish();
    }

    void finishWithPhoto() {
        // The path is cleared while the JPEG type is kept, so the callback carries a MIME type
        // without a file path.
        outputPath = null;
        outputMimeType = "image/jpeg";
        resultCode = 0;
        finish();
    }

    /**
     * Keeps the outputPath set by startAudioRecording.
     */
    void finishWithAudio() {
        outputMimeType = "audio/mp4";
        resultCode = 0;
        finish();
    }

    /**
     * Keeps the outputPath set by startVideoRecording.
     */
    void finishWithVideo() {
        outputMimeType = "video/mp4";
        resultCode = 0;
        finish();
    }

    String getPhotoStamp() {
        return NativeGetPhotoStampString(nativeHandle);
    }
    
    /**
     * Requires a prepared mediaRecorder and a shutter button. Reattaching the listener lets the
     * next tap stop and finish the video.
     */
    public void resumeRecording() {
		mediaRecorder.start();
		recording = true;
		shutterButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		outputPath = null;
		outputMimeType = null;
		resultCode = 0;
		finish();
    }
    
	void onCameraError(String message) {
        outputPath = null;
        outputMimeType = null;
        resultCode = 1;
        errorMessage = message;
        finish();
    }

	/**
	 * shutterPressed is set first, so the orientation listener stops moving buttons during
	 * capture.
	 */
	@Override
	public void onClick(View v) {
		shutterPressed = true;
		switch (mode) {
		case 0: // photo
			if (cameraController.isReadyToCapture()) {
                // The listener is removed and all buttons are hidden before takePhoto, so a second
                // tap cannot start another capture.
                shutterButton.setOnClickListener(null);
				shutterButton.setVisibility(View.GONE);
                if (switchCameraButton != null) {
                    switchCameraButton.setVisibility(View.GONE);
                }
                if (flashButton != null) {
                    flashButton.setVisibility(View.GONE);
                }
				cameraController.takePhoto();
			}
			break;
		case 2: // video
			if (cameraController.isReadyToCapture()) {
				if (recording) {
					shutterButton.setOnClickListener(null);
					shutterButton.setVisibility(View.GONE);
					finishWithVideo();
				} else {
					if (startVideoRecording()) {
						if (switchCameraButton != null) {
							switchCameraButton.setVisibility(View.GONE);
						}
						shutterButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
					}
				}
			}
			break;
		case 1: // audio
			// A take that onPause stopped is finished by the next tap, as the stop icon says.
			if (recording || outputPath != null) {
                shutterButton.setOnClickListener(null);
				shutterButton.setVisibility(View.GONE);
				timer.stop();
				finishWithAudio();
			} else if (v == shutterButton && startAudioRecording()) {
				shutterButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
				// Moves the chronometer base forward by the time since the view was built. For
				// example, a tap 5000 ms later adds 5000, so the display starts near 0:00.
				timer.setBase(timer.getBase() + System.currentTimeMillis() - recordStartTime);
				timer.start();
			}
			break;
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// super.finish is used and onCreate returns at once, leaving rootLayout and the
			// controller null.
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			// LINKAGE ERROR occured, finishing activity
			super.finish();
			return;
		}

		// The angles are static and survive between launches, so they are reset here.
		previousAngle = 0;
		currentAngle = 0;

		// The window stays portrait; only the buttons rotate to follow the device.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		naturalPortrait = Utils.isNaturalOrientationPortrait();
		if (!naturalPortrait) {
			// 270 matches the +90 offset in animateButtons: 270 plus 90 is 360, which folds to 0.
			previousAngle = 270;
		}

		// Setup window
		setupWindow();

        int cameraFace = readIntentExtras();

		// On API 24 and later the rotating layout lets the multi-window listener below swap the
		// measured dimensions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			rootLayout = new RotatingFrameLayout(this);
		} else {
			rootLayout = new FrameLayout(this);
		}

		if (mode == 1) {
            setupAudioView();
		} else {
			// Colors screen in black.
			rootLayout.setBackgroundColor(Color.BLACK);
			setContentView(rootLayout);
			// Setup button orientation change listener
			setupOrientationListener();
			// Obtain camera controller
			cameraController = createCameraController();
			// A null controller leaves the black screen without buttons; nothing else reports the
			// failure.
			if (cameraController != null) {
				cameraController.initialize(this, rootLayout, cameraFace, mode, quality, captureWidth, captureHeight, monochrome, flashMode, photoStamp);
			}
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window mode the portrait lock may not hold, so the root is counter-rotated
            // against the screen orientation.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (!isInMultiWindowMode()) {
                        return;
                    }
                    int rotation = Utils.getScreenOrientation();
                    // setRotation requests a layout, which fires this listener again. Skipping an
                    // unchanged rotation ends that cycle.
                    if (lastMultiWindowRotation == rotation) {
                        return;
                    }
                    switch (rotation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                            rootLayout.setRotation(-90);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                            rootLayout.setRotation(0);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                            rootLayout.setRotation(-270);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                            rootLayout.setRotation(-180);
                            break;
                        default :
                            break;
                    }
                    lastMultiWindowRotation = rotation;
                }
            });
        }
	}

    @Override
    public void onDestroy() {
        // The controller is released before the result is sent, so the camera is freed first.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();

        // Runs on every destroy path, including back press and errors, using whatever the finish
        // methods last set.
        if (nativeHandle != 0) {
        	NativeOnResult(nativeHandle, outputPath, outputMimeType, resultCode, errorMessage);
            nativeHandle = 0;
        }
    }

    @Override
	protected void onPause() {
		// Any recording in progress is stopped here. In audio mode the kept outputPath lets the
		// next tap finish that take.
		stopRecording();
		if (mode != 1) {
			if (shutterButton != null) {
				// The listener is reattached while the button is hidden, ready for onResume to
				// show it again.
				shutterButton.setOnClickListener(this);
				shutterButton.setVisibility(View.GONE);
			}
			if (switchCameraButton != null) {
				switchCameraButton.setVisibility(View.GONE);
			}
			if (cameraController != null) {
				cameraController.onPause();
			}
		} else {
			// timer exists here because setupAudioView always creates it in audio mode.
			timer.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mode != 1) {
            if (cameraController != null) {
                cameraController.onResume();
            }

            if (shutterButton != null) {
                // Recording was stopped in onPause, so the idle icon replaces any stop icon.
                shutterButton.setImageBitmap(
                        Utils.loadAssetBitmap(this, (mode == 0)
                                ? "mobui/camera_photo_btn.png"
                                : "mobui/camera_start_btn.png"));
                shutterButton.setOnClickListener(this);
                shutterButton.setVisibility(View.VISIBLE);
            }
            if (switchCameraButton != null) {
                switchCameraButton.setVisibility(View.VISIBLE);
            }
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	protected void onStop() {
		if (orientationListener != null) {
			orientationListener.disable();
		}
		super.onStop();
	}

	void finishWithError(String typeError) {
		outputPath = null;
		outputMimeType = null;
		resultCode = 2;
		errorMessage = typeError;
		finish();
	}

    // Camera API controller to abstract old and new implementation.

	public interface CameraController {
        /**
         * Receives the activity, the layout it may add views to, and the parameters read from the
         * extras. flash starts as the initial flashMode.
         */
        void initialize(CaptureActivity activity, FrameLayout layout, int cameraFacing, int mode,
                int quality, int width, int height, boolean gray, int flash, boolean photoStamp);
        void onPause();
        void onResume();
        void release();

        /**
         * configureRecorder runs before the output file and prepare; afterRecorderPrepared runs
         * after prepare succeeds.
         */
        void configureRecorder(MediaRecorder recorder);
        void afterRecorderPrepared(MediaRecorder recorder);

        boolean hasFlash();
        void setFlashMode(int newFlashMode);
        void takePhoto();
        void switchCamera();

        /**
         * Gates both photo and video taps in onClick; a false result makes the tap do nothing.
         */
        boolean isReadyToCapture();
    }

    /**
     * setRotation only records the angle and requests a layout. onMeasure then applies it,
     * swapping width and height specs for -90 and -270 so children are measured in the rotated
     * size.
     */
    static class RotatingFrameLayout extends FrameLayout {
	    float rotation;
	    public RotatingFrameLayout(Context context) {
	        super(context);
        }

        @Override
        @SuppressLint("NewApi")
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The exact float comparison works because the only values set are the integer
            // literals used by the multi-window listener.
            if (rotation == -90) {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                // For -90 the pivot is half the height on both axes, and for -270 it is half the
                // width on both axes; other angles pivot at the center.
                super.setPivotX(height / 2.f);
                super.setPivotY(height / 2.f);
            } else if (rotation == -270) {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                super.setPivotX(width / 2.f);
                super.setPivotY(width / 2.f);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                super.setPivotX(width / 2.f);
                super.setPivotY(height / 2.f);
            }
            super.setRotation(rotation);
        }

        @Override
        @SuppressLint("NewApi")
        public void setRotation(float newRotation) {
            rotation = newRotation;
            requestLayout();
        }
    }
}
