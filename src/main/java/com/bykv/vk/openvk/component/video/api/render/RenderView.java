package com.bykv.vk.openvk.component.video.api.render;

/**
 * The view a player draws into; it is a TextureView or a SurfaceView.
 */
public interface RenderView {
}
