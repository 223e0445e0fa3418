// Stand-in for the ad service's banner sizes.
package com.google.android.gms.ads;

public final class AdSize {
    /** A standard banner, 320x50 dp. */
    public static final AdSize aiu = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
