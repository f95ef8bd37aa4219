/*
 * Drives one native ad video: playVideo builds a VideoPlayerProxy, attaches it to the
 * NativeVideoLayout and starts playback, and the player's events come back through playerCallback.
 * Those callbacks move progress, loading indicators and completion forward and pass each state to
 * the OM tracker, the ad's video trackers, VideoStateReporter, the status listener and an optional
 * PlayStateListener. UI work is posted to handler. The video size is read on a background handler,
 * and the render view and container are then sized by one of several rules. A buffering start arms
 * a load timeout that the other callbacks cancel, and release, stop and close all tear down the
 * player, layout, handler and OM session.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bykv.vk.openvk.component.video.api.VideoPlayer;
import com.bykv.vk.openvk.component.video.api.callback.VideoControlView;
import com.bykv.vk.openvk.component.video.api.model.PlayerError;
import com.bykv.vk.openvk.component.video.api.model.VideoSource;
import com.bykv.vk.openvk.component.video.api.render.RenderView;
import com.bykv.vk.openvk.component.video.common.utils.ProgressUtils;
import com.bytedance.sdk.component.adexpress.utils.DeviceUtils;
import com.bytedance.sdk.component.utils.HandlerUtils;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.GlobalConfig;
import com.bytedance.sdk.openadsdk.core.InternalContainer;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.model.AdModelUtils;
import com.bytedance.sdk.openadsdk.core.render.RenderUtils;
import com.bytedance.sdk.openadsdk.core.tracker.AdTrackers;
import com.bytedance.sdk.openadsdk.core.tracker.OmidVideoTracker;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.core.video.layout.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.event.EventExtra;
import com.bytedance.sdk.openadsdk.stats.video.VideoStateReporter;
import com.bytedance.sdk.openadsdk.utils.ScreenUtils;
import com.bytedance.sdk.openadsdk.utils.ViewIds;
import com.bytedance.sdk.openadsdk.widget.VideoRootLayout;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

/**
 * Fields used here but not declared here, such as handler, videoLayout, videoPlayer,
 * videoContainer, playPosition, totalDuration and omTracker, come from BaseVideoController.
 */
public class NativeVideoPlayerView extends BaseVideoController {

    // 回调
    private PlayStateListener playStateListener;
    /**
     * Wall-clock time of the latest start. It is set when the source is configured and again when
     * the start actually runs, and handleCompletion subtracts it to get playedDuration.
     */
    private long startTimeMillis = 0L;
    /**
     * Milliseconds between the latest start and completion. playVideo zeroes it, handleCompletion
     * sets it, and it is passed with errors to the status listener.
     */
    private long playedDuration = 0L;
    private boolean hasCompletedOnce = false;

    /**
     * Last pause position, captured in onPaused only while no pause report is recorded.
     */
    protected long currentPosition = 0L;
    /**
     * Set by playVideo from the source URL.
     */
    protected boolean isLocalVideo = false;

