// Stand-in for the engine's ContentViewCore (the browser engine is not rebuilt here): only the
// listener types the app implements, and the hook that creates the fullscreen video view.
package org.chromium.content.browser;

import android.widget.FrameLayout;

public class ContentViewCore {

    public interface BrowserStateListener {
        void OnIframeUrlChange(String notify_text, String target_url);
    }

    public interface FullscreenVideoHandler {
        void onEnterFullscreenVideo(FrameLayout video_layer);

        void onExitFullscreenVideo();

        void onVideoBuffering(boolean buffering);
    }

    private static FullscreenVideoHandler sFullscreenVideoHandler;

    public static void setFullscreenVideoHandler(FullscreenVideoHandler handler) {
        sFullscreenVideoHandler = handler;
    }

    public static FullscreenVideoHandler getFullscreenVideoHandler() {
        return sFullscreenVideoHandler;
    }
}
