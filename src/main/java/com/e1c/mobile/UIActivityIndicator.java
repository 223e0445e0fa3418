/*
 * Draws a 12-spoke activity indicator whose properties are pushed from native code through
 * doAISync. In progress mode, the spokes up to the progress fraction are drawn. In animating mode,
 * a main-looper Handler runs this object every 50 ms; each tick fades every spoke, lights the next
 * one, turns the wheel at a slowing speed and invalidates. The spokeAlphas array is shared by
 * these ticks, doAISync and onDraw.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
    float angle;
    float angularVelocity;
    int color;
    float strokeWidth;
    boolean reversed;
    boolean pendingStart;
    boolean animating;

    float progress;
    float progressRange = 1;

    Handler handler;
    int spokeAlphas[] = new int[12];
    int nextSpoke = 0;

    /**
     * One Paint shared by all indicators, created on the first doAISync; onDraw uses it without
     * checking.
     */
    static Paint sPaint = null;

    @Keep
    public static IView create(long nativeHandle) {
        return new UIActivityIndicator(nativeHandle);
    }

    @Keep
    public UIActivityIndicator(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        spokeAlphas[0] = 255;
    }

    @Keep
    public void doAISync(boolean bStrokeWidthSet, float nStrokeWidth,
                              boolean bProgressSet, float nProgress, float progressRange,
                              boolean bAnimatingSet, boolean bAnimating,
                              boolean bReversedSet, boolean bReversed,
                              boolean bColorSet, int nColor) {
        if (sPaint == null) {
            sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sPaint.setStyle(Paint.Style.STROKE);
            sPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (bStrokeWidthSet) {
            this.strokeWidth = nStrokeWidth;
        }

        if (bColorSet) {
            this.color = nColor;
        }

        if (bReversedSet) {
            this.reversed = bReversed;
        }

        // Applied before progress so the progress branch sees the new animating state; stopping
        // also zeroes every alpha.
        if (bAnimatingSet) {
            setAnimating(bAnimating);
        }

        if (bProgressSet) {
            this.progress = nProgress;
            this.progressRange = progressRange;

            if (!animating) {
                // Example: progress 0.5 of range 1 gives index 5 and lights spoke 5. Spokes lit
                // earlier stay at 255 until animation is stopped.
                int index = (int) (progress * 11 / progressRange);
                spokeAlphas[index] = 255;
            } else if (progress <= 0) {
                spokeAlphas[0] = 255;
            }
        }

        invalidate();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (animating) {
            // A repeated start drops the queued tick before posting a new one, so only one tick
            // chain runs.
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            else
                handler.removeCallbacks(this);

            handler.postDelayed(this, 50);
            nextSpoke = 0;
            angle = (!reversed ? 0 : (float) Math.PI);
            angularVelocity = (float) Math.PI / 30;
            // Holds back the first tick's changes until onDraw has drawn the reset state.
            pendingStart = true;
        } else {
            if (handler != null) {
                handler.removeCallbacks(this);
                handler = null;
            }
            angle = (!reversed ? 0 : (float) Math.PI);
            angularVelocity = 0;
            for (int i = 0; i < 12; i++)
                spokeAlphas[i] = 0;
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Spokes run from a quarter to a half of this radius. Angle 0 points straight up, and PI,
        // used when reversed, points straight down.
        float radius = Math.min(viewWidth, viewHeight) - strokeWidth;
        float radius1 = radius / 4;
        float radius2 = radius / 2;
        float cx = viewWidth / 2;
        float cy = viewHeight / 2;

        // While animating all spokes are drawn; otherwise only as many as the progress covers
        int segmentCount = animating ? 12 : (int) (progress * 11 / progressRange) + 1;

        sPaint.setStrokeWidth(strokeWidth);

        for (int i = 0; i < segmentCount; i++) {
            double f = angle + i * ((float) Math.PI / 6);

            int alpha = spokeAlphas[i];
            // Keeps the RGB bits of color and replaces its alpha with the spoke's.
            color = (alpha << 24) + (color & 0xFFFFFF);

            sPaint.setColor(color);

            canvas.drawLine(
                cx + (float) Math.sin(f) * radius1, cy - (float) Math.cos(f) * radius1,
                cx + (float) Math.sin(f) * radius2, cy - (float) Math.cos(f) * radius2, sPaint);
        }

        pendingStart = false;
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
        setAnimating(false);
    }

    @Override
    public void run() {
        if (!pendingStart) {
            for (int i = 0; i < 12; i++)
                spokeAlphas[i] = Math.max(0, spokeAlphas[i] - 20);

            spokeAlphas[nextSpoke] = 255;
            nextSpoke = (nextSpoke + 1) % 12;
            angle += angularVelocity;
            // Speed starts at PI/30 and drops by PI/720 per tick, so rotation stops after 24
            // ticks, about 1.2 s.
            angularVelocity = Math.max(0, angularVelocity - (float) Math.PI / 720);

            postInvalidate();
        }

        // Rescheduled while the handler exists; setAnimating(false) nulls it, which ends the
        // chain.
        if (handler != null)
            handler.postDelayed(this, 50);
    }

    @Keep
    public void syncHourglassAI(boolean bAnimatingSet, boolean bAnimating) {
        if (bAnimatingSet)
            setAnimating(bAnimating);

        invalidate();
    }
}
