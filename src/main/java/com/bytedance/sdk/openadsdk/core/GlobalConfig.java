/*
 * Reports whether the device runs Android O or later, the same level VideoPlayerProxy checks
 * before seeking with a mode.
 */
package com.bytedance.sdk.openadsdk.core;

import android.os.Build;

public final class GlobalConfig {

    private GlobalConfig() {}

    /**
     * A paused player can resume in place where MediaPlayer.seekTo(long, int) exists.
     */
    public static boolean canResumeDirectly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
