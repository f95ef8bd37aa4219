/*
 * Keeps a record of which third-party video events were already sent for one ad, and sends each by
 * looking up that event's URL array in the video trackers JSON. The fired set and the ended flag
 * are touched only on the calling thread; only the HTTP requests move to the background handler.
 * start, the quartiles and complete go through fireOnce, while resume calls fire directly.
 */
package com.bytedance.sdk.openadsdk.core.tracker;

import com.bytedance.sdk.component.utils.HandlerUtils;
import com.bytedance.sdk.component.utils.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Fires the ad's third-party video URLs with an HTTP GET on the background handler. Each event but
 * resume fires once per session; onVideoEnd ends the session.
 */
public class VideoTracker {

    private static final String TAG = "VideoTracker";
    /**
     * Keys of the quartile URL arrays; index i stands for quarter i + 1 of the duration.
     */
    private static final String[] QUARTILES = {"first_quartile", "midpoint", "third_quartile"};

    private final JSONObject urls;
    private final Set<String> fired = new HashSet<>();
    private boolean ended;

    VideoTracker(JSONObject urls) {
        // A missing video object becomes an empty one, so every lookup finds no URLs.
        this.urls = urls == null ? new JSONObject() : urls;
    }

    public void onVideoStart(long position) {
        fireOnce("start");
    }

    public void onProgress(long position, long duration, OmidVideoTracker omTracker) {
        // With an unknown duration no quartile can be judged, so nothing fires.
        if (duration <= 0L) {
            return;
        }
        for (int i = 0; i < QUARTILES.length; i++) {
            // Quartile i is due once position * 4 >= duration * (i + 1), which keeps the math in
            // integers. Example: duration 20000 and position 10000 give 40000, which meets both
            // 20000 and 40000, so the first quartile and the midpoint fire together. The OM event
            // goes out only when fireOnce returns true, so each quartile sends code 6, 7 or 8
            // once.
            if (position * 4L >= duration * (i + 1) && fireOnce(QUARTILES[i]) && omTracker != null) {
                omTracker.trackEvent(OmidVideoTracker.EVENT_FIRST_QUARTILE + i);
            }
        }
    }

    public void onVideoComplete(long duration) {
        fireOnce("complete");
    }

    public void onVideoResume(long duration) {
        if (!ended) {
            fire("resume");
        }
    }

    public void onVideoEnd(long duration) {
        ended = true;
    }

    private boolean fireOnce(String event) {
        // Set.add returns false for an event already recorded, which stops a repeat; once ended is
        // set, nothing new fires.
        if (ended || !fired.add(event)) {
            return false;
        }
        fire(event);
        return true;
    }

    private void fire(final String event) {
        // An absent key gives an empty list, so an event with no URLs sends nothing; each URL
        // becomes its own background task.
        for (final String url : AdTrackers.strings(urls.optJSONArray(event))) {
            HandlerUtils.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        // getResponseCode sends the GET request and waits for the reply. The code
                        // is only logged, and a failure is logged without a retry.
                        int code = connection.getResponseCode();
                        connection.disconnect();
                        Logger.logInfo(TAG, event + " " + code + " " + url);
                    } catch (IOException e) {
                        Logger.logError(TAG, event + " failed: " + url + " " + e);
                    }
                }
            });
        }
    }
}
