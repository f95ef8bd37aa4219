/*
 * Shared base for video controllers. Subclasses create the VideoPlayerProxy and the layout; this
 * class keeps position, duration, completion and surface state and turns them into restarts and
 * into play_start, play_finish, play_pause, play_resume and play_error reports. Any start that
 * needs a surface waits in runWhenReady until TextureRenderView delivers one through
 * onSurfaceReady. A report session opens at the first progress report and closes at a finish
 * report, so each play attempt yields at most one play_start.
 */
package com.bytedance.sdk.openadsdk.core.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.bykv.vk.openvk.component.video.api.callback.VideoControlView;
import com.bykv.vk.openvk.component.video.api.model.PlayConfig;
import com.bykv.vk.openvk.component.video.api.model.PlayerError;
import com.bykv.vk.openvk.component.video.api.model.VideoSource;
import com.bykv.vk.openvk.component.video.common.utils.ProgressUtils;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.tracker.OmidVideoTracker;
import com.bytedance.sdk.openadsdk.core.video.controller.VideoPlayerProxy;
import com.bytedance.sdk.openadsdk.core.video.layout.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.event.EventExtra;
import com.bytedance.sdk.openadsdk.stats.video.VideoStateReporter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state, surface wait, restarts and reports that a video controller shares.
 */
public abstract class BaseVideoController {

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final String tag = getClass().getSimpleName();
    protected final AdMaterial adMaterial;
    protected final ViewGroup videoContainer;
    protected NativeVideoLayout videoLayout;
    protected VideoPlayerProxy videoPlayer;
    protected OmidVideoTracker omTracker;
    protected final PlayConfig playConfig = new PlayConfig();
    /**
     * Set by reportPauseEvent and cleared by reportResumeEvent, so subclasses can tell whether a
     * pause report still awaits its resume.
     */
    protected final AtomicBoolean pauseReported = new AtomicBoolean(false);
    protected VideoSource videoSource;
    protected StatusListener statusListener;
    /**
     * Where restarts begin; resetPlayState sets it back to 0.
     */
    protected long playPosition;
    /**
     * The furthest position checkProgress has seen; it is sent as max_position in the finish
     * report.
     */
    protected long maxPlayPosition;
    protected long totalDuration;
    protected boolean isBuffering;
    protected boolean isCompleted;
    protected boolean isSurfaceValid;
    protected boolean isMute;
    /**
     * Kept so that a player created after the surface arrived can still be given it in
     * onPlayerCreated.
     */
    private Surface surface;
    /**
     * Holds at most one deferred action; a second runWhenReady before the surface arrives replaces
     * the first.
     */
    private Runnable pendingWhenReady;
    /**
     * True from the play_start report until the next play_finish report.
     */
    private boolean sessionOpen;

    protected BaseVideoController(Context context, AdMaterial adMaterial, ViewGroup container) {
        this.adMaterial = adMaterial;
        this.videoContainer = container;
        playConfig.sceneType = adMaterial.getSceneType();
    }

    public abstract void resume();

    public abstract void release();

    public abstract void onPlayButtonClick(VideoControlView controlView, View view);

    public abstract void onClose(boolean byUser, int reason);

    public abstract boolean playVideo(VideoSource source);

    public abstract void stop();

