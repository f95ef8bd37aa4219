/*
 * Integer percent helper used for progress bars and finish reports.
 */
package com.bykv.vk.openvk.component.video.common.utils;

public final class ProgressUtils {

    private ProgressUtils() {}

    /**
     * The played percent, 0 to 100; 0 while the duration is unknown.
     */
    public static int getPercent(long position, long duration) {
        if (duration <= 0L) {
            return 0;
        }
        // Example: 7500 of 30000 gives 25. A position of 31000 in 30000 gives 103, which is
        // clamped to 100. A negative position gives 0.
        return (int) Math.min(100L, Math.max(0L, position * 100L / duration));
    }
}
