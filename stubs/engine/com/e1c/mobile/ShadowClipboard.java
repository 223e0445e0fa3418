// Engine stand-in: records the clipboard changes that reach the engine.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Clipboard.class)
public class ShadowClipboard {
    @Implementation
    protected static void NativeOnClipboardChange() {
        Engine.record("NativeOnClipboardChange");
    }
}
