/*
 * Null-tolerant check of an ad's direct-resize flag; a null material gives false.
 */
package com.bytedance.sdk.openadsdk.core.model;

public final class AdModelUtils {

    private AdModelUtils() {}

    public static boolean useDirectResize(AdMaterial material) {
        return material != null && material.isDirectResize();
    }
}
