// Engine stand-in: records the ad statuses that reach the engine.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIAdView.class)
public class ShadowUIAdView extends ShadowViewGroup {
    @Implementation
    protected void NativeOnAdViewStatusChanged(long nativeContext, int status) {
        Engine.record("NativeOnAdViewStatusChanged", nativeContext, status);
    }
}
