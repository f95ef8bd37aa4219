/*
 * Immutable description of one video: its URL, pixel size and start position, plus a settable play
 * type. AdMaterial builds one from the ad JSON's video object, and any missing field there becomes
 * an empty URL or a zero.
 */
package com.bykv.vk.openvk.component.video.api.model;

public class VideoSource {

    private final String url;
    private final int width;
    private final int height;
    private final long startPosition;
    private int playType;

    public VideoSource(String url, int width, int height, long startPosition) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.startPosition = startPosition;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }
}
