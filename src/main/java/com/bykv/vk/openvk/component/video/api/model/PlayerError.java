/*
 * Immutable record of a playback failure: the player's error code, an extra code and readable
 * text. VideoPlayerProxy builds one from MediaPlayer's what and extra values.
 */
package com.bykv.vk.openvk.component.video.api.model;

public class PlayerError {

    private final int errorCode;
    private final int extraCode;
    private final String description;

    public PlayerError(int errorCode, int extraCode, String description) {
        this.errorCode = errorCode;
        this.extraCode = extraCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getExtraCode() {
        return extraCode;
    }

    public String getDescription() {
        return description;
    }
}
