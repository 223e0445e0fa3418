/*
 * Checks the camera and microphone permissions once per process and requests any that are missing
 * in one call through the current App activity.
 */
package com.e1c.mobile;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks once for the permissions that capture needs and that are not yet granted.
 */
class DeviceToolsManager
{
	private static boolean initialized;

	static void ensureInitialized()
	{
		// Without an activity nothing is marked, so a later call tries again.
		if( initialized || App.sActivity == null )
			return;
		// Marked before requesting, so a refusal is not asked about again in this process.
		initialized = true;

		List<String> missing = new ArrayList<>();
		for( String permission : new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO } )
		{
			if( App.sActivity.checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED )
				missing.add( permission );
		}

		if( !missing.isEmpty() )
			App.sActivity.requestPermissions( missing.toArray( new String[0] ), 0 );
	}
}
