// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// A result point: UH and UI are its x and y.
package com.google.zxing;

public class o extends ResultPoint {
    public o(float x, float y) {
        super(x, y);
    }

    public final float UH() {
        return getX();
    }

    public final float UI() {
        return getY();
    }

    /** The distance between two points. */
    public static float a(o pattern1, o pattern2) {
        return ResultPoint.distance(pattern1, pattern2);
    }

    /** Orders three points as bottom-left, top-left, top-right. */
    public static void a(o[] patterns) {
        ResultPoint.orderBestPatterns(patterns);
    }

    public static o[] of(ResultPoint[] points) {
        o[] result = new o[points.length];
        for (int n = 0; n < points.length; n++) result[n] = new o(points[n].getX(), points[n].getY());
        return result;
    }
}
