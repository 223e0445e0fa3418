/*
 * An engine view: a ViewGroup whose size comes from setBounds rather than from measuring, with
 * setBounds' x and y scrolling its content. onLayout keeps each UIView child at the size setBounds
 * stored. doSyncChildren makes the child list match the engine's array, and traceViews logs the
 * subtree.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view the engine creates and lays out: sized by setBounds, drawn by the engine or by a
 * drawDelegate.
 */
class UIView extends ViewGroup implements IView
{
	interface DrawDelegate
	{
		void draw( Canvas canvas, int width, int height, int tint, float opacity, int margin );
	}

	/**
	 * Shared by all views: when set, setBounds places a view about centerX and centerY instead of
	 * keeping its left and top.
	 */
	static boolean centerAnchored;
	static int layerType = View.LAYER_TYPE_NONE;
	static Paint layerPaint;

	long nativeHandle;
	float viewWidth;
	float viewHeight;
	float scrollX;
	float scrollY;
	float centerX;
	float centerY;

	DrawDelegate drawDelegate;
	int margin;
	int tint;
	float opacity = 1;

	UIView()
	{
		this( App.sActivity );
	}

	UIView( Context context )
	{
		super( context );
		setWillNotDraw( false );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		// Engine views keep the place their setBounds gave them; other children are laid out by
		// their owners.
		for( int i = 0; i < getChildCount(); i++ )
		{
			View child = getChildAt( i );
			if( child instanceof UIView )
			{
				UIView view = (UIView)child;
				// For example, a child at (10,20) with viewWidth 99.6 and viewHeight 40.2 is laid
				// out as (10,20,110,60).
				view.layout( view.getLeft(), view.getTop(), view.getLeft() + Math.round( view.viewWidth ),
						view.getTop() + Math.round( view.viewHeight ) );
			}
		}
	}

	@Override
	public void setBounds( float x, float y, float w, float h )
	{
		viewWidth = w;
		viewHeight = h;

		// About the centre when anchored there, e.g. centre (200,100) with w 100 and h 50 gives
		// left 150, top 75.
		int left = centerAnchored ? Math.round( centerX - w / 2 ) : getLeft();
		int top = centerAnchored ? Math.round( centerY - h / 2 ) : getTop();
		layout( left, top, left + Math.round( w ), top + Math.round( h ) );

		scrollX = x;
		scrollY = y;
		// x and y scroll the view's content; they do not move the view.
		scrollTo( Math.round( x ), Math.round( y ) );
	}

	@Override
	public void setVisible( boolean visible )
	{
		// INVISIBLE, unlike GONE, keeps the view's place in layout.
		setVisibility( visible ? VISIBLE : INVISIBLE );
	}

	@Override
	public void removeFromParent()
	{
		if( getParent() != null )
			( (ViewGroup)getParent() ).removeView( this );
	}

	@Override
	public void detachNative()
	{
		nativeHandle = 0;
	}

	@Override
	public void traceViews( int level )
	{
		StringBuilder indent = new StringBuilder();
		for( int i = 0; i < level; i++ )
			indent.append( "  " );
		// For example, level 1 with handle 31 logs "  UIView 1f ( 0, 0, 100, 50 )" for a 100 by 50
		// view at the origin.
		Utils.log( indent + getClass().getSimpleName() + " " + Long.toHexString( nativeHandle ) + " ( "
				+ getLeft() + ", " + getTop() + ", " + getWidth() + ", " + getHeight() + " )" );

		for( int i = 0; i < getChildCount(); i++ )
		{
			if( getChildAt( i ) instanceof IView )
				( (IView)getChildAt( i ) ).traceViews( level + 1 );
		}
	}

	@Override
	public void doSyncChildren( IView children[] )
	{
		for( int i = 0; i < children.length; i++ )
		{
			// Every entry must be a View, as the cast requires.
			View child = (View)children[i];
			// A child already at its index is left alone, so an unchanged array moves nothing.
			if( i < getChildCount() && getChildAt( i ) == child )
				continue;
			// Removing the child first lets addView take a view from another parent or from
			// further on in this one. For example, [A,C,B] synced to [A,B] moves B to index 1,
			// giving [A,B,C].
			if( child.getParent() != null )
				( (ViewGroup)child.getParent() ).removeView( child );
			addView( child, i );
		}

		// Then the extras at the end are removed: C above goes, leaving [A,B].
		while( getChildCount() > children.length )
		{
			View child = getChildAt( children.length );
			if( child instanceof IView )
				( (IView)child ).removeFromParent();
			else
				removeView( child );
		}
	}
}
