/*
 * Contract for controlling one video's playback: start with an optional fresh prepare at a
 * position, pause, release, and read its state.
 */
package com.bykv.vk.openvk.component.video.api;

/**
 * A player of one video source.
 */
public interface VideoPlayer {

    void start(boolean prepare, long position, boolean mute);

    void pause();

    void release();

    boolean isPaused();

    boolean isCompleted();

    long getCurrentPosition();
}
