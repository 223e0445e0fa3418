/*
 * Robolectric tests of the app's views and UI-thread bridge, drawn with native graphics so that
 * rendered pixels can be counted. Before each test the Engine record and texts are cleared and the
 * App activity is built. Views are placed under app.rootView with doSyncChildren and sized with
 * setBounds. Tests then check child order, centre-anchored layout, drawn text, how the activity
 * indicator's spokes advance on the main looper's clock, and the calls that reach the engine, as
 * recorded in Engine.calls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Native graphics make drawing write real pixels, which the pixel counts below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private App app;

    @Before
    public void startApp() {
        // Clears the static engine record left by the previous test before the app starts.
        Engine.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    /**
     * The bitmap is erased to white first, so anything the view leaves unpainted counts as light;
     * the view must already have a non-zero size.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels in the top-left width×height area whose red channel is below 100. Only red is
     * checked, so blue also counts as dark.
     */
    private static int darkPixels(Bitmap bitmap, int width, int height) {
        int dark = 0;
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                if (Color.red(bitmap.getPixel(x, y)) < 100) dark++;
        return dark;
    }

    @Test
    public void textTheEngineDrawsReachesTheScreen() {
        // 0x51 is 81, the decimal handle that appears in the recorded "NativeOnDraw 81 200 60".
        Engine.texts.put(0x51L, "Hello");
        UIText text = (UIText) UIText.create(0x51L);
        app.rootView.doSyncChildren(new IView[] { text });
        text.setBounds(0, 0, 200, 60);

        Bitmap screen = draw(app.rootView);

        assertTrue(Engine.calls.contains("NativeOnDraw 81 200 60"));
        assertTrue(darkPixels(screen, 200, 60) > 50);
        // The band below, rows 60 to 119, must stay blank, so the text is drawn only inside the
        // view's 60-pixel height.
        assertEquals(0, darkPixels(Bitmap.createBitmap(screen, 0, 60, 200, 60), 200, 60));
    }

    @Test
    public void syncChildrenFollowsTheGivenOrderAndRemovesTheRest() {
        UIView a = new UIView(), b = new UIView(), c = new UIView();
        app.rootView.doSyncChildren(new IView[] { a, b, c });
        // The second sync reverses the order of c and a and leaves b out; b must come away with no
        // parent.
        app.rootView.doSyncChildren(new IView[] { c, a });

        assertEquals(2, app.rootView.getChildCount());
        assertSame(c, app.rootView.getChildAt(0));
        assertSame(a, app.rootView.getChildAt(1));
        assertNull(b.getParent());
    }

    @Test
    public void boundsLayOutAboutTheCentreWhenAnchored() {
        UIView view = new UIView();
        app.rootView.doSyncChildren(new IView[] { view });
        // centerAnchored is static, so it is turned off again in finally to keep it from leaking
        // into later tests.
        UIView.centerAnchored = true;
        try {
            view.centerX = 200;
            view.centerY = 100;
            view.setBounds(5, 7, 100, 50);
        } finally {
            UIView.centerAnchored = false;
        }
        // Centre (200, 100) with size 100x50 gives left 200 − 50 = 150 and top 100 − 25 = 75. The
        // first two arguments of setBounds end up as scroll offsets.
        assertEquals(150, view.getLeft());
        assertEquals(75, view.getTop());
        assertEquals(100, view.getWidth());
        assertEquals(5, view.getScrollX());
        assertEquals(7, view.getScrollY());

        view.setVisible(false);
        // Hidden views stay INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void indicatorSpokesAdvanceEvery50msAndStopWhenRemoved() {
        UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(0x52L);
        app.rootView.doSyncChildren(new IView[] { indicator });
        indicator.setBounds(0, 0, 100, 100);
        indicator.doAISync(true, 4, false, 0, 1, true, true, false, false, true, Color.BLUE);
        draw(app.rootView);

        // The main looper's clock is advanced by hand; each 50 ms step moves nextSpoke on by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, indicator.nextSpoke);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(2, indicator.nextSpoke);
        assertEquals(255, indicator.spokeAlphas[1]);
        // The spoke just lit is at full alpha 255, and the one before it has faded by 20, to 235.
        assertEquals(235, indicator.spokeAlphas[0]);

        indicator.removeFromParent();
        // Removal drops the handler, so another 200 ms of clock leaves nextSpoke at 2.
        assertNull(indicator.handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, indicator.nextSpoke);
        assertNull(indicator.getParent());
    }

    @Test
    public void indicatorShowsProgressAsLitSpokesWhenNotAnimating() {
        UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(0x53L);
        // With animation off, half progress lights spokes up to spoke 5; spoke 6 stays at alpha 0.
        indicator.doAISync(false, 0, true, 0.5f, 1, true, false, false, false, false, 0);
        assertEquals(255, indicator.spokeAlphas[5]);
        assertEquals(0, indicator.spokeAlphas[6]);
    }

    @Test
    public void uiThreadCallsReachTheEngine() throws Exception {
        UIThread.dispatchTimer(11, 5);
        UIThread.dispatchWorkItem(12);
        UIThread.ucall(13);
        UIThread.syncHourglassOnUIThread();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to about one second (100 × 10 ms) until four calls are recorded, which
        // allows for calls that land off the main looper.
        for (int i = 0; i < 100 && Engine.calls.size() < 4; i++) Thread.sleep(10);

        assertTrue(Engine.calls.contains("timerCallback 11"));
        assertTrue(Engine.calls.contains("workItemCallback 12"));
        assertTrue(Engine.calls.contains("PerformOnSystemThread 13"));
        assertTrue(Engine.calls.contains("NativeHourglassSync"));

        // Two calls from an engine thread before the UI thread runs either: each keeps its pointer.
        Engine.calls.clear();
        Thread engine = new Thread(() -> { UIThread.ucall(14); UIThread.ucall(15); });
        engine.start();
        // join() makes sure both calls are queued before the main looper runs any of them.
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PerformOnSystemThread 14, PerformOnSystemThread 15]", Engine.calls.toString());
    }
}
