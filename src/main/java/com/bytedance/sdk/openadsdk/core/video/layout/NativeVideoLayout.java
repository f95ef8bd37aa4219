/*
 * Builds the whole video view tree in code inside a VideoRootLayout and offers small show and hide
 * calls that a controller uses to reflect loading, playing, pausing, ending and errors. Children
 * are added in a fixed order: render view, cover, progress bar, spinner, play control, end view,
 * error view. With the default drawing order, each later child covers the earlier ones, so the
 * error view is topmost. The render view hands its surfaces to the controller given in the
 * constructor, while play and replay clicks go to the callback set later through setCallback.
 * attachContainer puts the root into a container and release takes it out.
 */
package com.bytedance.sdk.openadsdk.core.video.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bykv.vk.openvk.component.video.api.callback.VideoControlView;
import com.bykv.vk.openvk.component.video.api.render.RenderView;
import com.bytedance.sdk.openadsdk.core.model.AdMaterial;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.widget.VideoRootLayout;

/**
 * The native video's views, built in code inside the root: render view, cover, loading spinner,
 * progress bar, play control, end view with its replay control, and error view.
 */
public class NativeVideoLayout implements VideoControlView {

    private final VideoRootLayout root;
    private final TextureRenderView renderView;
    private final View cover;
    private final ProgressBar loading;
    private final ProgressBar progressBar;
    private final TextView playControl;
    private final TextView endView;
    private final TextView errorView;
    /**
     * Null until setCallback is called, and clicks are ignored until then; the render view instead
     * uses the controller passed to the constructor.
     */
    private BaseVideoController callback;

    public NativeVideoLayout(Context context, VideoRootLayout root, boolean showProgress, int gravity,
            AdMaterial adMaterial, BaseVideoController controller) {
        this.root = root;
        root.setGravity(gravity);
        root.setBackgroundColor(Color.BLACK);
        renderView = new TextureRenderView(context, controller);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(renderView, params);
        cover = new View(context);
        // Starts visible and hides the render view until updateProgress removes it.
        cover.setBackgroundColor(Color.DKGRAY);
        root.addView(cover, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Horizontal style with a maximum of 100, so it takes the percents given to updatePercent.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(progressBar, params);
        loading = new ProgressBar(context);
        root.addView(loading, centred());
        playControl = label(context, "Play", Color.rgb(0, 120, 215));
        endView = label(context, "Replay", Color.rgb(0, 140, 70));
        // All three labels sit centred on the same spot, so only their visibility decides which
        // one shows.
        errorView = label(context, "Video error", Color.rgb(190, 30, 30));
        // One listener serves both play and replay; the controller tells them apart by the clicked
        // view.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onPlayButtonClick(NativeVideoLayout.this, view);
                }
            }
        };
        playControl.setOnClickListener(click);
        endView.setOnClickListener(click);
        // Hides the spinner and the labels, leaving the render view, the cover and, if requested,
        // the progress bar.
        resetViews();
    }

    private static RelativeLayout.LayoutParams centred() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Adds the label to root itself, centred, so callers only keep the returned view.
     */
    private TextView label(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        // Padding values are in pixels, not density-independent units.
        view.setPadding(32, 16, 32, 16);
        root.addView(view, centred());
        return view;
    }

    public void setCallback(BaseVideoController callback) {
        this.callback = callback;
    }

    @Override
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Cover on, play control off and spinner on, for the wait before frames arrive.
     */
    public void showPreparing() {
        cover.setVisibility(View.VISIBLE);
        playControl.setVisibility(View.GONE);
        showLoading();
    }

    /**
     * Leaves the cover and the progress bar as they are.
     */
    public void resetViews() {
        hideLoading();
        hideEndView();
        hideErrorView();
        playControl.setVisibility(View.GONE);
    }

    public void hideEndView() {
        endView.setVisibility(View.GONE);
    }

    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideErrorView() {
        errorView.setVisibility(View.GONE);
    }

    public RenderView getRenderView() {
        return renderView;
    }

    public void release() {
        // Only detaches the root; the views stay built, so attachContainer can add it back.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    /**
     * The play control shows while paused; a play from the end hides the end view.
     */
    @Override
    public void updatePlayState(boolean fromEnd, boolean paused) {
        playControl.setVisibility(paused ? View.VISIBLE : View.GONE);
        if (fromEnd) {
            hideEndView();
        }
    }

    public void onReplay() {
        // Empties the bar and shows the spinner while the replay loads.
        progressBar.setProgress(0);
        showLoading();
    }

    public void attachContainer(ViewGroup container) {
        // The parent check keeps a second attach from throwing, since a view can have only one
        // parent.
        if (container != null && root.getParent() == null) {
            container.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The render view starts at the video's size, centred, until the controller fits it.
     */
    public void setVideoSize(int width, int height) {
        // Non-positive sizes leave the current layout untouched.
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            renderView.setLayoutParams(params);
        }
    }

    public void setViewVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public void setCoverVisibility(int visibility) {
        cover.setVisibility(visibility);
    }

    /**
     * Progress means frames are showing, so the cover goes; at the duration the end view shows.
     */
    public void updateProgress(long position, long duration) {
        cover.setVisibility(View.GONE);
        // Example: position 30000 with duration 30000 shows the end view; an unknown duration of 0
        // never does.
        if (duration > 0L && position >= duration) {
            endView.setVisibility(View.VISIBLE);
        }
    }

    public void updatePercent(int percent) {
        progressBar.setProgress(percent);
    }

    /**
     * The render view; its surface goes to the controller when it comes and goes.
     */
    static class TextureRenderView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {

        private final BaseVideoController controller;

        TextureRenderView(Context context, BaseVideoController controller) {
            super(context);
            this.controller = controller;
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Each texture the view makes available is wrapped in a new Surface.
            controller.onSurfaceReady(new Surface(texture));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            controller.onSurfaceDestroyed();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    }
}
