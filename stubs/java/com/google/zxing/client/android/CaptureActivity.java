// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The scanner screen: shows the camera preview in main_layout, decodes the frames, and returns
// the first code's text and format as its result.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * Each resume makes a new d handler on the main looper and hands it to the camera before SI, and
 * each pause drops that handler's pending messages first. The camera listener ignores both of its
 * callbacks. SD counts a square screen as portrait, so rotation 180 there gives reverse portrait.
 */
public class CaptureActivity extends Activity {
    public static final String RESULT_TEXT = "SCAN_RESULT";
    public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    public b camera;
    private d handler;

    /** The scanner's camera, as CameraManager serves it. */
    public interface b {
        void SI();
        void Tq();
        Rect Tt();
        void a(Handler handler, int message);
        void a(d handler);
        void cf(boolean torch);
        void iY();
        void ja();
        void jb();
        Rect Ts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(com.google.zxing.client.android.a.b.main_layout);
        setContentView(layout);
        camera = new CameraManager(this, new com.google.zxing.client.android.b() {
            @Override
            public void a(b opened) {
            }

            @Override
            public void iN() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler = new d(this, camera);
        camera.a(handler);
        camera.SI();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        camera.iY();
        camera.ja();
        super.onPause();
    }

    void handleDecode(Result result) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_TEXT, result.getText())
                .putExtra(RESULT_FORMAT, result.getBarcodeFormat().toString()));
        finish();
    }

    /** The current screen orientation, an ActivityInfo constant. */
    public int SD() {
        boolean portrait = getResources().getDisplayMetrics().heightPixels >= getResources().getDisplayMetrics().widthPixels;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (portrait)
            return rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }
}