    public abstract boolean isNativeVideo();

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Pauses playback and shows the play control. The layout is updated even when no player exists
     * yet.
     */
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
        if (videoLayout != null) {
            videoLayout.updatePlayState(false, true);
        }
    }

    public void onSurfaceReady(Surface surface) {
        this.surface = surface;
        isSurfaceValid = true;
        if (videoPlayer != null) {
            videoPlayer.setSurface(surface);
        }
        // The pending action is cleared before it runs, so it runs exactly once even if it calls
        // back into this class.
        Runnable pending = pendingWhenReady;
        pendingWhenReady = null;
        if (pending != null) {
            pending.run();
        }
    }

    /**
     * Detaches the surface from the player as soon as the view loses it. With isSurfaceValid
     * false, later runWhenReady calls wait again.
     */
    public void onSurfaceDestroyed() {
        surface = null;
        isSurfaceValid = false;
        if (videoPlayer != null) {
            videoPlayer.setSurface(null);
        }
    }

    /**
     * Subclasses call this right after creating videoPlayer, which must already be set, so a
     * surface that arrived first gets attached.
     */
    protected void onPlayerCreated() {
        if (surface != null) {
            videoPlayer.setSurface(surface);
        }
    }

    /**
     * Runs now when a surface exists, otherwise stores the action for onSurfaceReady.
     */
    protected void runWhenReady(Runnable runnable) {
        if (isSurfaceValid) {
            runnable.run();
        } else {
            pendingWhenReady = runnable;
        }
    }

    protected VideoSource getVideoSource() {
        return videoSource;
    }

    /**
     * With no player yet the source is only stored; with one, playback restarts from playPosition
     * once a surface exists.
     */
    protected void setVideoSource(VideoSource source) {
        videoSource = source;
        if (videoPlayer != null) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    restartPlayback();
                }
            });
        }
    }

    /**
     * Always loads the source again and then begins at playPosition; the proxy seeks only for
     * positions above 0.
     */
    protected void restartPlayback() {
        if (videoPlayer != null) {
            videoPlayer.setVideoSource(videoSource);
            videoPlayer.start(true, playPosition, isMute);
        }
    }

    /**
     * Plays without a new prepare when the player is already prepared. A paused video then
     * continues from position, or from where it stands when position is 0.
     */
    protected void startAt(long position) {
        if (videoPlayer != null) {
            videoPlayer.start(false, position, isMute);
        }
    }

    /**
     * resetPlayState must come first: it zeroes playPosition so the restart begins at 0, and it
     * clears isCompleted so the new run can open a report session.
     */
    protected void resetForReplay() {
        resetPlayState();
        if (videoLayout != null) {
            videoLayout.resetViews();
        }
        restartPlayback();
    }

    protected void resetPlayState() {
        playPosition = 0L;
        isCompleted = false;
    }

    /**
     * Keeps a high-water mark, so seeking back never lowers maxPlayPosition.
     */
    protected void checkProgress(long position, long duration) {
        maxPlayPosition = Math.max(maxPlayPosition, position);
    }

    public long getDuration() {
        return totalDuration;
    }

    /**
     * Shows the error view and reports play_error with the error's two codes and its description.
     */
    protected void handleError(PlayerError error) {
        if (videoLayout != null) {
            videoLayout.showErrorView();
        }
        VideoStateReporter.send(adMaterial, "play_error", null, "code", error.getErrorCode(),
                "extra", error.getExtraCode(), "description", error.getDescription());
    }

    private long currentPosition() {
        // Before any player exists, the stored playPosition stands in.
        return videoPlayer != null ? videoPlayer.getCurrentPosition() : playPosition;
    }

    // A session opens at the first progress after a start, a retry or a replay; none opens after completion.
    protected void reportProgressEvent(EventExtra extra) {
        if (!sessionOpen && !isCompleted) {
            sessionOpen = true;
            VideoStateReporter.send(adMaterial, "play_start", extra, "position", currentPosition());
        }
    }

    /**
     * Closes the session so that the next progress after a restart or replay reports play_start
     * again. The percent comes from playPosition and totalDuration; for example, 15000 of 60000
     * gives 25.
     */
    protected void reportFinishEvent(EventExtra extra) {
        sessionOpen = false;
        VideoStateReporter.send(adMaterial, "play_finish", extra, "position", currentPosition(),
                "duration", totalDuration, "percent", ProgressUtils.getPercent(playPosition, totalDuration),
                "max_position", maxPlayPosition);
    }

    protected void reportPauseEvent() {
        pauseReported.set(true);
        VideoStateReporter.send(adMaterial, "play_pause", null, "position", currentPosition());
    }

    protected void reportResumeEvent() {
        pauseReported.set(false);
        VideoStateReporter.send(adMaterial, "play_resume", null, "position", currentPosition());
    }

    /**
     * What the ad view that hosts the controller hears of playback.
     */
    public interface StatusListener {

        void onProgressUpdate(long position, long duration);

        void onComplete(long playedDuration, int percent);

        void onPlayError(long playedDuration, int percent);

        void onTimeout();
    }
}
