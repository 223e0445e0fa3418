/*
 * Runs CaptureActivity's camera2 path under Robolectric with native graphics. setUp registers a
 * back and a front camera with CameraManager and clears the cached implementation choice. Each
 * camera offers JPEG sizes 640x480 and 1280x960 and a single 640x480 preview size. Tests read
 * private fields by reflection and play the host's part: the preview surface becoming available
 * and the JPEG the camera delivers. The result is then checked in Engine.calls and in the saved
 * file.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

/** The camera2 implementation, where Robolectric's camera2 shadows let it run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureCamera2Test {
    private App app;

    private void addCamera(String id, int lens) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Both cameras are FULL hardware level and report a flash; the photo test asserts
        // hasFlash.
        shadow.set(CameraCharacteristics.LENS_FACING, lens);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The two JPEG sizes become the four-number resolution array asserted below; 640x480 is
        // the only PRIVATE size, so it is the only preview size to choose.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB, the JPEG internal format */, new Size(640, 480)).addOutputSize(0x21, new Size(1280, 960))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        Field cached = CaptureActivity.class.getDeclaredField("cameraImplClass");
        cached.setAccessible(true);
        // cameraImplClass is a static cache; nulling it makes CaptureActivity choose its
        // implementation again with these cameras instead of reusing another test's choice.
        cached.set(null, null);
        // The photo is written here and decoded from here at the end.
        Engine.captureFile = new File(app.getFilesDir(), "photo2.jpg");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraQueriesThroughCamera2() {
        // The same device as the old camera API sees it.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(CameraNewImpl.isCamera2ApiSupported());
        // The front camera's JPEG sizes come back flattened as width, height pairs: 640, 480, then
        // 1280, 960.
        assertArrayEquals(new int[] { 640, 480, 1280, 960 },
                CaptureActivity.getSupportedCameraResolutions(Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    @Test
    public void aPhotoThroughCamera2() throws Exception {
        // 0x78 is 120, the number the result line below starts with; 480 and 640 match the size of
        // the photo asserted at the end.
        CaptureActivity.show(0x78, 0, Camera.CameraInfo.CAMERA_FACING_BACK, 480, 640, 80, false, 2, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        // Runs work that setup posted to the main looper before any fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        CaptureActivity capture = controller.get();
        CameraNewImpl camera = (CameraNewImpl) field(capture, CaptureActivity.class, "cameraController");

        // The host's part: the preview's surface becomes available, as the display would make it.
        CameraPreview preview = (CameraPreview) field(camera, CameraNewImpl.class, "preview");
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // A 480x640 portrait surface gets the only preview size, 640x480, as asserted next.
        preview.onSurfaceTextureAvailable(texture, 480, 640);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Size(640, 480), preview.getPreviewSize());
        assertTrue(camera.isReadyToCapture());
        assertTrue(camera.hasFlash());
        // The JPEG reader is 640 wide, the 640x480 output size, while the requested photo is 480
        // wide and 640 tall.
        assertEquals(640, ((ImageReader) field(camera, CameraNewImpl.class, "reader")).getWidth());

        ((View) field(capture, CaptureActivity.class, "shutterButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The host's part: the picture the camera writes to the reader.
        Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The JPEG fed in is a 400x300 landscape picture, yet the file asserted below is 480x640,
        // so the saved photo comes out portrait at the requested size.
        camera.savePhoto(jpeg.toByteArray());
        // The activity is taken through pause, stop and destroy before Engine.calls and the file
        // are checked.
        controller.pause().stop().destroy();

        // The result line carries 120, a null path, image/jpeg, code 0 and a null message.
        assertTrue(Engine.calls.contains("NativeOnResult 120 null image/jpeg 0 null"));
        Bitmap photo = BitmapFactory.decodeFile(Engine.captureFile.getPath());
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // The centre pixel is blue, so the fed-in picture is what was saved.
        assertTrue(Color.blue(photo.getPixel(240, 320)) > 200);
    }
}
