/*
 * Robolectric tests of the barcode capture screen. Each test starts from a front camera (id 0) and
 * a back camera (id 1), a built CaptureActivity, a preview surface sized 320x470 by hand, and the
 * opened Camera, which is read out of CameraManager by reflection. Scan tests push a white NV21
 * frame, with or without a code drawn in it, through the shadow camera's preview callback. They
 * then drain the main looper and check the screen's result. Other tests check the torch, pausing,
 * which camera is chosen and how it is oriented, the framing rectangle, and the Data Matrix
 * detector on its own.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Kept so that tests can pause and resume the same screen and read the result it sets.
     */
    private ActivityController<CaptureActivity> controller;
    private CameraManager manager;
    /**
     * The Camera that manager opened; preview frames go through its shadow. A resume opens a new
     * one, so this field then points at the released camera.
     */
    private Camera camera;

    /**
     * Registers a fake camera with its facing and sensor orientation under the given id.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void startTheScanner() throws Exception {
        // Empties the camera list so that only the two cameras below exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The back camera is not first in the list, so opening id 1 shows that it was chosen by
        // its facing and not by its position.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        manager = (CameraManager) controller.get().camera;
        // The host's part: the preview's surface is created and sized, as the display would do it.
        ViewGroup layout = controller.get().findViewById(com.google.zxing.client.android.a.b.main_layout);
        // The first child of the main layout is taken as the preview view; its fake holder lets
        // the test fire the callbacks a real display would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The 320x470 size is what framingRectangleInPortrait computes from.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
        // Runs whatever those callbacks queued on the main looper before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A renamed private field makes setup throw NoSuchFieldException, which fails every test.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        camera = (Camera) field.get(manager);
    }

    /** A preview frame (NV21) of the camera's size, white, with the code drawn at its centre. */
    private byte[] frame(BitMatrix code, int scale) {
        // The frame takes the camera's configured preview size, so its length matches what the
        // preview callback receives.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full luma plane followed by chroma at half the size; for 640x480 that is
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // A null code gives a blank frame, which aFrameWithoutACodeAsksForAnother relies on.
        if (code != null) {
            // Centres the scaled code: a 20-module code at scale 6 is 120 px, so on a 640-wide
            // preview left = 320 − 60 = 260.
            int left = size.width / 2 - code.getWidth() * scale / 2;
            int top = size.height / 2 - code.getHeight() * scale / 2;
            // Each frame pixel maps back to module (x/scale, y/scale), so every module becomes a
            // scale×scale black block written into the luma plane only. Nothing is clipped, so the
            // scaled code must fit inside the preview.
            for (int y = 0; y < code.getHeight() * scale; y++)
                for (int x = 0; x < code.getWidth() * scale; x++)
                    if (code.get(x / scale, y / scale)) frame[(top + y) * size.width + left + x] = 0;
        }
        return frame;
    }

    /**
     * Width and height 0 ask for the smallest matrix, one cell per module, which frame() then
     * enlarges. The hint forces a square or rectangular symbol.
     */
    private static BitMatrix dataMatrix(String text, SymbolShapeHint shape) {
        Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape);
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
    }

    /**
     * The format is compared as the BarcodeFormat's name, such as "QR_CODE".
     */
    private void assertScanned(String text, String format) {
        Activity screen = controller.get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(text, shadowOf(screen).getResultIntent().getStringExtra(CaptureActivity.RESULT_TEXT));
        assertEquals(format, shadowOf(screen).getResultIntent().getStringExtra(CaptureActivity.RESULT_FORMAT));
    }

    @Test
    public void decodesADataMatrixCodeInTheFrame() {
        shadowOf(camera).invokePreviewCallback(frame(dataMatrix("Data Matrix 42", SymbolShapeHint.FORCE_SQUARE), 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertScanned("Data Matrix 42", "DATA_MATRIX");
    }

    @Test
    public void decodesAQrCodeInTheFrame() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(new QRCodeWriter().encode("QR text", BarcodeFormat.QR_CODE, 0, 0), 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertScanned("QR text", "QR_CODE");
    }

    @Test
    public void aFrameWithoutACodeAsksForAnother() {
        shadowOf(camera).invokePreviewCallback(frame(null, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());

        // The coded frame must still be decoded after the miss, so a failed frame leaves scanning
        // running.
        shadowOf(camera).invokePreviewCallback(frame(dataMatrix("second", SymbolShapeHint.FORCE_SQUARE), 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertScanned("second", "DATA_MATRIX");
    }

    @Test
    public void theScreenOpensWithoutACamera() {
        // With no camera at all, a freshly built screen must not finish on its own.
        ShadowCamera.clearCameraInfo();
        assertFalse(Robolectric.buildActivity(CaptureActivity.class).setup().get().isFinishing());
    }

    @Test
    public void torchOnAndOff() {
        // cf(true) sets the camera's flash mode to torch, and cf(false) turns it off.
        manager.cf(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        manager.cf(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void pausingStopsThePreviewAndReleasesTheCamera() {
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theBackCameraIsChosenAndOrientedForItsFacing() throws Exception {
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // Pausing releases the camera, so the list can be changed before resume opens one again.
        controller.pause();
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        controller.resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The field is read again because resume stored a new Camera in it.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        // The expected 90 for a front sensor at 270 is the mirrored angle (360 − 270) % 360, with
        // the display unrotated.
        assertEquals(90, shadowOf((Camera) field.get(manager)).getDisplayOrientation());
    }

    /**
     * Height 470 × 5/8 = 293 (293.75 truncated). Width 293 × 8/5 = 468 is capped at 320. Top (470
     * − 293)/2 = 88, bottom 88 + 293 = 381.
     */
    @Test
    public void framingRectangleInPortrait() {
        // 320x470 screen: the height is 5/8 of 470, and the width 8/5 of that, capped at 320.
        assertEquals(new Rect(0, 88, 320, 381), manager.Ts());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void framingRectangleInLandscape() {
        // Landscape takes 5/8 of each side, centred: 500x300 on 800x480.
        assertEquals(new Rect(150, 90, 650, 390), manager.Ts());
    }

    @Test
    public void theDetectorFindsSquareAndRectangularSymbols() throws Exception {
        for (SymbolShapeHint shape : new SymbolShapeHint[] { SymbolShapeHint.FORCE_SQUARE, SymbolShapeHint.FORCE_RECTANGLE }) {
            BitMatrix symbol = dataMatrix("detector " + shape, shape);
            // Modules are drawn at 5 px each with a 20 px white margin on every side, so 40 is
            // added to each dimension.
            BitMatrix image = new BitMatrix(symbol.getWidth() * 5 + 40, symbol.getHeight() * 5 + 40);
            for (int y = 0; y < symbol.getHeight() * 5; y++)
                for (int x = 0; x < symbol.getWidth() * 5; x++)
                    if (symbol.get(x / 5, y / 5)) image.set(20 + x, 20 + y);

            // The detector must report corner points, and the bits it samples must decode back to
            // the encoded text.
            DetectorResult found = new com.google.zxing.c.b.a(image).Tl();
            assertNotNull(found.getPoints());
            assertEquals("detector " + shape, new Decoder().decode(found.getBits()).getText());
        }
    }
}
