package com.e1c.mobile;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.util.Size;
import android.widget.FrameLayout;

import java.util.Comparator;

/**
 * Capture through camera2, with CameraPreview showing the preview.
 */
class CameraNewImpl implements CaptureActivity.CameraController
{
	/**
	 * Orders sizes by area.
	 */
	static class SizeComparator implements Comparator<Size>
	{
		@Override
		public int compare( Size lhs, Size rhs )
		{
			return Long.signum( (long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight() );
		}
	}

	/**
	 * True when every camera has more than legacy camera2 support.
	 */
	static boolean isCamera2ApiSupported()
	{
		try
		{
			CameraManager manager = (CameraManager)App.sActivity.getSystemService( Context.CAMERA_SERVICE );
			String[] ids = manager.getCameraIdList();
			for( String id : ids )
			{
				Integer level = manager.getCameraCharacteristics( id ).get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL );
				if( level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY )
					return false;
			}
			return ids.length > 0;
		}
		catch( CameraAccessException | RuntimeException e )
		{
			return false;
		}
	}

	void onPreviewSizeChanged()
	{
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
