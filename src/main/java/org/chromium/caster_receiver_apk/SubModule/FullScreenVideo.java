package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;

/**
 * A page video playing fullscreen in the video layer. While it is active it takes every key
 * (KeyboardDispatcher hands them here before JS and the other handlers): BACK leaves fullscreen,
 * the other keys go to the video view. The pointer hides while it plays, and the loading circle
 * stays up while it buffers.
 */
public class FullScreenVideo implements KeyboardDispatcher.KeyProcessor {
    private static final String TAG = "FullScreenVideo";

    private static FullScreenVideo sActiveInstance = null;

    private TvMainActivity mActivity;
    private FrameLayout mVideoLayer;

    private FullScreenVideo(TvMainActivity activity, FrameLayout video_layer) {
        mActivity = activity;
        mVideoLayer = video_layer;
    }

    /**
     * Sets the engine's fullscreen video handler; the active instance lives from its enter to
     * its exit.
     */
    public static void resetFullVideoViewCreator() {
        ContentViewCore.setFullscreenVideoHandler(new ContentViewCore.FullscreenVideoHandler() {
            @Override
            public void onEnterFullscreenVideo(FrameLayout video_layer) {
                Log.i(TAG, "onEnterFullscreenVideo()");
                // A second enter without an exit first closes the previous instance, so its layer
                // is hidden and the pointer and circle are restored before the new one takes over.
                if (sActiveInstance != null) {
                    sActiveInstance.onExit();
                }
                // The cast holds only while the video layer was made with the TvMainActivity as
                // its context; any other context throws ClassCastException here.
                sActiveInstance = new FullScreenVideo((TvMainActivity) video_layer.getContext(), video_layer);
                sActiveInstance.onEnter();
            }

            @Override
            public void onExitFullscreenVideo() {
                Log.i(TAG, "onExitFullscreenVideo()");
                if (sActiveInstance != null) {
                    // Cleared before onExit runs, so getActiveInstance() already returns null
                    // while the exit is under way and a second exit call does nothing.
                    FullScreenVideo instance = sActiveInstance;
                    sActiveInstance = null;
                    instance.onExit();
                }
            }

            @Override
            public void onVideoBuffering(boolean buffering) {
                Log.i(TAG, "onVideoBuffering(): buffering=" + buffering);
                // Buffering reports that come while no video is fullscreen are dropped.
                if (sActiveInstance != null) {
                    sActiveInstance.setBuffering(buffering);
                }
            }
        });
    }

    /**
     * Null when no video is fullscreen.
     */
    public static FullScreenVideo getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Always true: no key leaves a fullscreen video. BACK (down and up) is kept, and its up
     * leaves fullscreen; the other keys go to the video view.
     */
    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the up asks to leave, so one press leaves once; the down is swallowed with the
            // rest.
            if (action == KeyEvent.ACTION_UP) {
                QuickGetter.getContentViewProxy(mActivity).exitFullscreenVideo();
            }
        } else {
            mVideoLayer.dispatchKeyEvent(event);
        }
        return true;
    }

    private void onEnter() {
        mVideoLayer.setVisibility(View.VISIBLE);
        getMousePointerView().onEnterFullScreenVideo();
    }

    private void onExit() {
        mVideoLayer.setVisibility(View.GONE);
        getMousePointerView().onExitFullScreenVideo();
        // A video left while buffering would otherwise keep the circle up.
        setBuffering(false);
    }

    // The circle ignores hide calls while buffering is flagged, so the flag goes first when it ends.
    private void setBuffering(boolean buffering) {
        CircleAnimView circle_anim_view = (CircleAnimView) mActivity.getModule("UiHelper", "CircleAnimView");
        circle_anim_view.setVideoBufferingCircleStatus(buffering);
        if (buffering) {
            circle_anim_view.showCenterCircleAnimView();
        } else {
            circle_anim_view.hideCircleAnimView();
        }
    }

    private MousePointerView getMousePointerView() {
        return (MousePointerView) mActivity.getModule("UiHelper", "MousePointerView");
    }
}
