/*
 * Parses the ad JSON from the launching intent and sets a full-screen FrameLayout as the content.
 * Both go to NativeVideoPlayerView, which plays the ad's video and reports each play state to a
 * logging listener. The pause, resume and destroy callbacks forward to the player. Each checks for
 * null, because onCreate returns before building a player when the JSON does not parse.
 */
package com.fa.anime.fighting;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.InternalContainer;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.video.controller.NativeVideoPlayerView;
import com.bytedance.sdk.openadsdk.event.EventExtra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the video of the ad whose JSON comes in the intent's EXTRA_AD.
 */
public class MainActivity extends Activity {

    public static final String EXTRA_AD = "ad_json";
    private static final String TAG = "MainActivity";

    private NativeVideoPlayerView videoPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InternalContainer.init(this);
        FrameLayout container = new FrameLayout(this);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AdMaterial material;
        try {
            // String.valueOf turns a missing extra into the text null, which JSONObject rejects. A
            // missing extra therefore takes the same early return as bad JSON.
            material = new AdMaterial(new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_AD))));
        } catch (JSONException e) {
            Logger.logException(TAG, "bad ad JSON", e);
            // The activity stays up with an empty container and no player.
            return;
        }
        videoPlayerView = new NativeVideoPlayerView(this, container, material, new EventExtra());
        videoPlayerView.setPlayStateListener(new NativeVideoPlayerView.PlayStateListener() {
            @Override
            public void onPlayStateChanged(int state) {
                Logger.logInfo(TAG, "play state " + state);
            }
        });
        videoPlayerView.playVideo(material.getVideo());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayerView != null) {
            videoPlayerView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayerView != null) {
            videoPlayerView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayerView != null) {
            videoPlayerView.release();
        }
    }
}
