// Stand-in for the Open Measurement SDK, which this build cannot have: why a view over the ad is friendly.
package com.iab.omid.library.bytedance2.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
