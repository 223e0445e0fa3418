/*
 * Runs CaptureActivity's old camera API path, with DeviceCamera and DeviceRecorder shadowing
 * Camera and MediaRecorder. setUp turns on the flash feature and registers a back camera (facing
 * 0, sensor at 90°) and a front camera (facing 1, at 270°). It also points Engine.captureFile at a
 * file and clears the cached cameraImplClass. show starts the screen through CaptureActivity.show
 * and builds the activity from the intent it started. button and camera reach private fields by
 * reflection. Most tests end by destroying the activity and looking for a "NativeOnResult" line in
 * Engine.calls, which carries the number, path, MIME type, code and message.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureTest.DeviceCamera.class, CaptureTest.DeviceRecorder.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * The device's camera as the run gives it: it has a flash and shoots, at its picture size, a
     * scene whose top is white (at the picture's left, the back camera's sensor being at 90°).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {

        @Implementation
        protected Camera.Parameters getParameters() {
            // Adds off, on and auto to the flash modes; the flash test steps through exactly these
            // three.
            Camera.Parameters parameters = super.getParameters();
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO);
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Reads the picture size CaptureActivity set, so the requested 320x240 flows into the
            // scene the photo test decodes.
            Camera.Size size = getParameters().getPictureSize();
            Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.RED);
            Canvas canvas = new Canvas(scene);
            // Clips to the left half: for 320x240, x from 0 to 159 turns white and the rest stays
            // red.
            canvas.clipRect(0, 0, size.width / 2, size.height);
            canvas.drawColor(Color.WHITE);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 100, picture);
            // Only the jpeg callback is invoked; the shutter and raw callbacks are left unused.
            jpeg.onPictureTaken(picture.toByteArray(), null);
        }
    }

    /** The device's recorder, keeping the orientation hint it is given. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static so it can be read after the recorder is gone; setUp does not reset it, and only
         * the video tests read it.
         */
        static int orientationHint;

        @Implementation
        protected void setOrientationHint(int degrees) {
            orientationHint = degrees;
        }
    }

    private App app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
        // The flash feature is switched on for the package manager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.clearCameraInfo();
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // The photo's turn and the recorder's orientation hint follow from these sensor
            // angles.
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Engine.captureFile = new File(app.getFilesDir(), "photo.jpg");
        Field cached = CaptureActivity.class.getDeclaredField("cameraImplClass");
        cached.setAccessible(true);
        // Nulls the static implementation cache so each test picks its camera implementation
        // afresh.
        cached.set(null, null);
    }

    private ActivityController<CaptureActivity> show(int mode, int width, int height, boolean stamp) {
        // 0x77 is 119, the number every result line here starts with; in the tests, mode 0 gives a
        // photo, 1 an audio file and 2 a video.
        CaptureActivity.show(0x77, mode, Camera.CameraInfo.CAMERA_FACING_BACK, width, height, 80, true, 0, stamp);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
    }

    private static View button(CaptureActivity capture, String name) throws Exception {
        Field field = CaptureActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(capture);
    }

    private static Camera camera(CaptureActivity capture) throws Exception {
        Field controller = CaptureActivity.class.getDeclaredField("cameraController");
        controller.setAccessible(true);
        Field camera = CameraOldImpl.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(controller.get(capture));
    }

    @Test
    public void capturePermissionsAreAskedOnce() throws Exception {
        Field initialized = DeviceToolsManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Resetting the static initialized flag makes DeviceToolsManager run its setup, and so its
        // permission request, again in this test.
        initialized.set(null, false);
        // RECORD_AUDIO is already granted, so CAMERA is the only permission asked for.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        CaptureActivity.isCameraSupported();
        Object request = shadowOf(app).getLastRequestedPermission();
        assertArrayEquals(new String[] { android.Manifest.permission.CAMERA },
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        CaptureActivity.isCameraSupported();
        // The second call requests nothing new: the last request is still the same object.
        assertSame(request, shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void cameraQueries() {
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT));
        int[] sizes = CaptureActivity.getSupportedCameraResolutions(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Resolutions come as width, height pairs, hence an even, non-empty length.
        assertTrue(sizes.length > 0 && sizes.length % 2 == 0);

        ShadowCamera.clearCameraInfo();
        // With no camera infos, support is false and the resolution list is null.
        assertFalse(CaptureActivity.isCameraSupported());
        assertNull(CaptureActivity.getSupportedCameraResolutions(Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    @Test
    public void anUprightGreyStampedPhotoReachesTheEngine() throws Exception {
        Engine.photoStamp = "16.12.2026";
        ActivityController<CaptureActivity> controller = show(0, 320, 240, true);
        // The requested 320x240 is applied as the camera's picture size.
        assertEquals(320, camera(controller.get()).getParameters().getPictureSize().width);
        button(controller.get(), "shutterButton").performClick();
        controller.pause().stop().destroy();

        assertTrue(Engine.calls.contains("NativeOnResult 119 null image/jpeg 0 null"));
        Bitmap photo = BitmapFactory.decodeFile(Engine.captureFile.getPath());
        // The 320x240 shot is saved as 240x320; the scene's white left half is now the top, so
        // (120, 40) is bright.
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
        assertTrue(Color.red(photo.getPixel(120, 40)) > 200);
        // The red half, now at the bottom, must come out grey: red under 150 and within 10 of
        // blue.
        int bottom = photo.getPixel(120, 240);
        assertTrue(Color.red(bottom) < 150 && Math.abs(Color.red(bottom) - Color.blue(bottom)) < 10);
        boolean stamped = false;
        // The stamp is looked for in the bottom-right band, x 120..239 and y 280..319, as a pixel
        // whose red exceeds its blue by more than 80, a colour that the grey part of the photo
        // cannot have.
        for (int x = 120; x < 240; x++)
            for (int y = 280; y < 320; y++)
                stamped |= Color.red(photo.getPixel(x, y)) - Color.blue(photo.getPixel(x, y)) > 80;
        assertTrue(stamped);
    }

    @Test
    public void aVideosPathReachesTheEngine() throws Exception {
        // Gives camera 0 a QUALITY_HIGH profile at 640x480.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        ActivityController<CaptureActivity> controller = show(2, 0, 0, false);
        View shutter = button(controller.get(), "shutterButton");
        shutter.performClick();
        // While recording, the switch camera button is hidden.
        assertEquals(View.GONE, button(controller.get(), "switchCameraButton").getVisibility());
        shutter.performClick();
        controller.pause().stop().destroy();

        // The hint equals the back camera's 90° sensor angle set in setUp.
        assertEquals(90, DeviceRecorder.orientationHint);
        String result = Engine.calls.get(Engine.calls.size() - 1);
        // The video path lies under multimedia/video, with a numeric name ending in .mp4.
        assertTrue(result, result.matches("NativeOnResult 119 .*/multimedia/video/\\d+\\.mp4 video/mp4 0 null"));
    }

    @Test
    public void anAudiosPathReachesTheEngine() throws Exception {
        ActivityController<CaptureActivity> controller = show(1, 0, 0, false);
        View shutter = button(controller.get(), "shutterButton");
        shutter.performClick();
        shutter.performClick();
        controller.pause().stop().destroy();

        String result = Engine.calls.get(Engine.calls.size() - 1);
        // Two taps start and stop an audio take saved under multimedia/audio as a numeric .m4a
        // file.
        assertTrue(result, result.matches("NativeOnResult 119 .*/multimedia/audio/\\d+\\.m4a audio/mp4 0 null"));
    }

    @Test
    public void aTakeThatLeavingTheScreenStoppedIsFinishedByTheStopTap() throws Exception {
        ActivityController<CaptureActivity> controller = show(1, 0, 0, false);
        View shutter = button(controller.get(), "shutterButton");
        shutter.performClick();
        // Leaves the screen and comes back in the middle of an audio take.
        controller.pause().resume();
        shutter.performClick();
        // After the pause and resume, the stop tap must still finish the screen, and the audio
        // file is still reported.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        String result = Engine.calls.get(Engine.calls.size() - 1);
        assertTrue(result, result.matches("NativeOnResult 119 .*/multimedia/audio/\\d+\\.m4a audio/mp4 0 null"));
    }

    @Test
    public void withNoCameraImplementationTheScreenTurnsAndPausesWithoutControls() throws Exception {
        Field cached = CaptureActivity.class.getDeclaredField("cameraImplClass");
        cached.setAccessible(true);
        // Object is not a camera implementation, so the screen is built without a shutter button.
        cached.set(null, Object.class);
        ActivityController<CaptureActivity> controller = show(0, 0, 0, false);
        assertNull(button(controller.get(), "shutterButton"));

        Field listener = CaptureActivity.class.getDeclaredField("orientationListener");
        listener.setAccessible(true);
        OrientationEventListener turning = (OrientationEventListener) listener.get(controller.get());
        // Two 180° readings 200 ms apart, then a pause and a resume, must leave the screen running
        // without controls.
        turning.onOrientationChanged(180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        turning.onOrientationChanged(180);
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backPressFlashAndSwitchingCameras() throws Exception {
        ActivityController<CaptureActivity> controller = show(0, 0, 0, false);
        CaptureActivity capture = controller.get();
        View flash = button(capture, "flashButton");
        // Each click moves to the next mode: on, then auto, then off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(capture).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera(capture).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(capture).getParameters().getFlashMode());

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching opens camera 1, the front one.
        button(capture, "switchCameraButton").performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With its sensor at 270°, the front camera is given a display orientation of 90.
        assertEquals(90, shadowOf(camera(capture)).getDisplayOrientation());

        capture.onBackPressed();
        controller.pause().stop().destroy();
        // Backing out reports code 0 with no path and no MIME type.
        assertTrue(Engine.calls.contains("NativeOnResult 119 null null 0 null"));
    }

    @Test
    public void pausingWhileRecordingReleasesTheCameraAndReopensIt() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        ActivityController<CaptureActivity> controller = show(2, 0, 0, false);
        // Starts recording before the pause.
        button(controller.get(), "shutterButton").performClick();
        Camera first = camera(controller.get());
        controller.pause();
        // Pausing mid-recording releases the camera; after resume a camera that is not released is
        // in use.
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertFalse(shadowOf(camera(controller.get())).isReleased());
    }

    @Test
    public void resultCodesForErrors() {
        ActivityController<CaptureActivity> controller = show(0, 0, 0, false);
        controller.get().onCameraError("broken");
        controller.pause().stop().destroy();
        controller = show(0, 0, 0, false);
        controller.get().finishWithError("denied");
        controller.pause().stop().destroy();
        controller = show(0, 0, 0, false);
        controller.get().finishWithNoResult();
        controller.pause().stop().destroy();

        // The three endings give codes 1, 2 and 3, and only the first two carry their message.
        assertTrue(Engine.calls.contains("NativeOnResult 119 null null 1 broken"));
        assertTrue(Engine.calls.contains("NativeOnResult 119 null null 2 denied"));
        assertTrue(Engine.calls.contains("NativeOnResult 119 null null 3 null"));
    }

    @Test
    public void previewSizeChoiceAndLayout() {
        CameraPreview preview = new CameraPreview(app, null);
        Size[] sizes = { new Size(640, 480), new Size(1280, 720), new Size(1920, 1080), new Size(3840, 2160) };
        // For a 1080x1920 portrait view the exact match 1920x1080 is taken; for 720x1280 it is
        // 1280x720.
        assertEquals(new Size(1920, 1080), preview.chooseOptimalSize(sizes, 1080, 1920));
        assertEquals(new Size(1280, 720), preview.chooseOptimalSize(sizes, 720, 1280));
        // A 300x400 view is smaller than every size, and 640x480 is picked.
        assertEquals(new Size(640, 480), preview.chooseOptimalSize(sizes, 300, 400));
        assertEquals(new Point(1080, 1920), preview.computeLayoutSize(new Size(1920, 1080), 1080, 1920));
        // 640x480 is fitted to a width of 1080: 1080 × 640 / 480 = 1440 high, leaving 1920 unused,
        // while 1920x1080 fills the view exactly.
        assertEquals(new Point(1080, 1440), preview.computeLayoutSize(new Size(640, 480), 1080, 1920));
    }
}
