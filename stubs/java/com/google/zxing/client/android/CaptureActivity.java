// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The scanner screen.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

public class CaptureActivity extends Activity {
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
