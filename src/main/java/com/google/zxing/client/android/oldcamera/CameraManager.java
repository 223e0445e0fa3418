package com.google.zxing.client.android.oldcamera;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.d;

import java.io.IOException;

/**
 * Wraps the Camera service object and shows its preview in a SurfaceView.
 */

public final class CameraManager implements SurfaceHolder.Callback, CaptureActivity.b {

    private final CaptureActivity activity;
    private com.google.zxing.client.android.b eventListener;
    private final b configManager;
    private boolean previewing;
    private final c previewCallback;
    private Camera camera;
    private a autoFocusManager;
    private d handler;
    private Point screenSize;
    private Rect framingRect = new Rect();
    private Rect framingRectInPreview = new Rect();
    private int displayOrientation = 0;
    private SurfaceView surfaceView;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Stays -1 until a camera is opened or chosen, and getCameraDisplayOrientation reads it.
     */
    private int cameraId = -1;

    @Keep
    public CameraManager(CaptureActivity context, com.google.zxing.client.android.b eventListener) {
        activity = context;
        this.eventListener = eventListener;
        configManager = new b(context);
        previewCallback = new c(configManager, context, this);
    }

    // Recomputes the framing rect in preview coordinates.
    private synchronized void recomputeFramingRectInPreview() {
        framingRectInPreview = null;
        framingRectInPreview = Tt();
    }

