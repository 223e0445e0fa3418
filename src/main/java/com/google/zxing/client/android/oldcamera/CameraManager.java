package com.google.zxing.client.android.oldcamera;

import android.annotation.SuppressLint;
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

    private final CaptureActivity cmm;
    private com.google.zxing.client.android.b cnd;
    private final b cmW;
    private boolean cna;
    private final c cnb;
    private Camera cmX;
    private a cmY;
    private d cnc;
    private Point cnf;
    private Rect cmZ = new Rect();
    private Rect cmS = new Rect();
    private int ckZ = 0;
    private SurfaceView cne;
    private int Rm;
    private int Rn;
    /**
     * Stays -1 until a camera is opened or chosen, and Tz reads it.
     */
    private int cjP = -1;

    @Keep
    public CameraManager(CaptureActivity context, com.google.zxing.client.android.b eventListener) {
        cmm = context;
        this.cnd = eventListener;
        cmW = new b(context);
        cnb = new c(cmW, context, this);
    }

    // Recomputes the framing rect in preview coordinates.
    private synchronized void TA() {
        cmS = null;
        cmS = Tt();
    }

    /**
     * 找到一个Camera，优先后置
     *
     * @return 返回camera的Index，如果没有返回-1
     */
    private int Tx() {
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

    // Opens the camera found by Tx() and remembers its id.
    private Camera Ty() {
        int index = Tx();
        if (index < 0) {
            return null;
        }
        Camera camera = Camera.open(index);
        // Tz reads cjP, so the id must be stored before SI computes the display orientation.
        cjP = index;
        return camera;
    }

    // Display orientation of the camera for the current screen rotation.
    private int Tz() {
        int rotation = cmm.getWindowManager().getDefaultDisplay().getRotation();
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
        Camera.getCameraInfo(cjP, cameraInfo);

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
    private synchronized void jg() {
        // The cna check means a second SurfaceView is never added while the preview runs.
        if (cmX == null || cna) {
            return;
        }
        cne = new SurfaceView(cmm);

        SurfaceHolder surfaceHolder = cne.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        FrameLayout mainLayout = (FrameLayout) cmm.findViewById(com.google.zxing.client.android.a.b.main_layout);
        // Index 0 places the preview beneath the views already in main_layout.
        mainLayout.addView(cne, 0, params);
        cmX.startPreview();
        cna = true;
    }

    private static int q(int value, int min, int max) {
        // Takes 5/8 of value, clamped to min..max, so 1080 gives 675.
        int result = value * 5 / 8;
        if (result < min) {
            return min;
        } else {
            return (result > max) ? max : result;
        }
    }

    private static int r(int value, int min, int max) {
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
        Camera theCamera = cmX;
        if (theCamera == null) {
            theCamera = Ty();
            if (theCamera == null) {
                return;
            }
            theCamera.setDisplayOrientation(Tz());
            cmX = theCamera;
        }
        cmW.a(theCamera);
        Camera.Parameters parameters = theCamera.getParameters();
        // Parameters are saved before cmW changes them, so they can be restored if that step
        // throws.
        String savedParametersFlattened = (parameters == null) ? null : parameters.flatten();
        try {
            cmW.a(theCamera, false);
        } catch (RuntimeException re) {
            // Reset:
            if (savedParametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(savedParametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    // After the restore the call is retried with true. A second failure leaves the
                    // camera with the restored parameters.
                    cmW.a(theCamera, true);
                } catch (RuntimeException re2) {
                    // Well, darn. Give up
                }
            }
        }
        cnd.a(this);
        cmY = new a(theCamera);
        jg();
        if (cnc != null) {
            cnc.sendEmptyMessageDelayed(com.google.zxing.client.android.a.b.restart_preview, 0);
        }
    }

    int SZ() {
        return ckZ;
    }

    @Override
    public void Tq() {
    }

    /**
     * Like {@link #Ts} but coordinates are in terms of the preview frame, not UI.
     */
    @Override
    public synchronized Rect Tt() {
        // The cached rect is reused until it is empty; TA and ja clear it.
        if (cmS != null && cmS.height() != 0
                && cmS.width() != 0) {
            return cmS;
        }
        cmS = new Rect();
        Rect rect = Ts();
        if (rect == null) {
            return null;
        }
        Point screenResolution = cmW.TB();
        if (screenResolution == null) {
            return null;
        }
        int width = screenResolution.x;
        int height = screenResolution.y;
        int orientation = Tz();
        if (orientation == 90 || orientation == 270) {
            width = screenResolution.y;
            height = screenResolution.x;
        }
        // Maps view coordinates to the camera resolution, swapping axes at 90 or 270. A left of
        // 100 with width 1920 and Rm 1080 becomes 177.
        cmS.set(rect.left * width / Rm, rect.top * height / Rn,
                rect.right * width / Rm, rect.bottom * height / Rn);

        return cmS;
    }

    /**
     * A single preview frame will be returned to the handler supplied.
     *
     * @param handler The handler to send the message to.
     * @param message The what field of the message to be sent.
     */
    @Override
    public synchronized void a(Handler handler, int message) {
        Camera theCamera = cmX;
        // Each call delivers a single frame, so the caller must ask again for the next one.
        if (theCamera != null && cna) {
            cnb.a(handler, message);
            theCamera.setOneShotPreviewCallback(cnb);
        }
    }

    @Override
    public void a(d handler) {
        this.cnc = handler;
    }

    // Switches the torch when its state differs from the requested one.
    @Override
    public synchronized void cf(boolean newSetting) {
        if (newSetting != cmW.b(cmX) && cmX != null) {
            cmW.b(cmX, newSetting);
        }
    }

    // Stops the preview and removes the preview SurfaceView.
    @Override
    public synchronized void iY() {
        if (cmX != null) {
            if (cna) {
                cmX.stopPreview();
                // Clearing the handler keeps a frame already in flight from being delivered after
                // the stop.
                cnb.a(null, 0);
                cna = false;
            }

        }
        if (null != cne) {
            SurfaceHolder surfaceHolder = cne.getHolder();
            surfaceHolder.removeCallback(this);
            FrameLayout mainLayout = (FrameLayout) cmm.findViewById(com.google.zxing.client.android.a.b.main_layout);
            mainLayout.removeView(cne);
            cne = null;
        }
    }

    // Releases the camera.
    @Override
    public synchronized void ja() {
        if (cmY != null) {
            cmY.iN();
            cmY = null;
        }
        cnd.iN();
        if (cmX != null) {
            cmX.release();
            cmX = null;
            // Clear these each time the camera is closed.
            cmZ.setEmpty();
            cmS.setEmpty();
        }
    }

    // Sizes the preview SurfaceView to the screen and the camera resolution.
    @Override
    public void jb() {
        int toolbarHeight = 0;
        // In multi-window mode the gap between the status bar and the content top is added back to
        // the height.
        if (CaptureActivity.isInMultiWindowMode(cmm)) {
            Rect rect = new Rect();
            Window window = cmm.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            toolbarHeight = Math.abs(contentViewTop - statusBarHeight);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        cmm.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        screenHeight += toolbarHeight;
        // Nothing changes when the screen size matches the last layout.
        if (cnf != null && screenWidth == cnf.x
            && screenHeight == cnf.y) {
            return;
        }
        cnf = new Point(screenWidth, screenHeight);

        int index = Tx();
        // Without any camera the orientation defaults to 90.
        if (index < 0) {
            ckZ = 90;
        } else {
            cjP = index;
            ckZ = Tz();
        }
        try {
            cmX.setDisplayOrientation(ckZ);
        } catch (RuntimeException e) {
            // Ignored.
        }

        Point screenResolution = cmW.TB();

        int width = screenWidth;
        int height = screenHeight;
        float width_x = screenResolution.x, height_y = screenResolution.y;
        float ratio = width_x / height_y;
        int orientation = ckZ;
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

        // Only resize when the size changed, then TA recomputes the preview rect for the new Rm
        // and Rn.
        if (Rm != width || Rn != height) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cne
                    .getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = width;
            Rm = width;
            layoutParams.height = height;
            Rn = height;
            cne.setLayoutParams(layoutParams);
            cne.requestLayout();

            TA();
        }
    }

    /**
     * Compute the framing rect based on the screen resolution.
     */
    @Override
    public synchronized Rect Ts() {
        if (cmX == null) {
            return null;
        }
        if (cnf == null) {
            return null;
        }
        int width, x, height, y;
        if (cnf.x > cnf.y) {
            // Landscape takes 5/8 of the width and portrait 7/8, both clamped to 240..1200. The
            // height is clamped to 240..675.
            width = q(cnf.x, 240, 1200);
        } else {
            width = r(cnf.x, 240, 1200);
        }
        height = q(cnf.y, 240, 675);

        int orientation = cmm.SD();
        // For cmm.SD() values 1 or 9 the width is 8/5 of the height, capped at screen width, so a
        // height of 675 gives 1080.
        if (orientation == 1 || orientation == 9) {
            width = height * 8 / 5;
            if (width > cnf.x) {
                width = cnf.x;
            }
        }

        // The rect is centred on the screen.
        x = (cnf.x - width) / 2;
        y = (cnf.y - height) / 2;
        cmZ.set(x, y, x + width, y + height);
        return cmZ;
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        jb();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cmX != null) {
            try {
                // The preview draws into this holder once the surface exists.
                cmX.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
