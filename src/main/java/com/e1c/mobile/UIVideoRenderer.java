/*
 * Shows a video track in a native-backed view through a single VideoSurface child. addVideoTrack
 * creates the surface on first use with the shared EGL context, records trackId and registers the
 * surface as a sink of that track from VideoTrackHolder. Hiding or detaching removes the sink and
 * releases the surface, and showing again rebuilds it from the stored trackId. setBounds and
 * setVideoMode place the surface with layoutVideo, which fits or stretches it within viewWidth by
 * viewHeight.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIVideoRenderer extends UIView {

    static int sRenderCount;

    private VideoSurface videoView;
    private int videoMode = 0;
    private int trackId = -1;

    private boolean mirror = false;


    @Keep
    public static IView create( long nativeHandle )
    {
        Utils.log( "UIVideoRenderer.create( " + Long.toHexString( nativeHandle ) + " )" );
        return new UIVideoRenderer( nativeHandle );
    }

    public UIVideoRenderer( long nativeHandle )
    {
        super( App.sActivity.getApplicationContext() );
        // Called before anything else; its return value is not kept.
        VideoTrackHolder.getInstance().getEglBase();

        this.nativeHandle = nativeHandle;
    }

    @Keep
    public void setVideoMode( int videoMode )
    {
        this.videoMode = videoMode;

        layoutVideo();
    }

    @Keep
    public void setMirror( boolean mirror )
    {
        this.mirror = mirror;

        if( videoView != null )
            videoView.setMirror( mirror );
    }

    @Keep
    public void addVideoTrack( long trackIdRef )
    {
        // The surface is built only when none is attached, so a later call just registers the sink
        // for the given track.
        if( getChildCount() == 0 )
        {
            videoView = new VideoSurface( App.sActivity.getApplicationContext() );
            videoView.init( VideoTrackHolder.getInstance().getEglBase().getEglBaseContext(), null );
            if( VideoTrackHolder.getInstance().isActiveTrack( (int)trackIdRef ) )
            {
                // The surface for the track reported active goes in the media overlay layer, above
                // other surfaces.
                videoView.setZOrderMediaOverlay( true );
            }

            addView( videoView );

            videoView.setMirror( mirror );
        }

        trackId = (int)trackIdRef;

        VideoTrack track = VideoTrackHolder.getInstance().getTrack( trackId );
        if( track != null )
            track.addSink( videoView );

        videoView.requestLayout();
    }

    @Override
    public void detachNative() {

        // One child means the surface exists; it is detached from the track before being released.
        if( getChildCount() == 1 )
        {
            removeSink();
            removeView( videoView );
            videoView.release();
            videoView = null;
        }

        super.detachNative();
    }

    @Override
    public void traceViews( int level )
    {

    }

    @Override
    public void doSyncChildren( IView children[] )
    {
    }

    @Override
    public void setVisible(boolean visible)
    {

        super.setVisible( visible );

        if( visible )
        {
            // trackId survives hiding, so showing again recreates the surface for the same track.
            if( trackId != -1 )
            {
                addVideoTrack( trackId );
            }
        }

        if( !visible && videoView != null )
        {
            removeSink();
            removeView( videoView );
            videoView.release();
            videoView = null;
        }
    }

    private void removeSink()
    {
        // The track stops handing frames to the surface about to be released.
        VideoTrack track = VideoTrackHolder.getInstance().getTrack( trackId );
        if( track != null )
            track.removeSink( videoView );
    }

    void layoutVideo()
    {
        if( videoView == null )
            return;

        Size videoSize = videoView.getFrameSize();

        // Mode 1 stretches the video over the whole view; otherwise keep the aspect ratio centered
        if ( videoSize != null && videoMode != 1 ) {

            // Example: 640x480 video in a 1000x500 view has ratio 1.33, below 2, so it fills the
            // height: width 666.67, left 167, laid out from 167 to 834.
            float videoRatio = ( 1.0f * videoSize.width / videoSize.height );
            float viewRatio = ( 1.0f * viewWidth / viewHeight );
            float height, width;
            int top = 0, left = 0;

            if ( videoRatio > viewRatio ) {
                width = viewWidth;
                height = viewWidth / videoRatio;
                top = Math.round ( ( viewHeight - height) / 2.0f );
                left = 0;
            }
            else
            {
                height = viewHeight;
                width = viewHeight * videoRatio;
                left = Math.round ( ( viewWidth - width) / 2.0f );
                top = 0;
            }
            videoView.layout( left , top, Math.round ( width ) + left, Math.round ( height ) + top );

        } else {
            // Mode 1, or no frame size yet, fills the whole view.
            videoView.layout( 0 , 0, Math.round ( viewWidth ), Math.round ( viewHeight ) );
        }

    }

    @Override
    public void setBounds( float x, float y, float w, float h ) {

        Utils.log( this + ".setBounds( " + x + ", " + y + ", " + w + ", " + h + " )" );

        // Layout is redone only when the size changes; the scroll below is applied on every call.
        if( viewWidth != w || viewHeight != h )
        {
            viewWidth = w;
            viewHeight = h;

            if( centerAnchored )
            {
                // Example: centerX 200 with width 100 gives left 150.
                int left = Math.round( centerX - w / 2 );
                int top = Math.round( centerY - h / 2 );

                layout( left, top, left + Math.round( w ), top + Math.round( h ) );

                if( getChildCount() > 0 )
                {
                    Utils.log( "mVideo.setBounds( " + w + ", " + h + " )" );
                    layoutVideo();
                    videoView.requestLayout();
                }
            }
            else
            {
                if (getChildCount() > 0)
                {
                    Utils.log("mVideo.setBounds( " + w + ", " + h + " )");
                    layoutVideo();
                    videoView.requestLayout();
                }
            }
        }

        scrollX = x;
        scrollY = y;
        scrollTo( Math.round( x ), Math.round( y ) );
    }

}
