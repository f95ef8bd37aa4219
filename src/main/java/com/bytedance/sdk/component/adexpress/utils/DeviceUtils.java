/*
 * Tells whether the screen's size class is large or extra large.
 */
package com.bytedance.sdk.component.adexpress.utils;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtils {

    private DeviceUtils() {}

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise from small to xlarge, so this keeps large and above; an undefined size
        // of 0 counts as not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
