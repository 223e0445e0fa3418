/*
 * Small helpers shared across the package: debug logging, app and device facts, an MD5 hex hash,
 * dp to pixel conversion, asset bitmaps, new file paths under the app's files folder, and the
 * screen's rotation and orientation. Several read App.sActivity, so they need a live activity.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils
{
	static void log( String message )
	{
		// Every message goes to logcat at debug level under one tag.
		Log.d( "Mobile", message );
	}

	static boolean isDebug( Context context )
	{
		return ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
	}

	static String getDeviceId( Context context )
	{
		return Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
	}

	/**
	 * Hex MD5 of the text, in lower case.
	 */
	static String hash( String text )
	{
		try
		{
			StringBuilder result = new StringBuilder();
			// getBytes uses the platform's default charset. Each byte prints as two hex digits,
			// for example -1 as ff and 10 as 0a, giving 32 characters in all.
			for( byte b : MessageDigest.getInstance( "MD5" ).digest( text.getBytes() ) )
				result.append( String.format( "%02x", b ) );
			return result.toString();
		}
		catch( NoSuchAlgorithmException e )
		{
			// When MD5 is unavailable, callers get an empty string rather than an exception.
			return "";
		}
	}

	static String getAppName( Context context )
	{
		return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
	}

	static int dpToPx( Context context, int dp )
	{
		// For example, 16 dp at density 2.625 is 42 px, rounded to the nearest pixel.
		return Math.round( dp * context.getResources().getDisplayMetrics().density );
	}

	static boolean isLandscape()
	{
		return App.sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	static Bitmap loadAssetBitmap( Context context, String path )
	{
		try( InputStream stream = context.getAssets().open( path ) )
		{
			// Data that is not an image decodes to null as well.
			return BitmapFactory.decodeStream( stream );
		}
		catch( IOException e )
		{
			log( "loadAssetBitmap( " + path + " ): " + e );
			return null;
		}
	}

	static int getScreenWidth()
	{
		return App.sActivity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A new file's path in the given folder under the app's files folder, e.g.
	 * files/multimedia/audio/1700000000000.m4a.
	 */
	static String createFilePath( String folder, String extension )
	{
		File dir = new File( App.sActivity.getFilesDir(), folder );
		// Creates any missing folders and leaves an existing one as it is.
		dir.mkdirs();
		// The name is the current time in milliseconds plus the extension, which must include its
		// own dot.
		return new File( dir, System.currentTimeMillis() + extension ).getAbsolutePath();
	}

	/**
	 * The display rotation, Surface.ROTATION_0 to Surface.ROTATION_270 (0 to 3).
	 */
	static int getRotation()
	{
		return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
	}

	static boolean isNaturalOrientationPortrait()
	{
		DisplayMetrics metrics = App.sActivity.getResources().getDisplayMetrics();
		// A square display counts as portrait.
		boolean portrait = metrics.heightPixels >= metrics.widthPixels;
		int rotation = getRotation();
		// For example, a tablet held portrait at ROTATION_90 gives false: rotated 90 means a
		// natural landscape device.
		return ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) == portrait;
	}

	/**
	 * The ActivityInfo.SCREEN_ORIENTATION_* constant of the current display.
	 */
	static int getScreenOrientation()
	{
		boolean naturalPortrait = isNaturalOrientationPortrait();
		switch( getRotation() )
		{
			case Surface.ROTATION_90:
				// For example, a phone at ROTATION_90 is LANDSCAPE, while a natural-landscape
				// tablet at 90 is REVERSE_PORTRAIT.
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			default:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}
}
