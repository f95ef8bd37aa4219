/*
 * Two fixed view ids, set on the overlay views that sit beside the video container.
 */
package com.bytedance.sdk.openadsdk.utils;

/**
 * Ids of the overlay views that the ad view lays over its video.
 */
public final class ViewIds {

    public static final int OVERLAY_PRIMARY = 0x1f000001;
    public static final int OVERLAY_SECONDARY = 0x1f000002;

    private ViewIds() {}
}
