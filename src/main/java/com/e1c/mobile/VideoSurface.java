package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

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
	 * Draws the frame; a frame of a new size also lays the renderer out again, on the UI thread.
	 */
	@Override
	public void onFrame( VideoFrame frame )
	{
		super.onFrame( frame );
		if( frameSize != null && frameSize.width == frame.getRotatedWidth() && frameSize.height == frame.getRotatedHeight() )
			return;
		frameSize = new Size( frame.getRotatedWidth(), frame.getRotatedHeight() );
		post( new Runnable()
		{
			@Override
			public void run()
			{
				if( getParent() instanceof UIVideoRenderer )
					( (UIVideoRenderer)getParent() ).layoutVideo();
			}
		} );
	}

	/**
	 * The size of the frames received, null before the first.
	 */
	Size getFrameSize()
	{
		return frameSize;
	}
}
