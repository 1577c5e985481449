package org.chromium.caster_receiver_apk.InputModule;

import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;

/**
 * Key codes the page registers through the "jJsCatchedKey" JS interface. Such a key is handed to
 * the page as iframe_page_cast_.contentWindow.onJsCatchedKey(keyCode, action) and consumed, both
 * its down and its up. The list is touched from the JS thread and the main thread.
 */
public class JsCatchedKey implements KeyboardDispatcher.KeyProcessor {
    private static final String TAG = "JsCatchedKey";

    private TvMainActivity mActivity;
    /**
     * Holds each code at most once. Every access holds the list's lock.
     */
    private final List<Integer> mCatchedKeyCodes = new ArrayList<Integer>();

    public JsCatchedKey(TvMainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(int key_code) {
        Log.d(TAG, "addJsCatchedKeyCode(): key_code=" + key_code);
        synchronized (mCatchedKeyCodes) {
            // A repeated registration is ignored, so the list does not grow when a page registers
            // the same key again.
            if (!mCatchedKeyCodes.contains(key_code)) {
                mCatchedKeyCodes.add(key_code);
            }
        }
    }

    public void clearAllJsCatchedKeyCode() {
        synchronized (mCatchedKeyCodes) {
            mCatchedKeyCodes.clear();
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        // The lock is released before the script runs, so a page registering a key never waits on
        // the evaluation.
        synchronized (mCatchedKeyCodes) {
            if (!mCatchedKeyCodes.contains(keyCode)) {
                return false;
            }
        }

        ContentViewProxy content_view_proxy = QuickGetter.getContentViewProxy(mActivity);
        // Without a content view the key is still consumed. It is then dropped rather than passed
        // on.
        if (content_view_proxy != null) {
            // keyCode and action are ints, so the script text needs no quoting.
            content_view_proxy.evaluateJavaScript("iframe_page_cast_.contentWindow.onJsCatchedKey("
                    + keyCode + "," + action + ")");
        }
        return true;
    }
}
