// Engine stand-in: records the notifications that reach the engine.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    @Implementation
    protected static void NativeStoreNotification(String base, String text, String title, String data, boolean isLocal) {
        Engine.record("NativeStoreNotification", base, text, title, data, isLocal);
    }

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data,
                                                    boolean isLocal, boolean send) {
        Engine.record("NativeProcessNotification", base, text, title, data, isLocal, send);
    }

    @Implementation
    protected static void NativeFake() {
        Engine.record("NativeFake");
    }
}
