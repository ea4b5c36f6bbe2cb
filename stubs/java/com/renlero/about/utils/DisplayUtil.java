// Stand-in for DisplayUtil from the author's separate "about" library (com.renlero.about), not
// served by any registry here: only the conversion IceBridge calls.
package com.renlero.about.utils;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtil {
    /**
     * dp to whole pixels for the context's display, rounded.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
