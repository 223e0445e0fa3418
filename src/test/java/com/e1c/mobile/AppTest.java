/*
 * Robolectric tests of App as an activity. One launches it through the package's launcher intent,
 * checks that it became App.sActivity with its root view as the content, and saves a picture of
 * its window. The other records what an ActivityListener is told through pause, stop, recreation
 * and a final destroy.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes window.draw render real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /** Launches App the way Android does and saves its window as target/app-start.png. */
    @Test
    public void startsFromTheLauncher() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.e1c.mobile");
        // The manifest must name App as the launcher activity.
        assertEquals(App.class.getName(), launcher.getComponent().getClassName());

        App app = Robolectric.buildActivity(App.class, launcher).setup().get();

        assertSame(app, App.sActivity);
        assertTrue(app.isActive);
        ViewGroup content = app.findViewById(android.R.id.content);
        assertSame(app.rootView, content.getChildAt(0));

        View window = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the directory the tests run in.
        File png = new File("target/app-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printed so the saved picture can be found after the run.
        System.out.println("App's window: " + png);
    }

    @Test
    public void listenersFollowTheLifecycleAndRecreation() {
        final List<String> calls = new ArrayList<>();
        App.ActivityListener listener = new App.ActivityListener() {
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onRecreate() { calls.add("recreate"); }
        };
        // The listener is added after setup, so the first create, start and resume are not
        // recorded.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        App app = controller.get();
        app.addActivityListener(listener);
        try {
            controller.pause().stop().start().resume();
            // The listener is not added again after recreation, yet calls keep arriving: App
            // carries its listeners over to the new activity.
            controller.recreate();
            // Recreation builds a new activity and makes it App.sActivity.
            assertTrue(App.sActivity != app);
            controller.pause().stop().destroy();
            // A destroy that a recreation follows is not told; a last one is.
            assertEquals("[pause, stop, start, resume, pause, recreate, start, resume, pause, stop, destroy]",
                    calls.toString());
        } finally {
            // Removed from the current activity, which after recreation is no longer app.
            App.sActivity.removeActivityListener(listener);
        }
    }
}
