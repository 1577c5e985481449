// Stand-in for the engine's proxy to the active tab's ContentViewCore (the browser engine is not
// rebuilt here): it follows the active shell, keeps the JS interfaces and core settings, and
// records the scripts sent to the page, since no page runs. The set/enter methods marked "run"
// let a run play what the page or its video would do.
package org.chromium.content.browser;

import android.view.View;
import android.widget.FrameLayout;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentViewProxy {

    public interface CoreChangedListener {
        void onContentViewCoreChanged(View new_content_view);

        void onFocusedNodeEditabilityChanged(boolean editable);
    }

    private final ShellManager mShellManager;
    private final Map<String, Object> mJavascriptInterfaces = new HashMap<String, Object>();
    private final List<String> mEvaluatedScripts = new ArrayList<String>();
    private final List<CoreChangedListener> mCoreChangedListeners = new ArrayList<CoreChangedListener>();
    private ContentViewCore.BrowserStateListener mBrowserStateListener;
    private FrameLayout mVideoLayoutLayer;
    private View mVideoView;

    public ContentViewProxy(ShellManager shell_manager) {
        mShellManager = shell_manager;
    }

    // The page may call only the methods annotated with @JavascriptInterface.
    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    public Object getJavascriptInterface(String name) {
        return mJavascriptInterfaces.get(name);
    }

    public void evaluateJavaScript(String script) {
        mEvaluatedScripts.add(script);
    }

    public void ensuredEvalScript(String script) {
        mEvaluatedScripts.add(script);
    }

    public List<String> getEvaluatedScripts() {
        return mEvaluatedScripts;
    }

    public void coreSetVideoLayoutLayer(FrameLayout layer) {
        mVideoLayoutLayer = layer;
    }

    public void coreSetBrowserStateListener(ContentViewCore.BrowserStateListener listener) {
        mBrowserStateListener = listener;
    }

    public void addCoreChangedListener(CoreChangedListener listener) {
        mCoreChangedListeners.add(listener);
    }

    public boolean isContentViewValid() {
        return mShellManager.getActiveShell() != null;
    }

    public View getContentView() {
        Shell shell = mShellManager.getActiveShell();
        return shell == null ? null : shell.getContentView();
    }

    public void onActiveShellChanged(Shell shell) {
        for (CoreChangedListener listener : mCoreChangedListeners) {
            listener.onContentViewCoreChanged(shell.getContentView());
        }
    }

    public void onIframeUrlChange(String notify_text, String target_url) {
        if (mBrowserStateListener != null) {
            mBrowserStateListener.OnIframeUrlChange(notify_text, target_url);
        }
    }

    // run: the page's video asks for fullscreen; the video view goes into the video layer.
    public void enterFullscreenVideo() {
        ContentViewCore.FullscreenVideoHandler handler = ContentViewCore.getFullscreenVideoHandler();
        if (mVideoLayoutLayer == null || handler == null || mVideoView != null) {
            return;
        }
        mVideoView = new View(mVideoLayoutLayer.getContext());
        mVideoLayoutLayer.addView(mVideoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        handler.onEnterFullscreenVideo(mVideoLayoutLayer);
    }

    public void exitFullscreenVideo() {
        if (mVideoView == null) {
            return;
        }
        mVideoLayoutLayer.removeView(mVideoView);
        mVideoView = null;
        ContentViewCore.FullscreenVideoHandler handler = ContentViewCore.getFullscreenVideoHandler();
        if (handler != null) {
            handler.onExitFullscreenVideo();
        }
    }

    // run: the fullscreen video starts or stops buffering.
    public void setVideoBuffering(boolean buffering) {
        ContentViewCore.FullscreenVideoHandler handler = ContentViewCore.getFullscreenVideoHandler();
        if (mVideoView != null && handler != null) {
            handler.onVideoBuffering(buffering);
        }
    }

    // run: a text field of the page takes (true) or loses (false) the focus.
    public void setFocusedNodeEditable(boolean editable) {
        for (CoreChangedListener listener : mCoreChangedListeners) {
            listener.onFocusedNodeEditabilityChanged(editable);
        }
    }
}
