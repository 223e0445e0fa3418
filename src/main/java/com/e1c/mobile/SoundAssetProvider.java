/*
 * A content provider that only opens files. openAssetFile maps a URI's path onto one of the app's
 * assets, while each query, insert, update, delete or type request returns null or 0.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the notification sounds: content://<package>.soundasset/<path> opens the asset at that
 * path.
 */
public class SoundAssetProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile( Uri uri, String mode ) throws FileNotFoundException
	{
		try
		{
			// The leading slash is dropped because asset names are relative: /sounds/a.wav opens
			// sounds/a.wav. openFd also fails for assets stored compressed.
			return getContext().getAssets().openFd( uri.getPath().substring( 1 ) );
		}
		catch( IOException e )
		{
			// Every asset failure reaches the caller as FileNotFoundException, the only checked
			// exception this method may throw.
			throw new FileNotFoundException( uri + ": " + e.getMessage() );
		}
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		// No table is served, so a query returns no cursor.
		return null;
	}

	@Override
	public String getType( Uri uri )
	{
		return null;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		return null;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		return 0;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return 0;
	}
}
