// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// A grid sampler: Tc gives it.
package com.google.zxing.b;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.GridSampler;

public final class i {
    private static final i instance = new i();

    public static i Tc() {
        return instance;
    }

    public b_2 a(b_2 image, int dimensionX, int dimensionY,
                 float p1ToX, float p1ToY, float p2ToX, float p2ToY,
                 float p3ToX, float p3ToY, float p4ToX, float p4ToY,
                 float p1FromX, float p1FromY, float p2FromX, float p2FromY,
                 float p3FromX, float p3FromY, float p4FromX, float p4FromY) throws com.google.zxing.i {
        try {
            return new b_2(GridSampler.getInstance().sampleGrid(image.matrix, dimensionX, dimensionY,
                    p1ToX, p1ToY, p2ToX, p2ToY, p3ToX, p3ToY, p4ToX, p4ToY,
                    p1FromX, p1FromY, p2FromX, p2FromY, p3FromX, p3FromY, p4FromX, p4FromY));
        } catch (NotFoundException e) {
            throw com.google.zxing.i.UE();
        }
    }
}
