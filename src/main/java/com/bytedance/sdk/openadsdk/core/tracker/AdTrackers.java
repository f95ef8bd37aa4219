/*
 * Reads the trackers object once into a VideoTracker for the video URLs and a list of OM
 * verification strings. strings is shared with VideoTracker to turn a JSON array into a list.
 */
package com.bytedance.sdk.openadsdk.core.tracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad's trackers: third-party video URLs by event, and the OM verification scripts.
 */
public class AdTrackers {

    private final VideoTracker videoTracker;
    private final List<String> omVerifications;

    public AdTrackers(JSONObject json) {
        videoTracker = new VideoTracker(json.optJSONObject("video"));
        omVerifications = strings(json.optJSONArray("om_verifications"));
    }

    /**
     * A null array gives an empty list, never null, so callers can loop without a check; each
     * element is read with optString.
     */
    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public VideoTracker getVideoTracker() {
        return videoTracker;
    }

    public List<String> getOmVerifications() {
        return omVerifications;
    }
}
