// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// Rounding.
package com.google.zxing.b.a;

import com.google.zxing.common.detector.MathUtils;

public final class a {
    public static int r(float d) {
        return MathUtils.round(d);
    }
}
