// Thin class under the short name the bundled barcode code calls, handing on to zxing core.
// No code was found.
package com.google.zxing;

public final class i extends Exception {
    public static i UE() {
        return new i();
    }
}
