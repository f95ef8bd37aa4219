/*
 * A RelativeLayout with only a Context constructor, so it can be built in code but not inflated
 * from layout XML.
 */
package com.bytedance.sdk.openadsdk.widget;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The root that holds the render view and the player's controls.
 */
public class VideoRootLayout extends RelativeLayout {

    public VideoRootLayout(Context context) {
        super(context);
    }
}
