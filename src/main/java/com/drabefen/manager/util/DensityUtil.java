/*
 * Converts dp to pixels by display density, rounding to nearest: 3 dp at 1.5 gives 5.
 */
package com.drabefen.manager.util;

import android.content.Context;

public class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
