/*
 * Mutable settings a controller hands to its player: player type and scene type.
 */
package com.bykv.vk.openvk.component.video.api.model;

public class PlayConfig {

    public int playerType;
    public int sceneType;
}
