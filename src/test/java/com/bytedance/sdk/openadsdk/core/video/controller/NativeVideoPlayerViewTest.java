/*
 * Drives NativeVideoPlayerView under Robolectric, with ShadowMediaPlayer as the decoder. Each test
 * builds an ad from AD plus extra fields and plays it. It then fakes the surface becoming
 * available and advances the main looper's clock. Finally it checks play states, status callbacks,
 * visible controls and the AdEvent and OMSDK log lines. Some tests call playerCallback directly to
 * feed exact positions without the decoder.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.sdk.component.utils.HandlerUtils;
import com.bytedance.sdk.openadsdk.core.InternalContainer;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.event.EventExtra;
import com.bytedance.sdk.openadsdk.utils.ViewIds;
import com.fa.anime.fighting.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerViewTest {

    /**
     * AD lacks its closing brace: callers append fields that start with a comma, then the brace. A
     * later duplicate key such as video replaces the earlier one, which lets a test swap in
     * another clip.
     */
    private static final String AD = "{\"slot\":\"s\",\"ad_slot_id\":7,\"om_enabled\":true,\"trackers\":{},"
            + "\"video\":{\"url\":\"https://cdn.test/clip.mp4\",\"width\":1280,\"height\":720}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> status = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * The shadow of the newest MediaPlayer, so after a retry it points at the replacement player.
     */
    private ShadowMediaPlayer decoder;
    private FrameLayout container;
    private AdMaterial material;
    private NativeVideoPlayerView view;

    @Before
    public void setUp() {
        InternalContainer.init(context);
        // The clip URL gets a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cdn.test/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        videoSize(1280, 720);
    }

    // The device's part: the decoder's video size.
    private void videoSize(int width, int height) {
        // The listener is static and replaces any earlier one, so the size applies to every player
        // created afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            decoder = shadow;
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
    }

    private void create(String fields) throws Exception {
        FrameLayout adView = new FrameLayout(context);
        container = new FrameLayout(context);
        adView.addView(container);
        // The overlays sit in adView beside the container, so searches of the container never
        // reach them.
        for (int id : new int[] {ViewIds.OVERLAY_PRIMARY, ViewIds.OVERLAY_SECONDARY}) {
            View overlay = new View(context);
            overlay.setId(id);
            adView.addView(overlay);
        }
        material = new AdMaterial(new JSONObject(AD + fields + "}"));
        // Records the onLoadTimeout hook without calling the view's own version. This lets the
        // buffering test see the hook apart from the listener's onTimeout.
        view = new NativeVideoPlayerView(context, container, material, new EventExtra().put("from", "test")) {
            @Override
            protected void onLoadTimeout() {
                status.add("onLoadTimeout");
            }
        };
        view.setPlayStateListener(states::add);
        view.setStatusListener(new BaseVideoController.StatusListener() {
            public void onProgressUpdate(long position, long duration) {
                status.add("progress " + position + "/" + duration);
            }

            public void onComplete(long playedDuration, int percent) {
                status.add("complete " + percent);
            }

            public void onPlayError(long playedDuration, int percent) {
                status.add("error");
            }

            public void onTimeout() {
                status.add("timeout");
            }
        });
    }

    private void playing(String fields) throws Exception {
        create(fields);
        start();
    }

    private void start() {
        // playVideo must accept the clip. The surface is then made available, and 500 ms of
        // main-looper time run the posted work.
        assertTrue(view.playVideo(material.getVideo()));
        surface(view.getRenderView());
        run(500);
    }

    // The device's part: the render view's surface becomes available.
    private static void surface(Object renderView) {
        ((TextureView) renderView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
    }

    private static void run(long ms) {
        // Moves the paused main looper's clock forward and runs every task due by then, so delays
        // and timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long count(String tag, String text) {
        // Counts the tag's log lines that contain text, so one event logged twice counts 2.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Depth-first search that returns the first matching view, root included, or null.
     */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View label(String text) {
        return find(container, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * The determinate bar is the progress bar; the indeterminate one, found by spinner, is the
     * loading indicator.
     */
    private ProgressBar progressBar() {
        return (ProgressBar) find(container, v -> v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate());
    }

    private ProgressBar spinner() {
        return (ProgressBar) find(container, v -> v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate());
    }

    @Test
    public void theAppStartsAndPlaysTheAdVideo() {
        Intent intent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_AD, AD + "}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        surface(find(activity.getWindow().getDecorView(), v -> v instanceof TextureView));
        run(500);
        assertEquals(1, count("MainActivity", "play state 2"));
        assertEquals(State.STARTED, decoder.getState());
    }

    @Test
    public void playVideoStartsOnePlayerOnceTheSurfaceIsReady() throws Exception {
        create("");
        // playVideo returns true, but no state comes until the surface arrives, even after 500 ms.
        // After that, states 1 and 2 follow.
        assertTrue(view.playVideo(material.getVideo()));
        run(500);
        assertEquals(List.of(), states);
        surface(view.getRenderView());
        run(100);
        assertEquals(List.of(1, 2), states);
        // A second playVideo on a playing view returns false, and so does one for a clip with an
        // empty URL.
        assertFalse(view.playVideo(material.getVideo()));
        create(",\"video\":{\"url\":\"\"}");
        assertFalse(view.playVideo(material.getVideo()));
    }

    @Test
    public void progressReachesLayoutAndListenerAndNearEndCompletes() throws Exception {
        create("");
        view.playVideo(material.getVideo());
        // Feeding the callback directly gives exact positions. The update at 1030, only 30 ms
        // after 1000, must be dropped, while 2500 passes.
        view.playerCallback.onProgressUpdate(null, 1000, 10000);
        view.playerCallback.onProgressUpdate(null, 1030, 10000);
        view.playerCallback.onProgressUpdate(null, 2500, 10000);
        run(0);
        assertEquals(List.of("progress 1000/10000", "progress 2500/10000"), status);
        // 2500 of 10000 ms is 25 percent on the bar. The material keeps 2500 as its played
        // position.
        assertEquals(25, progressBar().getProgress());
        assertEquals(2500, material.getPlayedPosition());
        // 9600 of 10000 already counts as complete and is reported as 100 percent.
        view.playerCallback.onProgressUpdate(null, 9600, 10000);
        run(0);
        assertTrue(status.contains("complete 100"));
    }

    @Test
    public void completionReportsOnceAndShowsTheEndView() throws Exception {
        playing("");
        run(9150);
        assertTrue(status.containsAll(List.of("progress 10000/10000", "complete 100")));
        assertEquals(100, progressBar().getProgress());
        assertEquals(View.VISIBLE, label("Replay").getVisibility());
        // Two more seconds must not repeat the finish, start, complete or OM complete events.
        run(2000);
        assertEquals(1, count("AdEvent", "play_finish"));
        assertEquals(1, count("AdEvent", "play_start"));
        assertEquals(1, Collections.frequency(status, "complete 100"));
        assertEquals(1, count("OMSDK", "event complete"));
    }

    @Test
    public void playControlReplaysStartsOrResumes() throws Exception {
        playing("");
        run(11000);
        label("Replay").performClick();
        run(100);
        assertEquals(State.STARTED, decoder.getState());
        assertEquals(View.GONE, label("Replay").getVisibility());
        // pause shows the Play label; clicking it restarts the decoder and hides the label.
        view.pause();
        assertEquals(View.VISIBLE, label("Play").getVisibility());
        label("Play").performClick();
        assertEquals(State.STARTED, decoder.getState());
        assertEquals(View.GONE, label("Play").getVisibility());

        // A fresh view whose video starts at 3000 ms. Clicking Play before any surface must start
        // the decoder at or past that position.
        create(",\"video\":{\"url\":\"https://cdn.test/clip.mp4\",\"start_position\":3000}");
        view.playVideo(material.getVideo());
        label("Play").performClick();
        run(0);
        assertEquals(State.STARTED, decoder.getState());
        assertTrue(decoder.getCurrentPositionRaw() >= 3000);
    }

    @Test
    public void pauseAndResumeAreReportedOnceInPlaceOrAfterANewSurface() throws Exception {
        playing("");
        // With no earlier pause, reportResumeIfNeeded reports nothing.
        view.reportResumeIfNeeded();
        assertEquals(0, count("AdEvent", "play_resume"));
        view.pause();
        // The pause is reported once the player confirms it at 700 ms. Two resume calls then
        // restart the decoder, log play_resume once and add no play state.
        view.playerCallback.onPaused(null, 700);
        assertEquals(1, count("AdEvent", "play_pause"));
        view.resume();
        view.resume();
        assertEquals(State.STARTED, decoder.getState());
        assertEquals(List.of(1, 2), states);
        assertEquals(1, count("AdEvent", "play_resume"));

        view.pause();
        ((TextureView) view.getRenderView()).getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        // With the surface destroyed while paused, resume keeps the decoder paused until a new
        // surface arrives. That surface starts it and logs the second play_resume.
        view.resume();
        assertEquals(State.PAUSED, decoder.getState());
        surface(view.getRenderView());
        run(100);
        assertEquals(State.STARTED, decoder.getState());
        assertEquals(2, count("AdEvent", "play_resume"));

        run(11000);
        // After the clip has ended, a pause at position 0 must not lead to another resume report.
        view.playerCallback.onPaused(null, 0);
        view.reportResumeIfNeeded();
        assertEquals(2, count("AdEvent", "play_resume"));
    }

    @Test
    public void bufferingShowsLoadingAndTimesOutByScene() throws Exception {
        // A 2 s global load timeout, and a 300 ms one for slot 7, which is the ad_slot_id in AD.
        context.getSharedPreferences("ad_settings", 0).edit()
                .putInt("video_load_timeout_s", 2).putInt("load_timeout_ms_7", 300).commit();
        // Pairs of scene_type and expected timeout in ms. Scenes 1 and 2 use the 2 s setting and
        // scene 4 uses the slot's 300 ms. Scene 3 waits 5000 ms, matching neither setting.
        int[][] sceneDelays = {{1, 2000}, {2, 2000}, {4, 300}, {3, 5000}};
        for (int[] sceneDelay : sceneDelays) {
            status.clear();
            playing(",\"scene_type\":" + sceneDelay[0]);
            // 701 is MediaPlayer's buffering-start info. It shows the spinner, and the timeout
            // must fire at the expected delay and not 100 ms earlier.
            decoder.invokeInfoListener(701, 0);
            run(0);
            assertEquals(View.VISIBLE, spinner().getVisibility());
            run(sceneDelay[1] - 100);
            assertFalse(status.contains("timeout"));
            run(100);
            assertTrue(status.containsAll(List.of("onLoadTimeout", "timeout")));
            view.release();
        }
        status.clear();
        playing("");
        decoder.invokeInfoListener(701, 0);
        // 702, buffering end, hides the spinner, and no timeout comes even 5 s later.
        decoder.invokeInfoListener(702, 0);
        run(5100);
        assertEquals(View.GONE, spinner().getVisibility());
        assertFalse(status.contains("timeout"));
        view.release();

        playing("");
        // With no status listener, the onLoadTimeout hook is not called either.
        view.setStatusListener(null);
        decoder.invokeInfoListener(701, 0);
        run(5100);
        assertFalse(status.contains("onLoadTimeout"));
    }

    @Test
    public void aFirstErrorRetriesAndASecondFails() throws Exception {
        playing("");
        // The first error ends the play with play_finish and retries on a new player. That player
        // logs a second play_start and starts.
        decoder.invokeErrorListener(1, -1004);
        run(100);
        assertEquals(1, count("AdEvent", "play_finish"));
        assertEquals(2, count("AdEvent", "play_start"));
        assertEquals(State.STARTED, decoder.getState());
        // The second error fails for good: the error callback fires, the Video error label shows
        // and 4 is the last play state.
        decoder.invokeErrorListener(1, -1004);
        run(0);
        assertTrue(status.contains("error"));
        assertEquals(View.VISIBLE, label("Video error").getVisibility());
        assertEquals(4, (int) states.get(states.size() - 1));
    }

    private int[] sized(String fields, int width, int height, int containerWidth, int containerHeight) throws Exception {
        videoSize(width, height);
        create(fields);
        // The container gets its size before playback starts. The background handler's looper and
        // then the main looper are drained before the render view's layout params are read. The
        // third value returned is the container's width param, where -1 is MATCH_PARENT.
        container.layout(0, 0, containerWidth, containerHeight);
        start();
        shadowOf(HandlerUtils.getBackgroundHandler().getLooper()).idle();
        run(0);
        ViewGroup.LayoutParams params = ((View) view.getRenderView()).getLayoutParams();
        return new int[] {params.width, params.height, container.getLayoutParams().width};
    }

    @Test
    public void fullAreaVideoIsSizedByRule() throws Exception {
        // The screen is 320x470 px.
        Object[][] cases = {
                {",\"direct_resize\":true", 1280, 720, 1000, 562, -1},
                {",\"scene_type\":4", 1280, 720, 1000, 562, 1000},
                {",\"layout_type\":3", 1280, 720, 1000, 562, -1},
                {",\"layout_type\":0", 1280, 720, 320, 180, -1},
                {",\"layout_type\":1", 720, 1280, 320, 470, 320},
                {",\"layout_type\":1,\"end_card\":{}", 720, 1280, 1280, 720, -1},
                {",\"layout_type\":1,\"render_control\":2,\"template_end_card\":{}", 720, 1280, 1280, 720, -1},
                {",\"layout_type\":1,\"scale_mode\":1", 720, 1280, 1280, 720, -1},
        };
        // Fitting 1280x720 to the 1000 px width gives 1000x562, since 562.5 is truncated.
        // layout_type 0 fits the 320 px screen width: 320x180. A 720x1280 clip with layout_type 1
        // fills the screen, and the container gets width 320.
        for (Object[] c : cases) {
            int[] size = sized((String) c[0], (int) c[1], (int) c[2], 1000, 600);
            assertEquals((String) c[0], List.of(c[3], c[4], c[5]), List.of(size[0], size[1], size[2]));
        }
        // On a 360x800 dp screen the portrait clip keeps the 800 height, and 800*720/1280 gives a
        // width of 450.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp");
        int[] size = sized(",\"layout_type\":1", 720, 1280, 1000, 600);
        assertEquals(List.of(450, 800), List.of(size[0], size[1]));
    }

    @Test
    public void partialAreaVideoFitsItsContainer() throws Exception {
        // 1920x1080 in 1000x500 keeps the 500 height, and 500*1920/1080 = 888.9 gives a width of
        // 888.
        int[] size = sized(",\"video_area_percent\":50", 1920, 1080, 1000, 500);
        assertEquals(List.of(888, 500), List.of(size[0], size[1]));
        container.layout(0, 0, 500, 500);
        // After the container shrinks to 500x500, the video refits to its width: 500*1080/1920 =
        // 281.25 gives a height of 281.
        view.refreshVideoSize();
        shadowOf(HandlerUtils.getBackgroundHandler().getLooper()).idle();
        run(0);
        assertEquals(281, ((View) view.getRenderView()).getLayoutParams().height);

        RuntimeEnvironment.setQualifiers("large");
        size = sized(",\"layout_type\":0", 1280, 720, 1000, 600);
        // On a large screen, layout_type 0 gives the render view the container's width param.
        assertEquals(size[0], size[2]);
    }

    @Test
    public void omSessionGetsTheAdsEvents() throws Exception {
        create(",\"om_enabled\":false");
        assertEquals(0, count("OMSDK", "create"));
        // A 3000 ms skip delay for slot 7 makes a scene 1 ad skippable at 3.0 s.
        context.getSharedPreferences("ad_settings", 0).edit().putInt("skip_delay_ms_7", 3000).commit();
        playing(",\"scene_type\":1");
        assertEquals(1, count("OMSDK", "loaded skippable=true skipOffset=3.0"));
        playing("");
        view.onVideoClicked();
        view.onVideoSkipped();
        view.release();
        // Only the tail of the OMSDK log is compared, because earlier views logged too. The
        // overlays come back in the reverse of the order they were added.
        List<String> expected = List.of("create verifications=[]", "registerAdView FrameLayout", "start",
                "addFriendlyObstruction id=" + ViewIds.OVERLAY_SECONDARY + " OTHER",
                "addFriendlyObstruction id=" + ViewIds.OVERLAY_PRIMARY + " OTHER",
                "loaded skippable=false skipOffset=0.0", "event prepared", "event start", "event click",
                "event skipped", "finish");
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("OMSDK").forEach(item -> logs.add(item.msg));
        assertEquals(expected, logs.subList(logs.size() - expected.size(), logs.size()));
    }

    @Test
    public void thirdPartyUrlsFireOncePerEvent() throws Exception {
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port. The handler records each path and answers 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            StringBuilder urls = new StringBuilder();
            for (String event : new String[] {"start", "first_quartile", "midpoint", "third_quartile", "complete", "resume"}) {
                urls.append(urls.length() == 0 ? "" : ",").append("\"").append(event).append("\":[\"http://localhost:")
                        .append(server.getAddress().getPort()).append("/").append(event).append("\"]");
            }
            create(",\"trackers\":{\"video\":{" + urls + "}}");
            view.playerCallback.onStarted(null);
            // 2600 of 10000 passes the first quartile. 7600 then passes both the midpoint and the
            // third quartile, and 8000 adds nothing. The repeated completion must not fire again.
            view.playerCallback.onProgressUpdate(null, 2600, 10000);
            view.playerCallback.onPaused(null, 2600);
            view.resume();
            view.playerCallback.onProgressUpdate(null, 7600, 10000);
            view.playerCallback.onProgressUpdate(null, 8000, 10000);
            view.playerCallback.onCompletion(null);
            view.playerCallback.onCompletion(null);
            shadowOf(HandlerUtils.getBackgroundHandler().getLooper()).idle();
            assertEquals(List.of("/start", "/first_quartile", "/resume", "/midpoint", "/third_quartile", "/complete"), hits);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void releaseHappensOnceAndDropsPendingPosts() throws Exception {
        playing("");
        // A progress update is posted but not yet run when close, stop and release follow.
        view.playerCallback.onProgressUpdate(null, 3000, 10000);
        view.onClose(true, 0);
        view.stop();
        view.release();
        run(1000);
        // The pending update is dropped, the OM session finishes once, the decoder ends and the
        // container is emptied.
        assertFalse(status.contains("progress 3000/10000"));
        assertEquals(1, count("OMSDK", "finish"));
        assertEquals(State.END, decoder.getState());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void playStatesGoToTheListenerInOrder() throws Exception {
        playing("");
        run(11000);
        assertEquals(List.of(1, 2, 3), states);
    }
}
