package com.e1c.mobile;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Capture through android.hardware.Camera.
 */
class CameraOldImpl implements CaptureActivity.CameraController
{
	private static int findCamera( int cameraFacing )
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for( int i = 0; i < Camera.getNumberOfCameras(); i++ )
		{
			Camera.getCameraInfo( i, info );
			if( info.facing == cameraFacing )
				return i;
		}
		return -1;
	}

	static boolean hasSeveralCameras()
	{
		return Camera.getNumberOfCameras() > 1;
	}

	static boolean isSpecificDeviceCameraSupported( int cameraFacing )
	{
		return findCamera( cameraFacing ) != -1;
	}

	/**
	 * The picture sizes as width and height pairs.
	 */
	static int[] getSupportedCameraResolutions( int cameraFacing )
	{
		Camera camera = Camera.open( findCamera( cameraFacing ) );
		try
		{
			List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
			int[] result = new int[sizes.size() * 2];
			for( int i = 0; i < sizes.size(); i++ )
			{
				result[2 * i] = sizes.get( i ).width;
				result[2 * i + 1] = sizes.get( i ).height;
			}
			return result;
		}
		finally
		{
			camera.release();
		}
	}

	@Override
	public void initialize( CaptureActivity activity, FrameLayout layout, int cameraFacing, int mode,
			int quality, int width, int height, boolean gray, int flash, boolean photoStamp )
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void release()
	{
	}

	@Override
	public void configureRecorder( MediaRecorder recorder )
	{
	}

	@Override
	public void afterRecorderPrepared( MediaRecorder recorder )
	{
	}

	@Override
	public boolean hasFlash()
	{
		return false;
	}

	@Override
	public void setFlashMode( int newFlashMode )
	{
	}

	@Override
	public void takePhoto()
	{
	}

	@Override
	public void switchCamera()
	{
	}

	@Override
	public boolean isReadyToCapture()
	{
		return false;
	}
}
