/*
 * Process-wide holder of the application context and of the ad settings read from a private
 * SharedPreferences file. init must run before getContext or getSettings, which return null until
 * then, and calling it again replaces both. The application context is stored rather than the one
 * passed in, so no Activity is held by a static field.
 */
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class InternalContainer {

    private static Context context;
    private static Settings settings;

    private InternalContainer() {}

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        settings = new Settings(context.getSharedPreferences("ad_settings", Context.MODE_PRIVATE));
    }

    public static Context getContext() {
        return context;
    }

    public static Settings getSettings() {
        return settings;
    }

    /**
     * Ad settings from the app's SharedPreferences; per-slot keys end with "_" and the slot id.
     */
    public static final class Settings {

        private final SharedPreferences preferences;

        Settings(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * Example: slot id 7 reads the key load_timeout_ms_7 and falls back to 5000 when that key
         * is absent.
         */
        public int getLoadTimeoutMs(String slotId) {
            return preferences.getInt("load_timeout_ms_" + slotId, 5000);
        }

        public int getSkipDelayMs(String slotId) {
            return preferences.getInt("skip_delay_ms_" + slotId, 5000);
        }

        public int getCloseDelayMs(String slotId) {
            return preferences.getInt("close_delay_ms_" + slotId, 0);
        }

        public int getVideoLoadTimeoutSeconds() {
            // Unlike the other getters, this value is not per slot and is in seconds.
            return preferences.getInt("video_load_timeout_s", 10);
        }
    }
}
