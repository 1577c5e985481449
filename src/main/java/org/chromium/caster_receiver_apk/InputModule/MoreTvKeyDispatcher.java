package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Keys for the "moretv" pages. Those pages take keys only inside iframe_page_cast_ (CircleAnimView
 * focuses that iframe after a moretv page loads), so a D-pad or ENTER key-down on a moretv page
 * first puts the focus back into the iframe; the key itself is never consumed here.
 */
public class MoreTvKeyDispatcher implements KeyboardDispatcher.KeyProcessor {
    private TvMainActivity mActivity;

    public MoreTvKeyDispatcher(TvMainActivity activity, KeyboardDispatcher keyboard_dispatcher) {
        mActivity = activity;
    }

    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        // getCurrentUrl gives "" rather than null before the first page, so no null check is
        // needed.
        String url = QuickGetter.getBrowserNavigationDelegate(mActivity).getCurrentUrl();
        // Matches "moretv" anywhere in the address, including the path and the query.
        if (!url.contains("moretv")) {
            return false;
        }

        // Only the key-down moves the focus. The up goes to whatever holds the focus by then.
        if (action == KeyEvent.ACTION_DOWN && isPageKey(keyCode)) {
            // Only while the page holds the focus, so the menu and the address bar keep theirs.
            ContentViewProxy content_view_proxy = QuickGetter.getContentViewProxy(mActivity);
            if (content_view_proxy != null && content_view_proxy.getContentView() != null
                    && mActivity.getWindow().getDecorView().findFocus() == content_view_proxy.getContentView()) {
                QuickGetter.getSystemJsDelegate(mActivity).requestFocusOnIframe();
            }
        }
        // Always false, so the key still reaches later processors and, after the focus move, the
        // page.
        return false;
    }

    private static boolean isPageKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
