/*
 * Hosts a banner AdView inside a native-backed view and reports ad state to native code through
 * NativeOnAdViewStatusChanged. doADSync stores the target size and ad unit id and requests an ad
 * once both are known. requestNewAd sets the unit id, builds the request and installs a listener
 * that, on load, centres the ad in the requested area and adds it as a child. Activity lifecycle
 * callbacks pause, resume, destroy or recreate the AdView, and detachNative unregisters the
 * listener and destroys it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView implements App.ActivityListener
{
    AdView adView;
    String adUnitId;
    int adWidth;
    int adHeight;

    /**
     * Set when a new size arrives; the next layout after a load then sends status 3 once.
     */
    boolean pendingStatusNotify;

    native void NativeOnAdViewStatusChanged( long nativeContext, int status );

    @Override
    public void detachNative()
    {
        App.sActivity.removeActivityListener( this );
        destroyAdView();
        super.detachNative();
    }

    @Keep
    public static IView create( long nativeHandle )
    {
        return new UIAdView( nativeHandle );
    }

    public UIAdView( long nativeHandle )
    {
        this.nativeHandle = nativeHandle;
        // Keeps focus from moving into the ad's own views.
        setDescendantFocusability( FOCUS_BLOCK_DESCENDANTS );
        createAdView();
        App.sActivity.addActivityListener( this );
        pendingStatusNotify = false;
    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onStart()
    {
        if( adView != null )
        {
            adView.resume();
        }
    }

    @Override
    public void onStop()
    {
        if( adView != null )
        {
            adView.pause();
        }
    }

    @Override
    public void onDestroy()
    {
        if( adView != null )
        {
            removeView( adView );
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onRecreate(){

        createAdView();
        // Re-requests only when a unit id and a positive width were already synced.
        if( adUnitId != null && adWidth > 0 )
        {
            requestNewAd();
        }
    }

    private void createAdView()
    {
        // Each call replaces the previous AdView, removing it from this view first.
        destroyAdView();
        adView = new AdView( App.sActivity );
        adView.setAdSize( AdSize.aiu );
    }

    private void destroyAdView()
    {
        if( adView != null )
        {
            removeView( adView );
            adView.destroy();
            adView = null;
        }
    }

    private void layoutAdView()
    {
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();

        // The display width caps the ad's width and its height is left free; the ad's size comes
        // from this measure.
        adView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ),
                MeasureSpec.makeMeasureSpec( h, MeasureSpec.UNSPECIFIED ));

        // Center the measured ad inside the requested area
        int aw = adView.getMeasuredWidth();
        int ah = adView.getMeasuredHeight();
        // Example: adWidth 400 and a 320-wide ad give x 40; an ad wider than the area sits at x 0.
        int x = Math.max((adWidth-aw)/2, 0);
        int y = Math.max((adHeight-ah)/2, 0);
        adView.layout(x,y,x+aw,y+ah);

        if( pendingStatusNotify )
        {
            NativeOnAdViewStatusChanged( nativeHandle, 3 );
            pendingStatusNotify = false;
        }
    }

    @Keep
    public void doADSync( String adUnitId, boolean bSizeSet, int adWidth, int adHeight )
    {
        if( bSizeSet )
        {
            this.adWidth = adWidth;
            this.adHeight = adHeight;

            pendingStatusNotify = true;
        }

        if( adUnitId != null )
        {
            // A unit id is applied only to an AdView that has none, so a new id needs a fresh
            // AdView.
            if( this.adUnitId != null )
            {
                createAdView();
            }

            this.adUnitId = adUnitId;

            // Without a positive width the request waits, and a later size-only sync does not
            // trigger it.
            if( this.adWidth > 0 )
            {
                requestNewAd();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    @Keep
    public void requestNewAd()
    {
        // A call while a load is in progress does nothing.
        if( !this.adView.isLoading() )
        {
            if( adView.getAdUnitId() == null )
            {
                String adUnitId = this.adUnitId;

                // Debug builds swap in a fixed unit id and register test devices, including one
                // derived from this device's id.
                if( Utils.isDebug( App.sActivity ) )
                {
                    adUnitId = "ca-app-pub-3940256099942544/6300978111";
                }

                adView.setAdUnitId( adUnitId );
            }

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            if( Utils.isDebug( App.sActivity ) )
            {
                adRequestBuilder.addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" );
                String deviceId = Utils.getDeviceId( App.sActivity );
                adRequestBuilder.addTestDevice( Utils.hash( deviceId ).toUpperCase() );
            }

            // A fresh listener is installed for every request.
            adView.setAdListener( new AdListener()
            {

            	@Override
            	public void onAdClicked()
            	{
            		Utils.log( "onAdClicked" );
            	}

            	@Override
            	public void onAdImpression()
            	{
            		Utils.log( "onAdImpression" );
            	}

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    NativeOnAdViewStatusChanged( nativeHandle, 0 );
                }

                @Override
                public void onAdLoaded()
                {
                    NativeOnAdViewStatusChanged( nativeHandle, 2 );

                    layoutAdView();

                    // The AdView is added once; later loads only lay it out again.
                    if( getChildCount() == 0 )
                    {
                        addView( adView );
                    }

                }

                @Override
                public void onAdOpened()
                {
                    NativeOnAdViewStatusChanged( nativeHandle, 3 );
                    Utils.log( "onAdOpened" );
                }

                @Override
                public void onAdClosed()
                {
                    NativeOnAdViewStatusChanged( nativeHandle, 0 );
                    Utils.log( "onAdClosed" );
                }
            } );

            adView.loadAd( adRequestBuilder.build() );
        }
    }

}
