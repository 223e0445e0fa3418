/*
 * Takes a photo or prepares a recording through the older android.hardware.Camera API for
 * CaptureActivity. It also holds writePhoto and clockwiseRotation, which the camera2 controller
 * calls as well. openCamera opens the camera of the asked facing, sets display orientation,
 * picture size and flash, adds a SurfaceView whose creation attaches the preview, and starts
 * AutoFocusManager. takePhoto's JPEG callback runs writePhoto, which rotates, scales, greys,
 * stamps and compresses the picture into the activity's stream. closeCamera releases focus, camera
 * and view on pause, release or a switch, and onResume reopens while camera is null.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Capture through android.hardware.Camera, with AutoFocusManager keeping the focus.
 */
class CameraOldImpl implements CaptureActivity.CameraController, SurfaceHolder.Callback
{
	private CaptureActivity activity;
	private FrameLayout layout;
	private int cameraFacing;
	private int quality;
	private int width;
	private int height;
	private boolean gray;
	private int flash;
	private boolean photoStamp;

	private Camera camera;
	private int cameraId;
	private SurfaceView preview;
	private AutoFocusManager autoFocus;
	private boolean ready;

	/**
	 * Returns the index of the first camera with the asked facing, or -1 when no camera has it.
	 */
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
		// The camera is opened only long enough to read its picture sizes; finally releases it
		// even if the reading fails.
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

	/**
	 * The camera rotation clockwise, as Matrix.postRotate and MediaRecorder.setOrientationHint take
	 * it: getCameraRotation gives it counter-clockwise.
	 */
	static int clockwiseRotation( CaptureActivity activity, boolean frontCamera )
	{
		// Example: a counter-clockwise 90 gives 270, and 0 gives 0 because of the final modulo.
		return ( 360 - activity.getCameraRotation( frontCamera ) ) % 360;
	}

