// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// A white-rectangle detector: SK finds the four corners of the region holding the code.
package com.google.zxing.b.a;

import com.google.zxing.NotFoundException;
import com.google.zxing.b.b_2;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.i;
import com.google.zxing.o;

public final class b {
    private final WhiteRectangleDetector detector;

    public b(b_2 image) throws i {
        try {
            detector = new WhiteRectangleDetector(image.matrix);
        } catch (NotFoundException e) {
            throw i.UE();
        }
    }

    public o[] SK() throws i {
        try {
            return o.of(detector.detect());
        } catch (NotFoundException e) {
            throw i.UE();
        }
    }
}
