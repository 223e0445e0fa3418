package com.e1c.mobile;

import android.graphics.Canvas;

/**
 * The drawing context the engine draws on: the canvas of one onDraw call.
 */
class GraphicsImpl
{
	Canvas canvas;

	static GraphicsImpl fromCanvas( Canvas canvas )
	{
		GraphicsImpl context = new GraphicsImpl();
		context.canvas = canvas;
		return context;
	}

	void free()
	{
		canvas = null;
	}
}