    /**
     * Receives every player event for the proxy created in playVideo. Its two flags belong to this
     * single instance, so they live as long as this view, not one playback.
     */
    final VideoPlayerProxy.Listener playerCallback =
            new VideoPlayerProxy.Listener() {

                // 进度接近结尾时提前按播放完成处理，只触发一次
                private boolean nearEndCompletionPending = true;
                // Set once the near-end check has run completion, so the player's own completion
                // callback that follows is skipped instead of reporting it again.
                private boolean completedEarly = false;

                @Override
                public void onPlayResumed(VideoPlayer mp) {
                    // Resuming ends any wait, so the pending load timeout is cancelled and the
                    // loading indicator is hidden on handler.
                    handler.removeCallbacks(loadTimeoutRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.hideLoading();
                            }
                        }
                    });
                }

                @Override
                public void onBufferingUpdate(VideoPlayer mp, int percent) {}

                @Override
                public void onRelease(VideoPlayer mp) {}

                @Override
                public void onRetry(int what, int extra) {
                    // A retry is handled as a new playback session. The old one is reported
                    // finished, the player type is refreshed, play state is reset and the pause
                    // flag is cleared so a later pause is reported again, then progress is
                    // reported for the new session.
                    reportFinishEvent(eventExtra);
                    playConfig.playerType = videoPlayer.getPlayerType();
                    resetPlayState();
                    pauseReported.set(false);
                    reportProgressEvent(eventExtra);
                }

                @Override
                public void onCompletion(VideoPlayer mp) {
                    if (completedEarly) {
                        completedEarly = false;
                        return;
                    }
                    // The OM event and UI completion handling are posted to handler, while the
                    // tracker, reporter and state listener calls below run on the callback's own
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (omTracker != null) {
                                try {
                                    omTracker.trackEvent(9);
                                } catch (Exception e) {}
                            }
                            handleCompletion();
                        }
                    });
                    // Complete and end are both reported with the current duration.
                    AdTrackers trackers = adMaterial.getTrackers();
                    if (trackers != null && trackers.getVideoTracker() != null) {
                        long duration = getDuration();
                        trackers.getVideoTracker().onVideoComplete(duration);
                        trackers.getVideoTracker().onVideoEnd(duration);
                    }
                    VideoStateReporter.report(adMaterial, 5);
                    // PlayStateListener values follow the callback: 1 from onPrepared, 2 from
                    // onStarted, 3 here, 4 from onError.
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(3);
                    }
                }

                @Override
                public void onBufferEnd(VideoPlayer mp, int what) {
                    // Pairs with onBufferStart. Without removing the timeout it would still fire
                    // after playback had recovered.
                    isBuffering = false;
                    handler.removeCallbacks(loadTimeoutRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.hideLoading();
                            }
                        }
                    });
                    VideoStateReporter.report(adMaterial, 0);
                    if (omTracker != null) {
                        omTracker.trackEvent(5);
                    }
                }

                @Override
                public void onVideoSizeChanged(VideoPlayer mp, int width, int height) {
                    // 在后台线程读取视频尺寸，再回到主线程调整布局
                    HandlerUtils.getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback's arguments are never read; the size comes from
                            // videoPlayer, which is why refreshVideoSize can pass null and zeros.
                            // The null check covers a release that ran before this task.
                            if (videoPlayer == null) {
                                return;
                            }
                            final float videoWidth;
                            final float videoHeight;
                            // A failing size query is logged and the resize is dropped.
                            try {
                                videoWidth = videoPlayer.getVideoWidth();
                                videoHeight = videoPlayer.getVideoHeight();
                            } catch (Throwable e) {
                                Logger.logError(tag, e.getMessage());
                                return;
                            }
                            // A zero width or height means the size is not known yet, so nothing
                            // is resized.
                            if (videoWidth != 0.0F && videoHeight != 0.0F) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A video filling the whole area normally uses
                                        // landing-page sizing for layout type 3, screen fitting
                                        // for type 0 and changeVideoSize otherwise. Direct-resize
                                        // ads and scene 4 go straight to forced landing-page
                                        // sizing. Partial-area videos are fitted inside their
                                        // container.
                                        if (isFullAreaVideo()) {
                                            if (!AdModelUtils.useDirectResize(adMaterial)
                                                    && playConfig.sceneType != 4) {
                                                if (adMaterial.getLayoutType() == 3) {
                                                    landingPageChangeVideoSize(true, videoWidth, videoHeight);
                                                    return;
                                                }
                                                if (adMaterial.getLayoutType() == 0) {
                                                    fitVideoToScreen(videoWidth, videoHeight);
                                                    return;
                                                }
                                                changeVideoSize(videoWidth, videoHeight);
                                                return;
                                            }
                                            landingPageChangeVideoSize(true, videoWidth, videoHeight);
                                            return;
                                        }
                                        changeVideoSizeSupportInteraction(videoWidth, videoHeight);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onBufferStart(VideoPlayer mp, int what, int extra, int reason) {
                    // Marks buffering and arms the load timeout. A later resume, buffer end,
                    // pause, seek completion, error or completion cancels it.
                    isBuffering = true;
                    scheduleLoadTimeout();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.showLoading();
                            }
                        }
                    });
                    VideoStateReporter.report(adMaterial, 3);
                    if (omTracker != null) {
                        omTracker.trackEvent(4);
                    }
                }

                @Override
                public void onPaused(VideoPlayer mp, long position) {
                    isBuffering = false;
                    handler.removeCallbacks(loadTimeoutRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.hideLoading();
                            }
                        }
                    });
                    // While pauseReported is set, further pauses neither update currentPosition
                    // nor report again. onRetry clears it, and resume only reports a resume while
                    // it is set.
                    if (!pauseReported.get()) {
                        currentPosition = position;
                        reportProgressEvent(eventExtra);
                        reportPauseEvent();
                    }
                    if (omTracker != null) {
                        omTracker.trackPause();
                    }
                    VideoStateReporter.report(adMaterial, 0);
                }

                @Override
                public void onProgressUpdate(VideoPlayer mp, long position, long duration) {
                    // Updates within 50 ms of the last dispatched position are dropped, in either
                    // direction. For example, with playPosition 1000 a position of 1030 is ignored
                    // and 1060 goes through.
                    if (Math.abs(position - playPosition) < 50L) {
                        return;
                    }
                    // reportProgressEvent and checkProgress run while playPosition still holds the
                    // previous value; dispatchProgress then replaces it.
                    reportProgressEvent(eventExtra);
                    checkProgress(position, duration);
                    dispatchProgress(position, duration);
                    AdTrackers trackers = adMaterial.getTrackers();
                    if (trackers != null && trackers.getVideoTracker() != null) {
                        trackers.getVideoTracker().onProgress(position, duration, omTracker);
                    }
                    // Remaining time under 500 ms is treated as the end of the video and
                    // completion runs from here. For example, with duration 30000 and position
                    // 29600 the gap is 400, so completion fires. The flag stops this path from
                    // firing it a second time, and completedEarly drops the player's own
                    // completion callback for this playback.
                    if (nearEndCompletionPending && duration - position < 500L) {
                        nearEndCompletionPending = false;
                        // completedEarly is set only after this call returns, so the call itself
                        // is not skipped by its own check.
                        onCompletion(mp);
                        completedEarly = true;
                    }
                }

                @Override
                public void onError(VideoPlayer mp, PlayerError error) {
                    Logger.logError(tag,
                            "onError: " + error.getErrorCode() + "," + error.getExtraCode() + "," + error.getDescription());
                    // An error ends the wait. The timeout is cancelled, and on handler the status
                    // listener gets the played duration and the percent at the last dispatched
                    // position.
                    handler.removeCallbacks(loadTimeoutRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.hideLoading();
                            }
                            if (statusListener != null) {
                                statusListener.onPlayError(playedDuration,
                                        ProgressUtils.getPercent(playPosition, totalDuration));
                            }
                        }
                    });
                    // handleError from the base runs before the reporter, OM and state listener
                    // are told.
                    handleError(error);
                    VideoStateReporter.report(adMaterial, 6);
                    if (omTracker != null) {
                        omTracker.trackEvent(14);
                    }
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(4);
                    }
                }

                @Override
                public void onSeekCompleted(VideoPlayer mp, boolean success) {
                    // A finished seek cancels the timeout and hides loading whether or not it
                    // succeeded.
                    handler.removeCallbacks(loadTimeoutRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoLayout != null) {
                                videoLayout.hideLoading();
                            }
                        }
                    });
                }

                @Override
                public void onStarted(VideoPlayer mp) {
                    AdTrackers trackers = adMaterial.getTrackers();
                    if (trackers != null && trackers.getVideoTracker() != null) {
                        // The video tracker's start gets the current playPosition.
                        trackers.getVideoTracker().onVideoStart(playPosition);
                    }
                    VideoStateReporter.report(adMaterial, 3);
                    if (omTracker != null) {
                        omTracker.trackEvent(0);
                    }
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(2);
                    }
                }

                @Override
                public void onPrepared(VideoPlayer mp) {
                    VideoStateReporter.report(adMaterial, 0);
                    if (omTracker != null) {
                        omTracker.trackEvent(1);
                    }
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(1);
                    }
                }
            };

    // 加载超时
    private final Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without a status listener. Otherwise the onLoadTimeout hook runs
            // first, then the listener is told.
            if (statusListener != null) {
                onLoadTimeout();
                statusListener.onTimeout();
            }
        }
    };
    /**
     * Event context passed to every progress and finish report.
     */
    private final EventExtra eventExtra;
    /**
     * Used as a string key for per-slot settings: the scene 4 load timeout and the OM skip or
     * close delay.
     */
    private final int slotId;

    /**
     * The OM tracker is registered on the container only when the ad enables OM, carries trackers
     * and a container exists; a tracker already present is reused. The layout gets the application
     * context but its root view gets the given context, and this view is set as the layout's
     * callback.
     */
    public NativeVideoPlayerView(Context context, ViewGroup group, AdMaterial ad, EventExtra eventExtra) {
        super(context, ad, group);
        this.eventExtra = eventExtra;
        slotId = ad.getAdSlotId();
        if (ad.isOmEnabled() && ad.getTrackers() != null && videoContainer != null) {
            if (omTracker == null) {
                omTracker = OmidVideoTracker.create();
            }
            omTracker.registerAdView(videoContainer, ad.getTrackers().getOmVerifications());
        }
        videoLayout = new NativeVideoLayout(context.getApplicationContext(), new VideoRootLayout(context), true, Gravity.CENTER, adMaterial, this);
        videoLayout.setCallback(this);
    }

    /**
     * Source and play config are set on the player before anything starts. The start itself runs
     * inside runWhenReady. It stamps startTimeMillis again so playedDuration counts from the real
     * start, and it returns if release cleared the player in between.
     */
    private void startPlay() {
        videoPlayer.setVideoSource(getVideoSource());
        videoPlayer.setPlayConfig(playConfig);
        startTimeMillis = System.currentTimeMillis();
        videoLayout.setViewVisibility(View.GONE);
        videoLayout.setViewVisibility(View.VISIBLE);
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer == null) {
                    return;
                }
                startTimeMillis = System.currentTimeMillis();
                videoLayout.setCoverVisibility(View.VISIBLE);
                // Starting from playPosition applies any start offset that playVideo took from the
                // source.
                videoPlayer.start(true, playPosition, isMute);
            }
        });
    }

    /**
     * Exact float comparison: only a value of precisely 100 counts as full area.
     */
    private boolean isFullAreaVideo() {
        return adMaterial.getVideoAreaPercent() == 100.0F;
    }

    /**
     * Sizes the render view and container to the screen for full-area videos. If the video's shape
     * disagrees with the ad orientation, such as a landscape video in a portrait ad, the work goes
     * to changeVideoSizeByScreen. Otherwise the target is the full screen, except for the exact
     * 16:9 cases below.
     */
    private void changeVideoSize(float width, float height) {
        try {
            if (shouldSkipResize()) {
                return;
            }
            int[] screenSize = ScreenUtils.getScreenSize(InternalContainer.getContext());
            boolean portrait = adMaterial.getOrientation() == 1;
            boolean resized = false;
            float targetWidth = screenSize[0];
            float targetHeight = screenSize[1];
            if (portrait) {
                if (width > height) {
                    changeVideoSizeByScreen(targetWidth, targetHeight, width, height, true);
                    return;
                }
            } else if (width < height) {
                changeVideoSizeByScreen(targetWidth, targetHeight, width, height, false);
                return;
            }
            float videoRatio = width / height;
            float screenRatio = targetWidth / targetHeight;
            // 16:9 视频在更窄或更宽的屏幕上保持比例
            if (portrait) {
                // Example: a 1080x2400 portrait screen (ratio 0.45) and a 720x1280 video (exactly
                // 0.5625) give width 9*2400/16 = 1350 and height 2400. That keeps 9:16 and runs
                // past the screen width, centred. Any other video ratio is laid out at full screen
                // size.
                if (screenRatio < 0.5625F && videoRatio == 0.5625F) {
                    width = 9.0F * targetHeight / 16.0F;
                    resized = true;
                    height = targetHeight;
                }
            } else if (screenRatio > 1.7777778F && videoRatio == 1.7777778F) {
                height = 9.0F * targetWidth / 16.0F;
                resized = true;
                width = targetWidth;
            }
            if (resized) {
                targetWidth = width;
                targetHeight = height;
            }
            int layoutWidth = (int) targetWidth;
            int layoutHeight = (int) targetHeight;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The container is resized only when a render view exists and the container has layout
            // params.
            if (getRenderView() != null) {
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(params);
                } else if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(params);
                }
                ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = layoutHeight;
                    layoutParams.width = layoutWidth;
                    videoContainer.setLayoutParams(layoutParams);
                }
            }
        } catch (Throwable e) {
            Logger.logException(tag, "changeSize error", e);
        }
    }

    /**
     * The single place that advances playPosition and totalDuration and copies the position into
     * the ad material. The layout and status listener are updated on handler, and a listener
     * exception is logged so the UI update still completes.
     */
    private void dispatchProgress(final long position, final long duration) {
        adMaterial.setPlayedPosition(position);
        playPosition = position;
        totalDuration = duration;
        final int percent = ProgressUtils.getPercent(position, duration);
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoLayout.updateProgress(position, duration);
                videoLayout.updatePercent(percent);
                try {
                    if (statusListener != null) {
                        statusListener.onProgressUpdate(position, duration);
                    }
                } catch (Throwable e) {
                    Logger.logException(tag, "onProgressUpdate error: ", e);
                }
            }
        });
    }

    /**
     * changeVideoSize always obeys this test, while landingPageChangeVideoSize ignores it when
     * forced. The end card checked is the template end card under template rendering, otherwise
     * the plain one.
     */
    private boolean shouldSkipResize() {
        boolean hasEndCard = RenderUtils.isTemplateRender(adMaterial.getRenderControl())
                ? adMaterial.getTemplateEndCard() != null
                : adMaterial.getEndCard() != null;
        return getRenderView() == null || videoPlayer == null || hasEndCard || adMaterial.getScaleMode() == 1;
    }

    /**
     * changeVideoSizeByScreen leaves alone any video whose shape already matches the orientation,
     * so only mismatched videos change here. Errors are dropped silently.
     */
    private void fitVideoToScreen(float width, float height) {
        try {
            if (getRenderView() != null && videoPlayer != null) {
                boolean portrait = adMaterial.getOrientation() == 1;
                int[] screenSize = ScreenUtils.getScreenSize(InternalContainer.getContext());
                changeVideoSizeByScreen(screenSize[0], screenSize[1], width, height, portrait);
            }
        } catch (Throwable e) {}
    }

    /**
     * Fits the video inside the container, keeping its aspect ratio, by matching the tighter
     * dimension. Example: a 1000x500 container and a 1920x1080 video give 1.92 <= 2.16, so width
     * becomes 1920*500/1080 = 888 and height stays 500. Only the render view is resized; the
     * container keeps its size.
     */
    private void changeVideoSizeSupportInteraction(float width, float height) {
        try {
            if (getRenderView() != null && videoPlayer != null && videoContainer != null) {
                float targetWidth = videoContainer.getWidth();
                float targetHeight = videoContainer.getHeight();
                if (width / targetWidth <= height / targetHeight) {
                    targetWidth = width * (targetHeight / height);
                } else {
                    targetHeight = height * (targetWidth / width);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) targetWidth, (int) targetHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(params);
                    return;
                }
                if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(params);
                }
            }
        } catch (Throwable e) {
            Logger.logException(tag, "changeVideoSizeSupportInteraction error", e);
        }
    }

    /**
     * Scales one side to the screen and the other in proportion. Zero or negative sizes fall back
     * to the ad's video metadata, and if those are still not positive nothing changes.
     */
    private void changeVideoSizeByScreen(float screenWidth, float screenHeight, float videoWidth, float videoHeight, boolean portrait) {
        try {
            if (videoWidth <= 0.0F || videoHeight <= 0.0F) {
                videoWidth = adMaterial.getVideo().getWidth();
                videoHeight = adMaterial.getVideo().getHeight();
            }
            if (!(videoHeight <= 0.0F) && !(videoWidth <= 0.0F)) {
                RelativeLayout.LayoutParams params;
                if (portrait) {
                    // In portrait, a video taller than wide is left as is; otherwise it spans the
                    // screen width. Example: width 1080 and a 1920x1080 video give a height of
                    // 1080*1080/1920 = 607.
                    if (videoWidth < videoHeight) {
                        return;
                    }
                    params = new RelativeLayout.LayoutParams((int) screenWidth, (int) (videoHeight * screenWidth / videoWidth));
                } else {
                    // In landscape, a video wider than tall is left as is; otherwise it spans the
                    // screen height with a proportional width.
                    if (videoWidth > videoHeight) {
                        return;
                    }
                    params = new RelativeLayout.LayoutParams((int) (videoWidth * screenHeight / videoHeight), (int) screenHeight);
                }
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (getRenderView() != null) {
                    if (getRenderView() instanceof TextureView) {
                        ((TextureView) getRenderView()).setLayoutParams(params);
                    } else if (getRenderView() instanceof SurfaceView) {
                        ((SurfaceView) getRenderView()).setLayoutParams(params);
                    }
                    ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
                    // The container follows the render view only on large screens and only once it
                    // has been laid out.
                    if (DeviceUtils.isLargeScreen(InternalContainer.getContext())
                            && videoContainer.getHeight() > 0 && layoutParams != null) {
                        layoutParams.width = params.width;
                        layoutParams.height = params.height;
                        videoContainer.setLayoutParams(layoutParams);
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Runs on handler after completion from either the player or the near-end check. It does
     * nothing without a layout.
     */
    private void handleCompletion() {
        if (videoLayout == null) {
            return;
        }
        handler.removeCallbacks(loadTimeoutRunnable);
        videoLayout.hideLoading();
        playedDuration = System.currentTimeMillis() - startTimeMillis;
        // hasCompletedOnce is only set here. It makes the jump to full progress and the finish
        // report happen once per instance, replays included. It also blocks later resume reports.
        if (!hasCompletedOnce) {
            hasCompletedOnce = true;
            // Forces the progress UI to 100 percent and moves both playPosition and
            // maxPlayPosition to the end before the finish report.
            dispatchProgress(totalDuration, totalDuration);
            maxPlayPosition = playPosition = totalDuration;
            reportFinishEvent(eventExtra);
        }
        // The status listener hears every completion, replays included.
        if (statusListener != null) {
            statusListener.onComplete(playedDuration, ProgressUtils.getPercent(playPosition, totalDuration));
        }
        isCompleted = true;
    }

    /**
     * Timeout by scene: scenes 1 and 2 use the global setting in seconds times 1000, scene 4 the
     * per-slot millisecond setting, any other scene 5000 ms. Every post goes through here after a
     * removal, so at most one timeout is queued.
     */
    private void scheduleLoadTimeout() {
        int sceneType = playConfig.sceneType;
        int delay = sceneType != 2 && sceneType != 1
                ? sceneType == 4 ? InternalContainer.getSettings().getLoadTimeoutMs(String.valueOf(slotId)) : 5000
                : InternalContainer.getSettings().getVideoLoadTimeoutSeconds() * 1000;
        handler.removeCallbacks(loadTimeoutRunnable);
        handler.postDelayed(loadTimeoutRunnable, delay);
    }

    @Override
    public void resume() {
        // End and error views are cleared before the player is touched, so a resume after
        // completion or error shows the video again.
        if (videoLayout != null) {
            videoLayout.resetViews();
            videoLayout.hideEndView();
            videoLayout.hideErrorView();
        }
        if (videoPlayer != null) {
            if (videoPlayer.isPaused()) {
                // A paused player with a valid surface resumes in place (closest seek to the
                // player's own position) or restarts. Without a surface, the source is set again
                // so playback can restart once a surface exists.
                if (isSurfaceValid) {
                    if (GlobalConfig.canResumeDirectly()) {
                        videoPlayer.setResumeMode(MediaPlayer.SEEK_CLOSEST);
                        videoPlayer.start(false, videoPlayer.getCurrentPosition(), isMute);
                    } else {
                        restartPlayback();
                    }
                } else {
                    setVideoSource(videoSource);
                }
            } else {
                // A player that is not paused is started again at the last dispatched position.
                videoPlayer.start(false, playPosition, isMute);
            }
        }
        // A resume is reported only if a pause was reported and the video has never completed.
        // reportResumeIfNeeded applies the same test without touching the player.
        if (!hasCompletedOnce && pauseReported.get()) {
            reportResumeEvent();
            AdTrackers trackers = adMaterial.getTrackers();
            if (trackers != null && trackers.getVideoTracker() != null) {
                trackers.getVideoTracker().onVideoResume(getDuration());
            }
        }
    }

    public void onVideoSkipped() {
        if (omTracker != null) {
            omTracker.trackEvent(13);
        }
    }

    /**
     * Re-runs the size logic with the player's current size.
     */
    public void refreshVideoSize() {
        playerCallback.onVideoSizeChanged(null, 0, 0);
    }

    /**
     * Hook for subclasses, run by the load timeout before the status listener is told; empty here.
     */
    protected void onLoadTimeout() {}

    public void onVideoClicked() {
        if (omTracker != null) {
            omTracker.trackEvent(2);
        }
    }

    /**
     * Null without a layout; every sizing method checks for that.
     */
    public RenderView getRenderView() {
        if (videoLayout != null) {
            return videoLayout.getRenderView();
        }
        return null;
    }

    @Override
    public void release() {
        // Without a player (playVideo never ran or refused the source) the layout, handler and OM
        // session are still released. A second call finds each already finished, so each is
        // finished once. close and stop both end up here.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (videoLayout != null) {
            videoLayout.release();
        }
        handler.removeCallbacks(loadTimeoutRunnable);
        // Passing null removes every pending task and message, including posted UI and completion
        // tasks, so none of them runs after release.
        handler.removeCallbacksAndMessages(null);
        if (omTracker != null) {
            omTracker.finish();
        }
    }

    /**
     * A completed player is reset for replay. A player that is not paused reattaches the container
     * and starts at playPosition. A paused one goes through resume. Nothing happens before
     * playVideo has created a player.
     */
    @Override
    public void onPlayButtonClick(VideoControlView controlView, View view) {
        if (videoPlayer == null) {
            return;
        }
        if (videoPlayer.isCompleted()) {
            resetForReplay();
            videoLayout.updatePlayState(true, false);
            videoLayout.onReplay();
            return;
        }
        if (!videoPlayer.isPaused()) {
            if (videoLayout != null) {
                videoLayout.attachContainer(videoContainer);
            }
            startAt(playPosition);
            if (videoLayout != null) {
                videoLayout.updatePlayState(false, false);
            }
        } else {
            resume();
            if (videoLayout != null) {
                videoLayout.updatePlayState(false, false);
            }
        }
    }

    public void setPlayStateListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    /**
     * force skips the shouldSkipResize test, and every call in this class passes true. The view
     * first takes the raw size; once the container has a height, it is scaled by the smaller ratio
     * to fit inside. Example: a 1080x600 container and a 1920x1080 video give 0.5625 and 0.556, so
     * the view becomes about 1066x600. Only scene 4 resizes the container to match.
     */
    protected void landingPageChangeVideoSize(boolean force, float width, float height) {
        try {
            if (shouldSkipResize() && !force) {
                return;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (getRenderView() != null) {
                if (getRenderView() instanceof TextureView) {
                    ((TextureView) getRenderView()).setLayoutParams(params);
                } else if (getRenderView() instanceof SurfaceView) {
                    ((SurfaceView) getRenderView()).setLayoutParams(params);
                }
                ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
                if (videoContainer.getHeight() > 0) {
                    float scale = Math.min(videoContainer.getWidth() / width, videoContainer.getHeight() / height);
                    if (layoutParams != null) {
                        params.width = (int) (width * scale);
                        params.height = (int) (height * scale);
                        if (getRenderView() instanceof TextureView) {
                            ((TextureView) getRenderView()).setLayoutParams(params);
                        } else if (getRenderView() instanceof SurfaceView) {
                            ((SurfaceView) getRenderView()).setLayoutParams(params);
                        }
                        if (playConfig.sceneType == 4) {
                            layoutParams.width = params.width;
                            layoutParams.height = params.height;
                            videoContainer.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(tag, "changeSize error", e);
        }
    }

    @Override
    public void onClose(boolean byUser, int reason) {
        // Closing, whoever triggers it and for whatever reason, is a full release.
        release();
    }

    /**
     * A second call while a player exists is refused, as is a source with an empty URL. Returns
     * true once startPlay has been called.
     */
    @Override
    public boolean playVideo(VideoSource source) {
        if (videoPlayer != null) {
            Logger.logError(tag, "playVideoUrl: already invoked");
            return false;
        }
        if (TextUtils.isEmpty(source.getUrl())) {
            Logger.logError(tag, "No video info");
            return false;
        }
        setVideoSource(source);
        source.setPlayType(1);
        // Any URL not starting with "http" counts as local; https URLs start with it and so count
        // as remote.
        isLocalVideo = !source.getUrl().startsWith("http");
        if (omTracker != null) {
            // OM gets whether the delay is positive and the delay in seconds: the skip delay in
            // scene 1, the close delay otherwise. For example, 5000 ms is passed as 5.0.
            int skipDelay;
            if (playConfig.sceneType == 1) {
                skipDelay = InternalContainer.getSettings().getSkipDelayMs(String.valueOf(slotId));
            } else {
                skipDelay = InternalContainer.getSettings().getCloseDelayMs(String.valueOf(slotId));
            }
            if (videoContainer != null) {
                View parent = (View) videoContainer.getParent();
                if (parent != null) {
                    try {
                        // The two overlay views in the container's parent are registered as
                        // friendly obstructions; lookup or registration errors are ignored.
                        View primaryOverlay = parent.findViewById(ViewIds.OVERLAY_PRIMARY);
                        View secondaryOverlay = parent.findViewById(ViewIds.OVERLAY_SECONDARY);
                        omTracker.addFriendlyObstruction(secondaryOverlay, FriendlyObstructionPurpose.OTHER);
                        omTracker.addFriendlyObstruction(primaryOverlay, FriendlyObstructionPurpose.OTHER);
                    } catch (Throwable e) {}
                }
            }
            omTracker.trackLoaded(skipDelay > 0, skipDelay / 1000.0F);
        }
        // Play state is reset before the start offset is applied, so the offset survives.
        // maxPlayPosition is raised to at least the offset.
        resetPlayState();
        if (source.getStartPosition() > 0L) {
            playPosition = source.getStartPosition();
            maxPlayPosition = Math.max(maxPlayPosition, playPosition);
        }
        if (videoLayout != null) {
            videoLayout.resetViews();
            videoLayout.showPreparing();
            videoLayout.setVideoSize(source.getWidth(), source.getHeight());
            videoLayout.attachContainer(videoContainer);
        }
        // The listener is attached before onPlayerCreated and startPlay, so the player's events
        // reach playerCallback from the first start.
        videoPlayer = new VideoPlayerProxy();
        videoPlayer.setListener(playerCallback);
        onPlayerCreated();
        playedDuration = 0L;
        startPlay();
        return true;
    }

    public void reportResumeIfNeeded() {
        if (!hasCompletedOnce && pauseReported.get()) {
            reportResumeEvent();
            AdTrackers trackers = adMaterial.getTrackers();
            if (trackers != null && trackers.getVideoTracker() != null) {
                trackers.getVideoTracker().onVideoResume(getDuration());
            }
        }
    }

    @Override
    public void stop() {
        // Same as release. Because videoPlayer becomes null, playVideo can run again afterwards.
        release();
    }

    @Override
    public boolean isNativeVideo() {
        return true;
    }

    /**
     * Called directly from the player callbacks, not through handler, with 1 prepared, 2 started,
     * 3 completed, 4 error.
     */
    public interface PlayStateListener {
        void onPlayStateChanged(int state);
    }
}