	/**
	 * Applies the capture settings to a JPEG and writes it to the engine's stream: rotated, scaled
	 * to the asked size in its own orientation, grey and stamped when asked, at the asked quality.
	 */
	static void writePhoto( CaptureActivity activity, byte[] jpeg, boolean frontCamera, int width, int height,
			boolean gray, boolean photoStamp, int quality ) throws IOException
	{
		// decodeByteArray returns null for data it cannot decode, and that case is reported as an
		// IOException.
		Bitmap photo = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( photo == null )
			throw new IOException( "The camera gave no picture" );

		Matrix matrix = new Matrix();
		matrix.postRotate( clockwiseRotation( activity, frontCamera ) );
		// Filtering smooths the rotated pixels; rotating first makes the orientation check below
		// see the upright picture.
		photo = Bitmap.createBitmap( photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true );
		// Unless both the asked width and height are positive, the photo keeps the size the camera
		// gave.
		if( width > 0 && height > 0 )
		{
			// The asked size in the photo's own orientation.
			boolean swap = ( photo.getHeight() > photo.getWidth() ) != ( height > width );
			// Example: a rotated 3000x4000 portrait photo and an asked 1920x1080 differ in
			// orientation, so swap is true and the photo is scaled to 1080x1920.
			photo = Bitmap.createScaledBitmap( photo, swap ? height : width, swap ? width : height, true );
		}

		// A Canvas needs a mutable bitmap, so the photo is copied into a mutable ARGB_8888 one.
		Bitmap result = photo.copy( Bitmap.Config.ARGB_8888, true );
		Canvas canvas = new Canvas( result );
		if( gray )
		{
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation( 0 );
			Paint paint = new Paint();
			paint.setColorFilter( new ColorMatrixColorFilter( grey ) );
			// Drawing the colour photo over the copy through a zero-saturation filter replaces
			// every pixel with its grey.
			canvas.drawBitmap( photo, 0, 0, paint );
		}
		if( photoStamp )
		{
			// The stamp text comes from the activity; when there is none, the picture is left
			// unstamped.
			String stamp = activity.getPhotoStamp();
			if( stamp != null )
			{
				Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
				paint.setColor( Color.YELLOW );
				// The text size is a twentieth of the height, and at least 12. Example: a
				// 1920-high picture gets 96, so the right-aligned text ends 48 pixels in from the
				// right edge and its baseline sits 48 pixels above the bottom.
				paint.setTextSize( Math.max( 12, result.getHeight() / 20 ) );
				paint.setTextAlign( Paint.Align.RIGHT );
				canvas.drawText( stamp, result.getWidth() - paint.getTextSize() / 2, result.getHeight() - paint.getTextSize() / 2, paint );
			}
		}

		OutputStream stream = activity.getStream();
		if( stream == null )
			throw new IOException( "No stream for the photo" );
		try
		{
			// A quality outside 1 to 100 falls back to 90; the stream is closed in finally whether
			// or not compress succeeds.
			result.compress( Bitmap.CompressFormat.JPEG, quality > 0 && quality <= 100 ? quality : 90, stream );
		}
		finally
		{
			stream.close();
		}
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
		cameraId = findCamera( cameraFacing );
		// No camera faces the asked way, so camera 0 is used.
		if( cameraId == -1 )
			cameraId = 0;
		try
		{
			// Camera.open throws a RuntimeException when the camera cannot be opened; the error is
			// reported and nothing else is set up.
			camera = Camera.open( cameraId );
		}
		catch( RuntimeException e )
		{
			camera = null;
			activity.onCameraError( "Camera " + cameraId + " cannot be opened: " + e.getMessage() );
			return;
		}

		camera.setDisplayOrientation( displayOrientation() );
		Camera.Parameters parameters = camera.getParameters();
		// The picture size is set only on an exact match in landscape order: width 1080 and height
		// 1920 match 1920x1080. Otherwise the camera keeps its default size and writePhoto scales
		// later.
		for( Camera.Size size : parameters.getSupportedPictureSizes() )
			if( size.width == Math.max( width, height ) && size.height == Math.min( width, height ) )
			{
				parameters.setPictureSize( size.width, size.height );
				camera.setParameters( parameters );
			}
		// Applied here because hasFlash reads the parameters of the opened camera.
		setFlashMode( flash );

		preview = new SurfaceView( activity );
		// The callback attaches the camera's preview once the surface is created.
		preview.getHolder().addCallback( this );
		layout.addView( preview, 0, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT ) );
		camera.startPreview();
		// Focus management starts only after the preview runs.
		autoFocus = new AutoFocusManager( camera );
		ready = true;
		activity.setControlsVisible( true );
	}

	// Like the scanner's camera: the front camera's orientation is mirrored.
	private int displayOrientation()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo( cameraId, info );
		// Utils.getRotation's quarter turns become degrees.
		int degrees = Utils.getRotation() * 90;
		if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
			return ( 360 - ( info.orientation + degrees ) % 360 ) % 360;
		return ( info.orientation - degrees + 360 ) % 360;
	}

	private void closeCamera()
	{
		ready = false;
		// Autofocus is stopped before the camera it drives is released, and the preview is stopped
		// before release.
		if( autoFocus != null )
		{
			autoFocus.stop();
			autoFocus = null;
		}
		if( camera != null )
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if( preview != null )
		{
			layout.removeView( preview );
			preview = null;
		}
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		try
		{
			// camera is null when opening failed, and the surface is then left without a preview.
			if( camera != null )
				camera.setPreviewDisplay( holder );
		}
		catch( IOException e )
		{
			activity.onCameraError( e.getMessage() );
		}
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
	{
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
	}

	@Override
	public void onPause()
	{
		closeCamera();
	}

	@Override
	public void onResume()
	{
		// A null camera means a pause closed it or opening failed, so opening is tried again.
		if( camera == null )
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
		// Unlocking lets MediaRecorder take the camera and must precede setCamera. Both sources
		// are set before setProfile, which sets the output format and encoders.
		camera.unlock();
		recorder.setCamera( camera );
		recorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
		recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
		recorder.setProfile( CamcorderProfile.get( cameraId, quality > 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW ) );
		recorder.setOrientationHint( clockwiseRotation( activity, cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ) );
	}

	@Override
	public void afterRecorderPrepared( MediaRecorder recorder )
	{
		// The recorder reads frames from the camera directly, so nothing is rebuilt and recording
		// resumes at once.
		activity.resumeRecording();
	}

	@Override
	public boolean hasFlash()
	{
		List<String> modes = camera != null ? camera.getParameters().getSupportedFlashModes() : null;
		// Flash counts as present only when FLASH_MODE_ON is supported; a null camera or a null
		// mode list gives false.
		return modes != null && modes.contains( Camera.Parameters.FLASH_MODE_ON );
	}

	/**
	 * 0 off, 1 on, 2 auto.
	 */
	@Override
	public void setFlashMode( int newFlashMode )
	{
		flash = newFlashMode;
		// The mode is stored even without flash, and openCamera applies it again on the next open.
		if( !hasFlash() )
			return;
		Camera.Parameters parameters = camera.getParameters();
		// 0 is off, 1 is on, and any other value is auto.
		parameters.setFlashMode( newFlashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF :
				newFlashMode == 1 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_AUTO );
		camera.setParameters( parameters );
	}

	@Override
	public void takePhoto()
	{
		ready = false;
		activity.setControlsVisible( false );
		// Only the JPEG callback is given; there is no shutter or raw callback.
		camera.takePicture( null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken( byte[] data, Camera camera )
			{
				try
				{
					writePhoto( activity, data, cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT, width, height,
							gray, photoStamp, quality );
					activity.finishWithPhoto();
				}
				catch( IOException | RuntimeException e )
				{
					activity.finishWithError( e.getMessage() );
				}
			}
		} );
	}

	@Override
	public void switchCamera()
	{
		closeCamera();
		// When the toggled facing has no camera, openCamera falls back to camera 0.
		cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
				Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		openCamera();
	}

	@Override
	public boolean isReadyToCapture()
	{
		return camera != null && ready;
	}
}
