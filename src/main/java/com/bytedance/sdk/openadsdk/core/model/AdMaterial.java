/*
 * Parses one ad object into fields in the constructor, so every later read is a plain getter; only
 * the played position changes afterwards. Every key is read with an opt method, so an absent key
 * gives a default (an empty string, 0, false, or null for an object) instead of throwing. The
 * video source is always built, from an empty object when video is missing. trackers stays null
 * when there is no trackers object, so callers of getTrackers must check for null.
 */
package com.bytedance.sdk.openadsdk.core.model;

import com.bykv.vk.openvk.component.video.api.model.VideoSource;
import com.bytedance.sdk.openadsdk.core.tracker.AdTrackers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the ad server sends it, read from its JSON.
 */
public class AdMaterial {

    private final String slot;
    private final int adSlotId;
    private final int layoutType;
    private final int orientation;
    private final float videoAreaPercent;
    private final int renderControl;
    private final JSONObject endCard;
    private final JSONObject templateEndCard;
    private final int scaleMode;
    private final boolean omEnabled;
    private final boolean directResize;
    private final int sceneType;
    private final VideoSource video;
    private final AdTrackers trackers;
    /**
     * The only field set after parsing; it is written and read from outside through its setter and
     * getter.
     */
    private long playedPosition;

    public AdMaterial(JSONObject json) throws JSONException {
        slot = json.optString("slot");
        adSlotId = json.optInt("ad_slot_id");
        layoutType = json.optInt("layout_type");
        // 1 is portrait.
        orientation = json.optInt("orientation", 1);
        // When the key is absent, the video fills 100 percent of its area.
        videoAreaPercent = (float) json.optDouble("video_area_percent", 100);
        renderControl = json.optInt("render_control");
        // Both end card objects are null when absent or when the value is not a JSON object.
        endCard = json.optJSONObject("end_card");
        templateEndCard = json.optJSONObject("template_end_card");
        scaleMode = json.optInt("scale_mode");
        omEnabled = json.optBoolean("om_enabled");
        directResize = json.optBoolean("direct_resize");
        sceneType = json.optInt("scene_type");
        JSONObject videoJson = json.optJSONObject("video");
        if (videoJson == null) {
            videoJson = new JSONObject();
        }
        video = new VideoSource(videoJson.optString("url"), videoJson.optInt("width"),
                videoJson.optInt("height"), videoJson.optLong("start_position"));
        JSONObject trackersJson = json.optJSONObject("trackers");
        trackers = trackersJson == null ? null : new AdTrackers(trackersJson);
    }

    public String getSlot() {
        return slot;
    }

    public int getAdSlotId() {
        return adSlotId;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getVideoAreaPercent() {
        return videoAreaPercent;
    }

    public int getRenderControl() {
        return renderControl;
    }

    public JSONObject getEndCard() {
        return endCard;
    }

    public JSONObject getTemplateEndCard() {
        return templateEndCard;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public boolean isOmEnabled() {
        return omEnabled;
    }

    public boolean isDirectResize() {
        return directResize;
    }

    public int getSceneType() {
        return sceneType;
    }

    public VideoSource getVideo() {
        return video;
    }

    public AdTrackers getTrackers() {
        return trackers;
    }

    public long getPlayedPosition() {
        return playedPosition;
    }

    public void setPlayedPosition(long playedPosition) {
        this.playedPosition = playedPosition;
    }
}
