/*
 * Robolectric tests of UIAdView. Each test builds the activity, places one ad view under its root
 * view and drives it through doADSync, requestNewAd and the activity lifecycle. Engine records the
 * native calls the view makes as strings in Engine.calls. The tests compare those strings after
 * running the main looper, where load results arrive.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<App> controller;
    private UIAdView view;

    @Before
    public void createTheView() {
        // Clears the calls that earlier tests recorded.
        Engine.reset();
        controller = Robolectric.buildActivity(App.class).setup();
        // Handle 0x61 appears as 97 in the recorded calls.
        view = (UIAdView) UIAdView.create(0x61L);
        controller.get().rootView.doSyncChildren(new IView[] { view });
    }

    @After
    public void removeTheView() {
        // App holds the view as an activity listener; removing it stops this view from hearing
        // later lifecycle events.
        App.sActivity.removeActivityListener(view);
    }

    private static void idle() {
        // Runs the tasks posted to the main thread, which is where load results reach the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aUnitIdAndASizeGiveACentredBanner() {
        view.doADSync("unit-1", true, 400, 60);
        // The load starts inside doADSync, before any looper run.
        assertTrue(view.adView.isLoading());
        idle();

        assertEquals("[NativeOnAdViewStatusChanged 97 2, NativeOnAdViewStatusChanged 97 3]", Engine.calls.toString());
        assertSame(view.adView, view.getChildAt(0));
        assertEquals("unit-1", view.adView.getAdUnitId());
        // The banner is centred: 400 minus 320 leaves 80, halved to a left of 40, and a top of 5
        // centres a 50-high banner in 60.
        assertEquals(40, view.adView.getLeft());
        assertEquals(5, view.adView.getTop());
        assertEquals(320, view.adView.getWidth());

        Engine.calls.clear();
        view.requestNewAd();
        idle();
        // A reload this time reports only status 2.
        assertEquals("[NativeOnAdViewStatusChanged 97 2]", Engine.calls.toString());
    }

    @Test
    public void aFailedLoadReportsZero() {
        view.requestNewAd();
        idle();
        // With no unit id and no size, the request fails with status 0 and no banner is added.
        assertEquals("[NativeOnAdViewStatusChanged 97 0]", Engine.calls.toString());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void noLoadBeforeAPositiveWidthAndNoneWhileLoading() {
        view.doADSync("unit-1", false, 0, 0);
        // A width of 0 makes no request, even with a unit id.
        assertNull(view.adView.getLastRequest());

        // A null unit id keeps unit-1 from the call before.
        view.doADSync(null, true, 400, 60);
        view.requestNewAd();
        AdRequest first = view.adView.getLastRequest();
        view.requestNewAd();
        // A second request while the first is still loading, with no looper run between, makes no
        // new request.
        assertSame(first, view.adView.getLastRequest());
    }

    @Test
    public void aNewUnitIdBuildsANewAdView() {
        view.doADSync("unit-1", true, 400, 60);
        idle();
        AdView first = view.adView;
        view.doADSync("unit-2", false, 0, 0);
        assertNotSame(first, view.adView);
        // Changing the unit id destroys the old banner.
        assertTrue(first.isDestroyed());
        assertEquals("unit-2", view.adView.getAdUnitId());
    }

    @Test
    public void aDebugBuildUsesTheTestUnitAndDevices() {
        App app = controller.get();
        // Marks the app debuggable, which Utils.isDebug reads.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Sets the device id that Utils.getDeviceId returns.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        try {
            view.doADSync("unit-1", true, 400, 60);
            assertEquals("ca-app-pub-3940256099942544/6300978111", view.adView.getAdUnitId());
            assertEquals(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "D1AA20CBB5E76FDAC4387BD27E732FFB"),
                    view.adView.getLastRequest().getTestDevices());
        } finally {
            // Restored so that later tests in the same run see a release build.
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void followsTheActivityLifecycle() {
        view.doADSync("unit-1", true, 400, 60);
        idle();
        controller.pause().stop();
        // Stopping the activity pauses the banner, and starting it resumes it.
        assertTrue(view.adView.isPaused());
        controller.start();
        assertFalse(view.adView.isPaused());

        AdView first = view.adView;
        Engine.calls.clear();
        controller.recreate();
        idle();
        // Recreation destroys the banner, and a new one takes its place in the view and loads
        // again.
        assertTrue(first.isDestroyed());
        assertNotSame(first, view.adView);
        assertEquals(1, view.getChildCount());
        assertSame(view.adView, view.getChildAt(0));
        assertEquals("[NativeOnAdViewStatusChanged 97 2]", Engine.calls.toString());

        // The activity is closed and a new one started: the new banner shows, not the destroyed one.
        controller.pause().stop().destroy();
        // A new activity built after the old one is destroyed becomes App.sActivity, and the
        // view's current banner is still its one child.
        Robolectric.buildActivity(App.class).setup();
        idle();
        assertEquals(1, view.getChildCount());
        assertSame(view.adView, view.getChildAt(0));

        AdView second = view.adView;
        view.detachNative();
        // detachNative destroys the banner and drops the reference to it.
        assertTrue(second.isDestroyed());
        assertNull(view.adView);
    }
}
