/*
 * Converts dp to pixels and reads screen width from the system display metrics, so no Context is
 * needed.
 */
package com.rallenia.bemixapp.util;

import android.content.res.Resources;

public class DisplayMetricsHandler {
    
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * dp转换成px
     *
     * @param dip dp
     */
    public static int dp2Px(int dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 33 dp at density 1.5
        // gives 49.5 + 0.5 = 50 px.
        int px = (int) (dip * density + 0.5f);

        return px;
    }
}
