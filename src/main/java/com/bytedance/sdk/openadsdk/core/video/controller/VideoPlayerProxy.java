/*
 * Drives a single MediaPlayer through reset, asynchronous prepare and start, and turns its
 * callbacks into calls on one Listener. start either loads the source anew or, when the player is
 * already prepared, only seeks and plays; after a load, onPrepared starts play at the requested
 * position by itself. While playing, a runnable on a main-looper handler reads the position every
 * 200 ms and reports progress, and every pause, completion, error or release removes it. The first
 * error in the proxy's lifetime triggers one fresh prepare at the last known position before any
 * error reaches the listener. setListener must be called before start, since the callbacks call
 * the listener without a null check.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.bykv.vk.openvk.component.video.api.VideoPlayer;
import com.bykv.vk.openvk.component.video.api.model.PlayConfig;
import com.bykv.vk.openvk.component.video.api.model.PlayerError;
import com.bykv.vk.openvk.component.video.api.model.VideoSource;
import com.bytedance.sdk.component.utils.Logger;

import java.io.IOException;

/**
 * Plays a VideoSource with the device's MediaPlayer and reports its events to one Listener.
 */
public class VideoPlayerProxy implements VideoPlayer {

    public static final int PLAYER_TYPE_MEDIA_PLAYER = 1;
    private static final String TAG = "VideoPlayerProxy";
    private static final long PROGRESS_INTERVAL_MS = 200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * release sets this to null; start, pause, release and setSurface check for that first.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Listener listener;
    private VideoSource source;
    private PlayConfig playConfig;
    /**
     * Default seek mode for starts at a position on Android O and later: seek to the sync frame at
     * or before the position.
     */
    private int resumeMode = MediaPlayer.SEEK_PREVIOUS_SYNC;
    /**
     * True only from onPrepared until the next prepare or error; it decides whether start must
     * load again.
     */
    private boolean prepared;
    /**
     * Never cleared, so onStarted fires once per proxy, and later plays after a pause report
     * onPlayResumed instead.
     */
    private boolean started;
    private boolean paused;
    private boolean completed;
    /**
     * Never cleared, so at most one automatic retry happens per proxy.
     */
    private boolean retried;
    private boolean mute;
    /**
     * Where onPrepared begins play.
     */
    private long startPosition;
    /**
     * The last position read while playing or at a pause. It is used before a prepare completes
     * and as the point to retry from.
     */
    private long lastPosition;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the player is playing, so the loop ends by itself once
            // playback stops.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                lastPosition = mediaPlayer.getCurrentPosition();
                listener.onProgressUpdate(VideoPlayerProxy.this, lastPosition, mediaPlayer.getDuration());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoPlayerProxy() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before the listener runs, so a listener that reads
                // getCurrentPosition gets the player's own value.
                prepared = true;
                listener.onPrepared(VideoPlayerProxy.this);
                listener.onVideoSizeChanged(VideoPlayerProxy.this, mp.getVideoWidth(), mp.getVideoHeight());
                // Play begins automatically after every prepare, at the position given to the
                // start that triggered it.
                play(startPosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // completed is set and the progress loop is stopped before the listener hears of
                // completion.
                completed = true;
                handler.removeCallbacks(progressRunnable);
                listener.onCompletion(VideoPlayerProxy.this);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onBufferStart(VideoPlayerProxy.this, what, extra, 0);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBufferEnd(VideoPlayerProxy.this, what);
                }
                // Returning false leaves the info unhandled; the listener hears only buffer start
                // and buffer end.
                return false;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekCompleted(VideoPlayerProxy.this, true);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(VideoPlayerProxy.this, percent);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError(what, extra, "MediaPlayer error " + what + "," + extra);
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                return true;
            }
        });
    }

    // A first error prepares the source again at the last position; a second one is reported.
    private void onPlayerError(int what, int extra, String description) {
        // The player is no longer treated as prepared, so getCurrentPosition falls back to
        // lastPosition and the next start loads again.
        prepared = false;
        handler.removeCallbacks(progressRunnable);
        if (!retried) {
            retried = true;
            listener.onRetry(what, extra);
            // Example: an error after progress read 12000 calls onRetry and then loads again, and
            // onPrepared resumes at 12000; any later error goes to onError.
            start(true, lastPosition, mute);
        } else {
            listener.onError(this, new PlayerError(what, extra, description));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVideoSource(VideoSource source) {
        this.source = source;
    }

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    /**
     * Works before or after prepare; passing null detaches the current surface.
     */
    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * The seek mode a start at a position uses, where seekTo(long, int) exists.
     */
    public void setResumeMode(int resumeMode) {
        this.resumeMode = resumeMode;
    }

    @Override
    public void start(boolean prepare, long position, boolean mute) {
        if (mediaPlayer == null) {
            return;
        }
        this.mute = mute;
        // A forced prepare, or a prepare that never finished, goes through reset and prepareAsync;
        // otherwise the player only seeks and plays.
        if (prepare || !prepared) {
            startPosition = position;
            prepared = false;
            completed = false;
            handler.removeCallbacks(progressRunnable);
            try {
                // reset returns the player to its idle state, which setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(source.getUrl());
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Logger.logException(TAG, "prepare failed", e);
                // A load failure, including one from a null source, takes the player-error path. A
                // first failure therefore retries once, and if the retry fails the same way it
                // reaches onError at once.
                onPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, String.valueOf(e));
            }
        } else {
            // Already prepared: no reload, only a seek and play.
            play(position);
        }
    }

    private void play(long position) {
        // Position 0 skips the seek, so play continues from wherever the player stands.
        if (position > 0L) {
            // The seekTo that takes a mode exists from Android O; older versions take an int of
            // milliseconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, resumeMode);
            } else {
                mediaPlayer.seekTo((int) position);
            }
        }
        // Mute means a volume of 0 on both channels. It is applied on every play, so a changed
        // mute flag takes effect.
        float volume = mute ? 0F : 1F;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
        completed = false;
        // The first play reports onStarted and a play after a pause reports onPlayResumed; any
        // other play reports neither.
        if (!started) {
            started = true;
            listener.onStarted(this);
        } else if (paused) {
            listener.onPlayResumed(this);
        }
        paused = false;
        // Removing before posting keeps a single progress loop even when play runs twice.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    @Override
    public void pause() {
        // Only a playing player is paused, so a pause during prepare or after completion does
        // nothing and sends no onPaused.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        paused = true;
        handler.removeCallbacks(progressRunnable);
        // The pause position is kept for getCurrentPosition and for a retry.
        lastPosition = mediaPlayer.getCurrentPosition();
        listener.onPaused(this, lastPosition);
    }

    @Override
    public void release() {
        if (mediaPlayer == null) {
            return;
        }
        handler.removeCallbacks(progressRunnable);
        mediaPlayer.release();
        // From here on start, pause and release do nothing; the MediaPlayer cannot be reused.
        mediaPlayer = null;
        listener.onRelease(this);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public long getCurrentPosition() {
        // MediaPlayer's own position is not reliable before prepare finishes, so the last stored
        // position is returned instead.
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : lastPosition;
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    /**
     * Always the MediaPlayer type; this proxy has no other player kind.
     */
    public int getPlayerType() {
        return PLAYER_TYPE_MEDIA_PLAYER;
    }

    /**
     * The player's events, on the main thread.
     */
    public interface Listener {

        void onPrepared(VideoPlayer mp);

        void onStarted(VideoPlayer mp);

        void onPlayResumed(VideoPlayer mp);

        void onPaused(VideoPlayer mp, long position);

        void onProgressUpdate(VideoPlayer mp, long position, long duration);

        /**
         * This proxy always passes 0 as reason.
         */
        void onBufferStart(VideoPlayer mp, int what, int extra, int reason);

        void onBufferEnd(VideoPlayer mp, int what);

        void onBufferingUpdate(VideoPlayer mp, int percent);

        void onSeekCompleted(VideoPlayer mp, boolean success);

        void onVideoSizeChanged(VideoPlayer mp, int width, int height);

        void onCompletion(VideoPlayer mp);

        /**
         * Called before the retry's prepare begins.
         */
        void onRetry(int what, int extra);

        void onError(VideoPlayer mp, PlayerError error);

        void onRelease(VideoPlayer mp);
    }
}
