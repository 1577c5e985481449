package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's system JS interface ("jSystem"). The page calls the @JavascriptInterface methods
 * from the JS thread; each hands its work to the main thread.
 */
public class SystemJsDelegate {
    private static final String TAG = "SystemJsDelegate";

    public interface DOMContentLoadedListener {
        public void onEventFired();

        public boolean tabFilter(String tab_name);
    }

    private TvMainActivity mActivity;
    /**
     * Not synchronized: the posted runnables read it on the main thread, so add and remove belong
     * on that thread too.
     */
    private ArrayList<DOMContentLoadedListener> mDOMContentLoadedListeners = new ArrayList<DOMContentLoadedListener>();
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public SystemJsDelegate(TvMainActivity activity) {
        mActivity = activity;
    }

    /**
     * The active tab's page reached DOMContentLoaded; told to the listeners that accept that tab.
     */
    @JavascriptInterface
    public void notifyDOMContentLoaded() {
        // The name is read when the runnable runs, so a tab switch between the page's call and
        // this point reports the new tab.
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                String tab_name = QuickGetter.getShellManager(mActivity).getActiveShell().getName();
                Log.i(TAG, "notifyDOMContentLoaded(): tab=" + tab_name);
                // listeners remove themselves when fired
                ArrayList<DOMContentLoadedListener> listeners = new ArrayList<DOMContentLoadedListener>(
                        mDOMContentLoadedListeners);
                // Iterating the copy lets onEventFired remove its listener without breaking the
                // loop. A listener added during the loop waits for the next event.
                for (DOMContentLoadedListener listener : listeners) {
                    if (listener.tabFilter(tab_name)) {
                        listener.onEventFired();
                    }
                }
            }
        });
    }

    /**
     * The home page has loaded: the startup cover may close and the page gets the network state.
     */
    @JavascriptInterface
    public void notifyHomePageLoaded() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "notifyHomePageLoaded()");
                ((StartupScreenControl) mActivity.getModule("UiHelper", "StartupScreenControl"))
                        .startupMainpageLoadDone();
                NetworkStatusUi network_status_ui = (NetworkStatusUi) mActivity.getModule("UiHelper",
                        "NetworkStatusUi");
                network_status_ui.notifyHomepageReady();
                network_status_ui.triggerNetworkTypeReport();
            }
        });
    }

    /**
     * The page asks for a game: param_json is NativeAppWebLoader.downloadGame's parameter set
     * (packageName, gameName, controllerUrl, pid, ptype).
     */
    @JavascriptInterface
    public void downloadGame(final String param_json) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "downloadGame(): " + param_json);
                try {
                    ((NativeAppWebLoader) mActivity.getModule("UiHelper", "NativeAppWebLoader"))
                            .downloadGame(new JSONObject(param_json));
                } catch (JSONException e) {
                    Log.e(TAG, "downloadGame(): bad parameter " + param_json);
                }
            }
        });
    }

    /**
     * The download page is shown (true) or left (false).
     */
    @JavascriptInterface
    public void setDownloadNotify(final boolean enable) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                ((DownloadManager) mActivity.getModule("UtilsHelper", "DownloadManager"))
                        .setDownloadNotify(enable);
            }
        });
    }

    /**
     * The page asks for a manual update check: its toasts, progress and md5 dialogs are shown.
     */
    @JavascriptInterface
    public void checkUpdate() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                ((AutoUpdateTv) mActivity.getModule("UiHelper", "AutoUpdateTv")).StartCheckUpdate(false, true);
            }
        });
    }

    /**
     * The new tab's page keeps the tab switching cover up after DOMContentLoaded, until it calls
     * tabSwitchingCoverPageLoadDone.
     */
    @JavascriptInterface
    public void frozeTabSwitchingCover() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                QuickGetter.getTabSwitchingCover2(mActivity).froze();
            }
        });
    }

    @JavascriptInterface
    public void tabSwitchingCoverPageLoadDone() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                QuickGetter.getTabSwitchingCover2(mActivity).onPageLoadDone();
            }
        });
    }

    /**
     * BACK no longer cancels the running tab switching cover.
     */
    @JavascriptInterface
    public void setTabSwitchingCoverNotCancelable() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                QuickGetter.getTabSwitchingCover2(mActivity).setNotCancelable();
            }
        });
    }

    /**
     * Called from Java, not from the page. The script needs a global iframe_page_cast_ in the
     * page, and it fails inside the page without it.
     */
    public void requestFocusOnIframe() {
        QuickGetter.getContentViewProxy(mActivity).evaluateJavaScript(
                "iframe_page_cast_.focus();iframe_page_cast_.contentWindow.focus()");
    }

    public void addDOMContentLoadedListener(DOMContentLoadedListener listener) {
        // a cover restarted while it runs adds its listener again
        if (!mDOMContentLoadedListeners.contains(listener)) {
            mDOMContentLoadedListeners.add(listener);
        }
    }

    public void removeDOMContentLoadedListener(DOMContentLoadedListener listener) {
        // Removing a listener that is not held does nothing.
        mDOMContentLoadedListeners.remove(listener);
    }
}
