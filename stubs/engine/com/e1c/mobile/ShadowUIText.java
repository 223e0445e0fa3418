// Engine stand-in: draws the text the run handed in for the view's handle.
package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIText.class)
public class ShadowUIText extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnDraw(long nativeHandle, GraphicsImpl gc, int width, int height) {
        Engine.record("NativeOnDraw", nativeHandle, width, height);
        String text = Engine.texts.get(nativeHandle);
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(height / 2f);
            gc.canvas.drawText(text, 0, height * 0.7f, paint);
        }
    }
}
