/*
 * Reads the display metrics from the context's resources on every call. Returns a new array
 * holding width, then height, in pixels.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {}

    /**
     * The screen's {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
