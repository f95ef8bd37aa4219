// Stand-in for the device and its launcher: run under Robolectric, it plays the device's part only (the
// decoder learns the clip's duration and size, the render view's surface becomes available), starts
// MainActivity with the ad JSON file given by -Dad, runs the main looper until the video ends or fails,
// destroys the activity and prints the app's log lines. -Dduration gives the clip's length in ms.
package com.fa.anime.fighting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {

    @Test
    public void launch() throws Exception {
        String ad = new String(Files.readAllBytes(Paths.get(System.getProperty("ad"))), StandardCharsets.UTF_8);
        int duration = Integer.getInteger("duration", 5000);
        final JSONObject video = new JSONObject(ad).optJSONObject("video");
        if (video != null && !video.optString("url").isEmpty()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getString("url")),
                    new ShadowMediaPlayer.MediaInfo(duration, 100));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> {
                ReflectionHelpers.setField(shadow, "videoWidth", video.optInt("width"));
                ReflectionHelpers.setField(shadow, "videoHeight", video.optInt("height"));
            });
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_AD, ad);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextureView renderView = findTextureView(activity.get().getWindow().getDecorView());
        if (renderView != null) {
            renderView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        }
        long end = SystemClock.uptimeMillis() + duration + 10000L;
        while (SystemClock.uptimeMillis() < end && !ended()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The app may end the video shortly before the clip's end: the clip plays out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }

    private static boolean ended() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.matches("play state [34]|No video info")) {
                return true;
            }
        }
        return false;
    }

    private static TextureView findTextureView(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = findTextureView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
