/*
 * Text view drawn either by a delegate or by native code on a GraphicsImpl wrapped around the
 * canvas.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

class UIText extends UIView {
    @Keep
    public static IView create( long nativeHandle )
    {
        UIText view = new UIText();
        // When the shared centerAnchored flag is set, the new view takes the shared layerType and
        // layerPaint.
        if( centerAnchored )
            view.setLayerType( layerType, layerPaint );
        view.nativeHandle = nativeHandle;

        return view;
    }

    public UIText()
    {
    }


    @Override
    public void onDraw( Canvas canvas )
    {
        if( drawDelegate != null )
            drawDelegate.draw( canvas, getWidth() - 2 * margin, getHeight() - 2 * margin, tint, opacity, margin);
        else
        {
            GraphicsImpl context = GraphicsImpl.fromCanvas(canvas);
            NativeOnDraw( nativeHandle, context, getWidth(), getHeight() );
            context.free();
        }
    }

    public static native void NativeOnDraw( long nativeHandle, GraphicsImpl gc, int width, int height );
}