    /**
     * 找到一个Camera，优先后置
     *
     * @return 返回camera的Index，如果没有返回-1
     */
    private int findCameraIndex() {
        // Returns the first back-facing camera, or camera 0 when none faces back. It returns -1
        // only when the device has no camera.
        int index = 0;
        int cameraNum = Camera.getNumberOfCameras();
        if (cameraNum == 0) {
            return -1;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (; index < cameraNum; index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        if (index < cameraNum) {
            return index;
        } else {
            return 0;
        }
    }

    // Opens the camera found by findCameraIndex() and remembers its id.
    private Camera openCamera() {
        int index = findCameraIndex();
        if (index < 0) {
            return null;
        }
        Camera camera = Camera.open(index);
        // getCameraDisplayOrientation reads cameraId, so the id must be stored before SI computes
        // the display orientation.
        cameraId = index;
        return camera;
    }

    // Display orientation of the camera for the current screen rotation.
    private int getCameraDisplayOrientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // A front camera at orientation 270 with rotation 90 gives (270+90)%360 = 0, then 0. A
        // back camera at 90 with rotation 270 gives (90-270+360)%360 = 180.
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    // Adds the preview SurfaceView to the layout and starts the preview.
    private synchronized void startPreview() {
        // The previewing check means a second SurfaceView is never added while the preview runs.
        if (camera == null || previewing) {
            return;
        }
        surfaceView = new SurfaceView(activity);

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        FrameLayout mainLayout = activity.findViewById(com.google.zxing.client.android.a.b.main_layout);
        // Index 0 places the preview beneath the views already in main_layout.
        mainLayout.addView(surfaceView, 0, params);
        camera.startPreview();
        previewing = true;
    }

    private static int fiveEighthsInRange(int value, int min, int max) {
        // Takes 5/8 of value, clamped to min..max, so 1080 gives 675.
        int result = value * 5 / 8;
        if (result < min) {
            return min;
        } else {
            return (result > max) ? max : result;
        }
    }

    private static int sevenEighthsInRange(int value, int min, int max) {
        // Takes 7/8 of value, clamped to min..max, so 1080 gives 945.
        int result = value * 7 / 8;
        if (result < min) {
            return min;
        } else {
            return (result > max) ? max : result;
        }
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     */
    @Override
    public void SI() {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = openCamera();
            if (theCamera == null) {
                return;
            }
            theCamera.setDisplayOrientation(getCameraDisplayOrientation());
            camera = theCamera;
        }
        configManager.a(theCamera);
        Camera.Parameters parameters = theCamera.getParameters();
        // Parameters are saved before configManager changes them, so they can be restored if that
        // step throws.
        String savedParametersFlattened = (parameters == null) ? null : parameters.flatten();
        try {
            configManager.a(theCamera, false);
        } catch (RuntimeException re) {
            // Reset:
            if (savedParametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(savedParametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    // After the restore the call is retried with true. A second failure leaves the
                    // camera with the restored parameters.
                    configManager.a(theCamera, true);
                } catch (RuntimeException re2) {
                    // Well, darn. Give up
                }
            }
        }
        eventListener.a(this);
        autoFocusManager = new a(theCamera);
        startPreview();
        if (handler != null) {
            handler.sendEmptyMessageDelayed(com.google.zxing.client.android.a.b.restart_preview, 0);
        }
    }

    int SZ() {
        return displayOrientation;
    }

    @Override
    public void Tq() {
    }

    /**
     * Like {@link #Ts} but coordinates are in terms of the preview frame, not UI.
     */
    @Override
    public synchronized Rect Tt() {
        // The cached rect is reused until it is empty; recomputeFramingRectInPreview and ja clear
        // it.
        if (framingRectInPreview != null && framingRectInPreview.height() != 0
                && framingRectInPreview.width() != 0) {
            return framingRectInPreview;
        }
        framingRectInPreview = new Rect();
        Rect rect = Ts();
        if (rect == null) {
            return null;
        }
        Point screenResolution = configManager.TB();
        if (screenResolution == null) {
            return null;
        }
        int width = screenResolution.x;
        int height = screenResolution.y;
        int orientation = getCameraDisplayOrientation();
        if (orientation == 90 || orientation == 270) {
            width = screenResolution.y;
            height = screenResolution.x;
        }
        // Maps view coordinates to the camera resolution, swapping axes at 90 or 270. A left of
        // 100 with width 1920 and surfaceWidth 1080 becomes 177.
        framingRectInPreview.set(rect.left * width / surfaceWidth, rect.top * height / surfaceHeight,
                rect.right * width / surfaceWidth, rect.bottom * height / surfaceHeight);

        return framingRectInPreview;
    }

    /**
     * A single preview frame will be returned to the handler supplied.
     *
     * @param handler The handler to send the message to.
     * @param message The what field of the message to be sent.
     */
    @Override
    public synchronized void a(Handler handler, int message) {
        Camera theCamera = camera;
        // Each call delivers a single frame, so the caller must ask again for the next one.
        if (theCamera != null && previewing) {
            previewCallback.a(handler, message);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    @Override
    public void a(d handler) {
        this.handler = handler;
    }

    // Switches the torch when its state differs from the requested one.
    @Override
    public synchronized void cf(boolean newSetting) {
        if (newSetting != configManager.b(camera) && camera != null) {
            configManager.b(camera, newSetting);
        }
    }

    // Stops the preview and removes the preview SurfaceView.
    @Override
    public synchronized void iY() {
        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
                // Clearing the handler keeps a frame already in flight from being delivered after
                // the stop.
                previewCallback.a(null, 0);
                previewing = false;
            }

        }
        if (null != surfaceView) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
            FrameLayout mainLayout = activity.findViewById(com.google.zxing.client.android.a.b.main_layout);
            mainLayout.removeView(surfaceView);
            surfaceView = null;
        }
    }

    // Releases the camera.
    @Override
    public synchronized void ja() {
        if (autoFocusManager != null) {
            autoFocusManager.iN();
            autoFocusManager = null;
        }
        eventListener.iN();
        if (camera != null) {
            camera.release();
            camera = null;
            // Clear these each time the camera is closed.
            framingRect.setEmpty();
            framingRectInPreview.setEmpty();
        }
    }

    // Sizes the preview SurfaceView to the screen and the camera resolution.
    @Override
    public void jb() {
        int toolbarHeight = 0;
        // In multi-window mode the gap between the status bar and the content top is added back to
        // the height.
        if (CaptureActivity.isInMultiWindowMode(activity)) {
            Rect rect = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            toolbarHeight = Math.abs(contentViewTop - statusBarHeight);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        screenHeight += toolbarHeight;
        // Nothing changes when the screen size matches the last layout.
        if (screenSize != null && screenWidth == screenSize.x
            && screenHeight == screenSize.y) {
            return;
        }
        screenSize = new Point(screenWidth, screenHeight);

        int index = findCameraIndex();
        // Without any camera the orientation defaults to 90.
        if (index < 0) {
            displayOrientation = 90;
        } else {
            cameraId = index;
            displayOrientation = getCameraDisplayOrientation();
        }
        try {
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            // Ignored.
        }

        Point screenResolution = configManager.TB();

        int width = screenWidth;
        int height = screenHeight;
        float width_x = screenResolution.x, height_y = screenResolution.y;
        float ratio = width_x / height_y;
        int orientation = displayOrientation;
        // Scale the surface to the camera aspect ratio so that it covers the screen.
        if (orientation != 90 && orientation != 270) {
            if (ratio > screenWidth / (float) screenHeight) {
                width = (int) (screenHeight * ratio);
            } else {
                height = (int) (screenWidth * (height_y / width_x));
            }
        } else {
            if (!(ratio > screenHeight / (float) screenWidth)) {
                width = (int) (screenHeight * (height_y / width_x));
            } else {
                height = (int) (screenWidth * ratio);
            }
        }

        // Only resize when the size changed, then recomputeFramingRectInPreview recomputes the
        // preview rect for the new surfaceWidth and surfaceHeight.
        if (surfaceWidth != width || surfaceHeight != height) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView
                    .getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = width;
            surfaceWidth = width;
            layoutParams.height = height;
            surfaceHeight = height;
            surfaceView.setLayoutParams(layoutParams);
            surfaceView.requestLayout();

            recomputeFramingRectInPreview();
        }
    }

    /**
     * Compute the framing rect based on the screen resolution.
     */
    @Override
    public synchronized Rect Ts() {
        if (camera == null) {
            return null;
        }
        if (screenSize == null) {
            return null;
        }
        int width, x, height, y;
        if (screenSize.x > screenSize.y) {
            // Landscape takes 5/8 of the width and portrait 7/8, both clamped to 240..1200. The
            // height is clamped to 240..675.
            width = fiveEighthsInRange(screenSize.x, 240, 1200);
        } else {
            width = sevenEighthsInRange(screenSize.x, 240, 1200);
        }
        height = fiveEighthsInRange(screenSize.y, 240, 675);

        int orientation = activity.SD();
        // In portrait or reverse portrait the width is 8/5 of the height, capped at screen width, so
        // a height of 675 gives 1080.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            width = height * 8 / 5;
            if (width > screenSize.x) {
                width = screenSize.x;
            }
        }

        // The rect is centred on the screen.
        x = (screenSize.x - width) / 2;
        y = (screenSize.y - height) / 2;
        framingRect.set(x, y, x + width, y + height);
        return framingRect;
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        jb();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // The preview draws into this holder once the surface exists.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
