/*
 * Takes a photo or feeds a recording through camera2 for CaptureActivity. initialize stores the
 * capture settings and opens the camera. Once the device has opened and CameraPreview has a
 * surface and size, startPreview builds a session of the preview surface plus either the JPEG
 * ImageReader or a MediaRecorder surface. takePhoto sends a still capture to the reader, whose
 * listener copies the JPEG and passes it to CameraOldImpl.writePhoto before the activity finishes.
 * closeCamera tears everything down on pause, release or a camera switch, and onResume reopens
 * only after opened has been cleared.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
			// The casts to long before multiplying keep large areas from overflowing int, and
			// signum turns the difference into -1, 0 or 1. Example: 4000x3000 against 1920x1080 is
			// 12000000 minus 2073600, which gives 1.
			return Long.signum( (long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight() );
		}
	}

	private CaptureActivity activity;
	private FrameLayout layout;
	private int cameraFacing;
	private int quality;
	private int width;
	private int height;
	private boolean gray;
	private int flash;
	private boolean photoStamp;

	/**
	 * The camera2 state and session callbacks and the reader listener are all delivered on the
	 * main looper through this handler.
	 */
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private String cameraId;
	/**
	 * Set before the asynchronous open completes and cleared by closeCamera; onResume reopens only
	 * while it is false.
	 */
	private boolean opened;
	private CameraDevice device;
	private CameraCaptureSession session;
	private CaptureRequest.Builder previewRequest;
	private CameraPreview preview;
	private ImageReader reader;
	/**
	 * True once a repeating preview request runs; takePhoto and afterRecorderPrepared clear it, so
	 * isReadyToCapture refuses a second capture.
	 */
	private boolean ready;

	private static CameraManager manager()
	{
		return (CameraManager)App.sActivity.getSystemService( Context.CAMERA_SERVICE );
	}

	private static CameraCharacteristics characteristics( String id ) throws CameraAccessException
	{
		return manager().getCameraCharacteristics( id );
	}

	/**
	 * The camera of a Camera.CameraInfo facing, or null.
	 */
	private static String findCamera( int cameraFacing ) throws CameraAccessException
	{
		// Maps the old Camera.CameraInfo facing to the camera2 lens value; any value other than
		// front is treated as back.
		int lens = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
				CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		for( String id : manager().getCameraIdList() )
		{
			Integer facing = characteristics( id ).get( CameraCharacteristics.LENS_FACING );
			// LENS_FACING may be absent, so null is skipped; the first matching id in list order
			// wins.
			if( facing != null && facing == lens )
				return id;
		}
		return null;
	}

	/**
	 * True when every camera has more than legacy camera2 support.
	 */
	static boolean isCamera2ApiSupported()
	{
		try
		{
			String[] ids = manager().getCameraIdList();
			for( String id : ids )
			{
				Integer level = characteristics( id ).get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL );
				if( level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY )
					return false;
			}
			// With no cameras the loop finds nothing to reject, yet the result is still false.
			return ids.length > 0;
		}
		catch( CameraAccessException | RuntimeException e )
		{
			return false;
		}
	}

	static boolean hasSeveralCameras() throws CameraAccessException
	{
		return manager().getCameraIdList().length > 1;
	}

	static boolean isSpecificDeviceCameraSupported( int cameraFacing ) throws CameraAccessException
	{
		return findCamera( cameraFacing ) != null;
	}

	/**
	 * The JPEG sizes as width and height pairs.
	 */
	static int[] getSupportedCameraResolutions( int cameraFacing ) throws CameraAccessException
	{
		StreamConfigurationMap map = characteristics( findCamera( cameraFacing ) ).get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
		Size[] sizes = map.getOutputSizes( ImageFormat.JPEG );
		int[] result = new int[sizes.length * 2];
		for( int i = 0; i < sizes.length; i++ )
		{
			result[2 * i] = sizes[i].getWidth();
			result[2 * i + 1] = sizes[i].getHeight();
		}
		return result;
	}

	@Override
	public void initialize( CaptureActivity activity, FrameLayout layout, int cameraFacing, int mode,
			int quality, int width, int height, boolean gray, int flash, boolean photoStamp )
	{
		this.activity = activity;
		this.layout = layout;
		this.cameraFacing = cameraFacing;
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.gray = gray;
		this.flash = flash;
		this.photoStamp = photoStamp;
		openCamera();
	}

	private void openCamera()
	{
		try
		{
			cameraId = findCamera( cameraFacing );
			// No camera faces the asked way, so the first listed camera is used.
			if( cameraId == null )
				cameraId = manager().getCameraIdList()[0];
			StreamConfigurationMap map = characteristics( cameraId ).get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );

			// The largest JPEG size is the default, and an exact match of the asked size in
			// landscape order replaces it. Example: width 1080 and height 1920 look for a
			// 1920x1080 output; if there is none, the largest size is captured and writePhoto
			// scales it later.
			Size picture = Collections.max( Arrays.asList( map.getOutputSizes( ImageFormat.JPEG ) ), new SizeComparator() );
			for( Size size : map.getOutputSizes( ImageFormat.JPEG ) )
				if( size.getWidth() == Math.max( width, height ) && size.getHeight() == Math.min( width, height ) )
					picture = size;
			// The reader holds one image, so each image must be closed before another can be
			// acquired.
			reader = ImageReader.newInstance( picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 1 );
			reader.setOnImageAvailableListener( new ImageReader.OnImageAvailableListener()
			{
				@Override
				public void onImageAvailable( ImageReader imageReader )
				{
					Image image = imageReader.acquireNextImage();
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					// The bytes are copied out before image.close, after which the plane's buffer
					// may no longer be used.
					byte[] jpeg = new byte[buffer.remaining()];
					buffer.get( jpeg );
					image.close();
					savePhoto( jpeg );
				}
			}, handler );

			// Index 0 makes the preview the first child, so the layout's other views draw above
			// it.
			preview = new CameraPreview( activity, this );
			preview.setSizes( map.getOutputSizes( SurfaceTexture.class ) );
			layout.addView( preview, 0, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER ) );

			// Set before openCamera's asynchronous result, so a resume that arrives before
			// onOpened does not open the camera a second time.
			opened = true;
			manager().openCamera( cameraId, new CameraDevice.StateCallback()
			{
				@Override
				public void onOpened( CameraDevice camera )
				{
					device = camera;
					// If CameraPreview has no surface or size yet, startPreview returns, and a
					// later onPreviewSizeChanged starts the preview.
					startPreview( null );
					activity.setControlsVisible( true );
				}

				@Override
				public void onDisconnected( CameraDevice camera )
				{
					camera.close();
					device = null;
				}

				@Override
				public void onError( CameraDevice camera, int error )
				{
					camera.close();
					device = null;
					activity.onCameraError( "Camera error " + error );
				}
			}, handler );
		}
		catch( CameraAccessException | RuntimeException e )
		{
			activity.onCameraError( e.getMessage() );
		}
	}

	void onPreviewSizeChanged()
	{
		startPreview( null );
	}

	/**
	 * A session of the preview and the photo reader, or of the preview and the recorder.
	 */
	private void startPreview( final MediaRecorder recorder )
	{
		// The session needs both the opened device and a preview surface with a chosen size, so
		// whichever of the two arrives last triggers it.
		if( device == null || !preview.isAvailable() || preview.getPreviewSize() == null )
			return;
		try
		{
			// A device runs one session at a time, so any old session is closed before the new one
			// is built.
			if( session != null )
				session.close();
			session = null;
			Size size = preview.getPreviewSize();
			SurfaceTexture texture = preview.getSurfaceTexture();
			// The texture's buffer is sized to the preview size that CameraPreview chose before a
			// Surface is made from it.
			texture.setDefaultBufferSize( size.getWidth(), size.getHeight() );
			Surface surface = new Surface( texture );

			// The record template is used while a recorder is attached, and the preview template
			// otherwise.
			previewRequest = device.createCaptureRequest( recorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD );
			previewRequest.addTarget( surface );
			// The session's second output is the photo reader by default; with a recorder it is
			// replaced, so no still can be taken while recording.
			List<Surface> surfaces = new ArrayList<>( Arrays.asList( surface, reader.getSurface() ) );
			if( recorder != null )
			{
				previewRequest.addTarget( recorder.getSurface() );
				surfaces.set( 1, recorder.getSurface() );
			}
			applyFlash( previewRequest );

			device.createCaptureSession( surfaces, new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured( CameraCaptureSession configured )
				{
					session = configured;
					try
					{
						// The repeating request keeps frames flowing to the preview, and to the
						// recorder when one is attached; recording resumes only once this
						// succeeds.
						session.setRepeatingRequest( previewRequest.build(), null, handler );
						ready = true;
						if( recorder != null )
							activity.resumeRecording();
					}
					catch( CameraAccessException e )
					{
						activity.onCameraError( e.getMessage() );
					}
				}

				@Override
				public void onConfigureFailed( CameraCaptureSession failed )
				{
					activity.onCameraError( "The camera session cannot be configured" );
				}
			}, handler );
		}
		catch( CameraAccessException e )
		{
			activity.onCameraError( e.getMessage() );
		}
	}

	void savePhoto( byte[] jpeg )
	{
		try
		{
			// The front-camera flag selects the rotation in writePhoto; any failure there ends the
			// activity with an error instead of a photo.
			CameraOldImpl.writePhoto( activity, jpeg, cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT, width,
					height, gray, photoStamp, quality );
			activity.finishWithPhoto();
		}
		catch( IOException | RuntimeException e )
		{
			activity.finishWithError( e.getMessage() );
		}
	}

	private void closeCamera()
	{
		// Clearing opened and ready first lets onResume reopen and keeps isReadyToCapture false.
		// The session, device, reader and preview view follow in that order, each set to null so
		// that a repeated call skips it.
		opened = false;
		ready = false;
		if( session != null )
		{
			session.close();
			session = null;
		}
		if( device != null )
		{
			device.close();
			device = null;
		}
		if( reader != null )
		{
			reader.close();
			reader = null;
		}
		if( preview != null )
		{
			layout.removeView( preview );
			preview = null;
		}
	}

	@Override
	public void onPause()
	{
		closeCamera();
	}

	@Override
	public void onResume()
	{
		// A camera closed by onPause is reopened with the stored settings and the current facing.
		if( !opened )
			openCamera();
	}

	@Override
	public void release()
	{
		closeCamera();
	}

	@Override
	public void configureRecorder( MediaRecorder recorder )
	{
		recorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
		recorder.setVideoSource( MediaRecorder.VideoSource.SURFACE );
		// CamcorderProfile takes an int id, so the camera2 string id is parsed. A quality above
		// zero picks the high profile, and zero or less picks the low one.
		recorder.setProfile( CamcorderProfile.get( Integer.parseInt( cameraId ),
				quality > 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW ) );
		// The video gets the same clockwise rotation that photos get.
		recorder.setOrientationHint( CameraOldImpl.clockwiseRotation( activity, cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ) );
	}

	@Override
	public void afterRecorderPrepared( MediaRecorder recorder )
	{
		// The session has to be rebuilt with the recorder surface, and ready stays false until
		// that new session runs.
		ready = false;
		startPreview( recorder );
	}

	@Override
	public boolean hasFlash()
	{
		try
		{
			// FLASH_INFO_AVAILABLE can be null, and comparing with Boolean.TRUE maps null to
			// false; an access error also gives false.
			return Boolean.TRUE.equals( characteristics( cameraId ).get( CameraCharacteristics.FLASH_INFO_AVAILABLE ) );
		}
		catch( CameraAccessException | RuntimeException e )
		{
			return false;
		}
	}

	private void applyFlash( CaptureRequest.Builder request )
	{
		// 1 forces the flash, 2 lets auto-exposure fire it, and any other value keeps
		// auto-exposure without flash.
		request.set( CaptureRequest.CONTROL_AE_MODE, flash == 1 ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH :
				flash == 2 ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON );
	}

	/**
	 * 0 off, 1 on, 2 auto.
	 */
	@Override
	public void setFlashMode( int newFlashMode )
	{
		flash = newFlashMode;
		// Without a session, the stored mode is applied when startPreview next builds the request.
		if( session == null )
			return;
		applyFlash( previewRequest );
		try
		{
			// Changing the builder does not alter a running request, so the repeating request is
			// sent again.
			session.setRepeatingRequest( previewRequest.build(), null, handler );
		}
		catch( CameraAccessException e )
		{
			activity.onCameraError( e.getMessage() );
		}
	}

	@Override
	public void takePhoto()
	{
		// Cleared, and the controls hidden, before capturing, so a second tap cannot start another
		// capture.
		ready = false;
		activity.setControlsVisible( false );
		try
		{
			// The still capture targets only the reader; its image reaches onImageAvailable and
			// then savePhoto.
			CaptureRequest.Builder request = device.createCaptureRequest( CameraDevice.TEMPLATE_STILL_CAPTURE );
			request.addTarget( reader.getSurface() );
			applyFlash( request );
			session.capture( request.build(), null, handler );
		}
		catch( CameraAccessException e )
		{
			activity.onCameraError( e.getMessage() );
		}
	}

	@Override
	public void switchCamera()
	{
		closeCamera();
		// Toggles between front and back; when the new facing has no camera, openCamera falls back
		// to the first listed one.
		cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
				Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		openCamera();
	}

	@Override
	public boolean isReadyToCapture()
	{
		// session is assigned only in onConfigured, so both checks are needed.
		return session != null && ready;
	}
}
