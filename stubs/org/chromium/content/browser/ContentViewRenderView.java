// Stand-in for the engine's compositor view (the renderer is not rebuilt here): it tells its
// swap listeners when the window moves to another shell and when a frame has been drawn.
package org.chromium.content.browser;

import java.util.ArrayList;
import java.util.List;

public class ContentViewRenderView {

    public interface SwapListener {
        void onSwapBuffersCompleted();

        void onSetWindowToNewShell();
    }

    private final List<SwapListener> mSwapListeners = new ArrayList<SwapListener>();

    public void registerSwapListener(SwapListener listener) {
        mSwapListeners.add(listener);
    }

    public void unregisterSwapListener(SwapListener listener) {
        mSwapListeners.remove(listener);
    }

    public void notifySwapBuffersCompleted() {
        for (SwapListener listener : new ArrayList<SwapListener>(mSwapListeners)) {
            listener.onSwapBuffersCompleted();
        }
    }

    public void notifySetWindowToNewShell() {
        for (SwapListener listener : new ArrayList<SwapListener>(mSwapListeners)) {
            listener.onSetWindowToNewShell();
        }
    }
}
