/*
 * Lazily starts one shared background thread and hands out a Handler on its looper, so tasks
 * posted to it run one at a time.
 */
package com.bytedance.sdk.component.utils;

import android.os.Handler;
import android.os.HandlerThread;

public final class HandlerUtils {

    private static Handler backgroundHandler;

    private HandlerUtils() {}

    /**
     * synchronized so two first calls cannot start two threads; the thread is never quit and lasts
     * for the process.
     */
    public static synchronized Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("ad-background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }
}
