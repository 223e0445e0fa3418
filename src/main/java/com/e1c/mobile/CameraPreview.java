/*
 * Sizes a TextureView to a camera preview: it picks a preview size from the supported sizes, then
 * scales the view to keep that preview's aspect ratio. setSizes or setPreviewSizes stores the
 * candidates and registers the surface listener. When the surface becomes available or resizes,
 * onSurfaceSizeChanged chooses a size if none is set, computes layoutSize, requests a layout and
 * notifies the CameraNewImpl callback, and onMeasure then reports layoutSize. Nulling layoutSize,
 * on surface destroy or new sizes, is what lets the next surface event recompute.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener
{
	private Point layoutSize;
	private Size previewSize;
	private Size[] supportedSizes;
	private int surfaceWidth, surfaceHeight;
	private CameraNewImpl callback;

	public CameraPreview( Context context, CameraNewImpl callback)
	{
		super( context );
		this.callback = callback;
	}

	void onSurfaceSizeChanged( int w, int h )
	{
		// Runs once per reset: after layoutSize is set, later size changes are ignored until
		// something nulls it again.
		if( layoutSize == null )
		{
			surfaceWidth = w;
			surfaceHeight = h;

			// A size already picked by setPreviewSizes is kept; only setSizes or a destroyed
			// surface leaves it null here.
			if( previewSize == null )
			{
				previewSize = chooseOptimalSize( supportedSizes, w, h );
			}

			layoutSize = computeLayoutSize( previewSize, w, h );

			requestLayout();
			callback.onPreviewSizeChanged();
		}
	}


    // Scales the preview so that it fits into the surface, keeping the camera aspect ratio
    Point computeLayoutSize(Size previewSize, int surfaceWidth, int surfaceHeight)
    {
        // The variables start swapped (height takes the width) and are swapped back when preview
        // and surface orientations disagree. Trace: a 1280x720 preview on a 1080x1920 surface
        // swaps back to width 1280 and height 720; k1=1920/1280=1.5 and k2=1080/720=1.5, so the
        // preview scales to 1920x1080 and is returned as 1080x1920.
        float cameraHeight = previewSize.getWidth();
        float cameraWidth = previewSize.getHeight();

        if ((cameraWidth < cameraHeight && surfaceHeight > surfaceWidth) || (cameraWidth > cameraHeight && surfaceHeight < surfaceWidth))
        {
            cameraHeight = previewSize.getHeight();
            cameraWidth = previewSize.getWidth();
        }

        float k1 = (float) surfaceHeight / cameraWidth;
        float k2 = (float) surfaceWidth / cameraHeight;

        // Keeps the smaller factor so both sides fit inside the surface; a 1080x2000 surface would
        // give k1=1.5625 and k2=1.5, so 1.5 is used.
        if (!(k1 < k2))
            k1 = k2;

        cameraWidth *= k1;
        cameraHeight *= k1;

        Point layoutSize = new Point();

        // x always gets the smaller scaled side and y the larger.
        if (cameraWidth < cameraHeight)
        {
            layoutSize.x = (int) cameraWidth;
            layoutSize.y = (int) cameraHeight;
        }
        else
        {
            layoutSize.x = (int) cameraHeight;
            layoutSize.y = (int) cameraWidth;
        }


        return layoutSize;

    }

    Size chooseOptimalSize(Size[] sizes, int surfaceWidth, int surfaceHeight)
    {
        int WIDTH_MAX = 1920;
        int HEIGHT_MAX = 1080;
        boolean surfaceVertical = surfaceWidth < surfaceHeight;
        // Ratios are short side over long side, so they ignore orientation; sizes beyond 1920 wide
        // or 1080 high are skipped.
        float surfaceRatio = surfaceVertical ? (float)surfaceWidth / surfaceHeight : (float)surfaceHeight / surfaceWidth;
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();

        float smallestDiff = Float.MAX_VALUE;
        for (Size size : sizes)
        {
            if (size.getWidth() <= WIDTH_MAX && size.getHeight() <= HEIGHT_MAX)
            {
                float previewRatio = size.getWidth() < size.getHeight() ? (float)size.getWidth() / size.getHeight() : (float)size.getHeight() / size.getWidth();
                float diff = Math.abs(surfaceRatio - previewRatio);
                if (diff < smallestDiff)
                    smallestDiff = diff;
            }
        }


        // Keeps only sizes tied for the best ratio and splits them by whether they cover the
        // surface, directly or rotated, with a side at the cap counting as covering. On a
        // 1080x1920 surface, 1920x1080 covers when rotated and 1280x720 does not.
        for (Size size : sizes)
        {
            if (size.getWidth() <= WIDTH_MAX && size.getHeight() <= HEIGHT_MAX)
            {
                boolean previewVertical = size.getWidth() < size.getHeight();
                float previewRatio = previewVertical ? (float)size.getWidth() / size.getHeight() : (float)size.getHeight() / size.getWidth();
                float diff = Math.abs(surfaceRatio - previewRatio);
                if (diff == smallestDiff)
                {
                    if (surfaceVertical == previewVertical && (size.getWidth() >= surfaceWidth || size.getWidth() >= WIDTH_MAX) && (size.getHeight() >= surfaceHeight || size.getHeight() >= HEIGHT_MAX))
                    {
                        bigEnough.add(size);
                    }
                    else if ((size.getWidth() >= surfaceHeight || size.getWidth() >= HEIGHT_MAX) && (size.getHeight() >= surfaceWidth || size.getHeight() >= WIDTH_MAX))
                    {
                        bigEnough.add(size);
                    }
                    else
                    {
                        notBigEnough.add(size);
                    }
                }
            }
        }

        // Prefers the smallest covering size, else the largest non-covering one by SizeComparator,
        // then the first size within the cap, and finally sizes[0], so an empty array throws.
        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new CameraNewImpl.SizeComparator());
        else if (notBigEnough.size() > 0)
            return Collections.max(notBigEnough, new CameraNewImpl.SizeComparator());
        else
        {
            for (Size size : sizes)
            {
                if (size.getWidth() <= WIDTH_MAX && size.getHeight() <= HEIGHT_MAX)
                    return size;
            }
        }

        return sizes[0];
    }

	public void setPreviewSizes( Size[] supportedSizes, Size previewSize )
	{
		this.supportedSizes = supportedSizes;
		// The given size serves only as the target for chooseOptimalSize; the stored size is that
		// choice.
		this.previewSize = chooseOptimalSize( supportedSizes, previewSize.getWidth(), previewSize.getHeight() );
		this.layoutSize = null;

		setSurfaceTextureListener( this );
	}

	public Size getPreviewSize()
	{
		return previewSize;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		int width = layoutSize == null ? MeasureSpec.getSize( widthMeasureSpec ) : layoutSize.x;
		int height = layoutSize == null ? MeasureSpec.getSize( heightMeasureSpec ) : layoutSize.y;

		setMeasuredDimension( width, height );
	}

	@Override
	public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
	{
		onSurfaceSizeChanged( width, height );
	}

	@Override
	public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
	{
		// Clearing both makes the next onSurfaceTextureAvailable choose again; returning true lets
		// the view release the texture.
		previewSize = null;
		layoutSize = null;

		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
	{
		onSurfaceSizeChanged( width, height );
	}

	@Override
	public void onSurfaceTextureUpdated( SurfaceTexture surface )
	{

	}

	public void prepare()
	{
		// Replays the last known surface size, which changes nothing unless layoutSize was
		// cleared.
		if( isAvailable() )
		{
			onSurfaceSizeChanged( surfaceWidth, surfaceHeight );
		}
	}

	public void setSizes( Size[] supportedSizes )
	{
		this.supportedSizes = supportedSizes;
		previewSize = null;
		layoutSize = null;

		setSurfaceTextureListener( this );
	}
}
