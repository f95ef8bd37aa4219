/*
 * Builds one JSON object per ad event and logs it as one line under TAG. The object holds the
 * event name, the material's slot, the caller's extra pairs and then the call's own pairs. report
 * sends a video_state event that carries only the state.
 */
package com.bytedance.sdk.openadsdk.stats.video;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.event.EventExtra;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends ad events. The ad network's event server is not part of this app: each event is written as one
 * JSON line to the log under TAG, which stands in for it.
 */
public final class VideoStateReporter {

    public static final String TAG = "AdEvent";

    private VideoStateReporter() {}

    public static void report(AdMaterial material, int state) {
        send(material, "video_state", null, "state", state);
    }

    /**
     * Writes the event with the caller's extra and the given key/value pairs.
     */
    public static void send(AdMaterial material, String event, EventExtra extra, Object... keyValues) {
        // Later puts overwrite earlier ones, so keyValues beat extra, and either can replace event
        // or slot. A null value removes its key.
        try {
            JSONObject json = new JSONObject().put("event", event).put("slot", material.getSlot());
            if (extra != null) {
                for (Map.Entry<String, Object> entry : extra.getValues().entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            // A trailing key without a value is skipped: three arguments write only one pair.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            Logger.logInfo(TAG, json.toString());
        } catch (JSONException e) {
            Logger.logException(TAG, event, e);
        }
    }
}
