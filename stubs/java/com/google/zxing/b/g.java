// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// A detector result: the sampled bits and the corner points.
package com.google.zxing.b;

import com.google.zxing.common.DetectorResult;
import com.google.zxing.o;

public class g extends DetectorResult {
    public g(b_2 bits, o[] points) {
        super(bits.matrix, points);
    }
}
