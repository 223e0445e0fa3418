package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;

/**
 * The renderer UIVideoRenderer shows a track in.
 */
class VideoSurface extends SurfaceViewRenderer
{
	private Size frameSize;

	VideoSurface( Context context )
	{
		super( context );
	}

	/**
	 * The size of the frames received, null before the first.
	 */
	Size getFrameSize()
	{
		return frameSize;
	}
}
