/*
 * Classifies an AdMaterial render control value as template rendering or not.
 */
package com.bytedance.sdk.openadsdk.core.render;

public final class RenderUtils {

    private RenderUtils() {}

    /**
     * Render control 2 draws the ad from a template.
     */
    public static boolean isTemplateRender(int renderControl) {
        return renderControl == 2;
    }
}
