// Stand-in for the content shell's tab container (the browser engine is not rebuilt here):
// it owns the shells (tabs), reports what a browser reports while a shell loads, and hands
// browser downloads to the ShellDownloader. No page is fetched or run.
package org.chromium.content_shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.ContentViewRenderView;

import java.util.ArrayList;
import java.util.List;

public class ShellManager extends FrameLayout {

    public interface ShellDownloader {
        void downloadFile(String download_url, String origin_download_url, String suggest_file_name,
                String mime_type, long total_size_bytes);
    }

    public interface LoadingProgressListener {
        void onUpdateProgress(double new_progress);

        boolean tabFilter(String tab_name);
    }

    public interface TabSwitchListener {
        void onTabSwitch(String to_tab);
    }

    /**
     * Each load reports these same three fixed progress values, all posted at once to the main
     * thread, whatever the URL; a real engine's progress follows the page as it actually loads.
     */
    private static final double[] LOADING_STEPS = {0.3, 0.7, 1.0};
    private static final int FRAMES_PER_LOAD = 3;

    private final List<Shell> mShells = new ArrayList<Shell>();
    private Shell mActiveShell;
    private int mShellCount = 0;
    private final ContentViewProxy mContentViewProxy = new ContentViewProxy(this);
    private final ContentViewRenderView mContentViewRenderView = new ContentViewRenderView();
    private final ContentReadbackHandler mContentReadbackHandler = new ContentReadbackHandler();
    private final List<LoadingProgressListener> mLoadingProgressListeners = new ArrayList<LoadingProgressListener>();
    private final List<TabSwitchListener> mTabSwitchListeners = new ArrayList<TabSwitchListener>();
    private ShellDownloader mShellDownloader;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Shell createShell() {
        mShellCount++;
        Shell shell = new Shell(getContext(), this, "tab_" + mShellCount);
        shell.setVisibility(View.GONE);
        mShells.add(shell);
        addView(shell, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return shell;
    }

    public void switchToShell(Shell shell) {
        if (mActiveShell != null) {
            mActiveShell.setVisibility(View.GONE);
        }
        mActiveShell = shell;
        shell.setVisibility(View.VISIBLE);
        shell.getContentView().requestFocus();
        mContentViewProxy.onActiveShellChanged(shell);
        for (TabSwitchListener listener : new ArrayList<TabSwitchListener>(mTabSwitchListeners)) {
            listener.onTabSwitch(shell.getName());
        }
        mContentViewRenderView.notifySetWindowToNewShell();
        postFrames();
    }

    public void closeShell(Shell shell) {
        mShells.remove(shell);
        removeView(shell);
        if (mActiveShell == shell) {
            mActiveShell = null;
        }
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    public List<Shell> getShells() {
        return mShells;
    }

    public ContentViewProxy getContentViewProxy() {
        return mContentViewProxy;
    }

    public ContentViewRenderView getContentViewRenderView() {
        return mContentViewRenderView;
    }

    public ContentReadbackHandler getContentReadbackHandler() {
        return mContentReadbackHandler;
    }

    public void addLoadingProgressListener(LoadingProgressListener listener) {
        mLoadingProgressListeners.add(listener);
    }

    public void removeLoadingProgressListener(LoadingProgressListener listener) {
        mLoadingProgressListeners.remove(listener);
    }

    public void addTabSwitchListener(TabSwitchListener listener) {
        mTabSwitchListeners.add(listener);
    }

    public void removeTabSwitchListener(TabSwitchListener listener) {
        mTabSwitchListeners.remove(listener);
    }

    public void setShellDownloader(ShellDownloader downloader) {
        mShellDownloader = downloader;
    }

    public ShellDownloader getShellDownloader() {
        return mShellDownloader;
    }

    // Called by a shell that starts loading a URL: progress for that tab, the main iframe's new
    // address when it is the active tab, then the frames it draws.
    void onShellLoadUrl(final Shell shell, final String url) {
        for (final double progress : LOADING_STEPS) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (LoadingProgressListener listener
                            : new ArrayList<LoadingProgressListener>(mLoadingProgressListeners)) {
                        if (listener.tabFilter(shell.getName())) {
                            listener.onUpdateProgress(progress);
                        }
                    }
                }
            });
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shell == mActiveShell) {
                    mContentViewProxy.onIframeUrlChange("ifr_page_cast", url);
                }
            }
        });
        postFrames();
    }

    private void postFrames() {
        // Each tab switch or load posts exactly three swap notifications; a real compositor
        // reports a swap for every frame it actually draws.
        for (int i = 0; i < FRAMES_PER_LOAD; i++) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContentViewRenderView.notifySwapBuffersCompleted();
                }
            });
        }
    }
}
