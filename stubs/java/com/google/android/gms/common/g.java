// Stand-in for Play services' availability check: this machine always has them (0, available).
package com.google.android.gms.common;

import android.content.Context;

public class g {
    public static int J(Context context) {
        return 0;
    }
}
