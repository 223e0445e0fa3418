// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// A bit matrix: SN its width, SO its height, aG(x, y) a bit.
package com.google.zxing.b;

import com.google.zxing.common.BitMatrix;

public final class b_2 {
    public final BitMatrix matrix;

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
    }

    public int SN() {
        return matrix.getWidth();
    }

    public int SO() {
        return matrix.getHeight();
    }

    public boolean aG(int x, int y) {
        return matrix.get(x, y);
    }
}
