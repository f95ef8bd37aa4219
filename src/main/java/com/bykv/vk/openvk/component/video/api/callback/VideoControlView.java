/*
 * Lets a controller switch a video's loading spinner and its play or replay controls.
 */
package com.bykv.vk.openvk.component.video.api.callback;

/**
 * The views that show a player's state and take its play clicks.
 */
public interface VideoControlView {

    void showLoading();

    void hideLoading();

    void updatePlayState(boolean fromEnd, boolean paused);
}
