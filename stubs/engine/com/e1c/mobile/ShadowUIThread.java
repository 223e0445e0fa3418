// Engine stand-in: records the timers, work items and UI-thread calls that reach the engine.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UIThread.class)
public class ShadowUIThread {
    @Implementation
    protected static void timerCallback(long timerRef) {
        Engine.record("timerCallback", timerRef);
    }

    @Implementation
    protected static void workItemCallback(long workItemRef) {
        Engine.record("workItemCallback", workItemRef);
    }

    @Implementation
    protected static void PerformOnSystemThread(long nativeData) {
        Engine.record("PerformOnSystemThread", nativeData);
    }

    @Implementation
    protected static void NativeHourglassSync() {
        Engine.record("NativeHourglassSync");
    }
}
