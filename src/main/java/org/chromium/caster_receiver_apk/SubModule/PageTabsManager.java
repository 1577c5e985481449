package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

/**
 * Owns the tabs (one Shell each, with a PageTab as its ex-data) in the order they were opened: the
 * first tab holds the home page, each later tab was opened over the one before it. Opening,
 * leaving and reloading a tab are covered by the UiHelper covers once they exist.
 */
public class PageTabsManager {
    private static final String TAG = "PageTabsManager";

    private TvMainActivity mActivity;
    private ShellManager mShellManager;
    private ArrayList<PageTab> mTabs = new ArrayList<PageTab>();

    public PageTabsManager(TvMainActivity activity, ShellManager shell_manager) {
        mActivity = activity;
        mShellManager = shell_manager;

        // the first tab, the home page's
        Shell shell = mShellManager.createShell();
        PageTab first_tab = new PageTab(shell, "{}");
        shell.setExData(first_tab);
        mTabs.add(first_tab);
        // mTabs always keeps this tab at index 0; getFirstTab() and canReturnToPreviousTab() rely
        // on it.
        mShellManager.switchToShell(shell);
    }

    public PageTab getActiveTab() {
        return (PageTab) mShellManager.getActiveShell().getExData();
    }

    public PageTab getFirstTab() {
        return mTabs.get(0);
    }

    /**
     * Opens url in a new tab over the active one. The switching cover shows the active tab's
     * screenshot until the new tab's DOMContentLoaded; the switch and the load run once it is up.
     */
    public void openUrlInNewTab(final String url, String settings_json) {
        final Shell shell = mShellManager.createShell();
        PageTab new_tab = new PageTab(shell, settings_json);
        shell.setExData(new_tab);
        // Added before the switch, so while the cover runs the new tab is listed but not yet
        // active.
        mTabs.add(new_tab);
        Log.i(TAG, "openUrlInNewTab(): tab=" + new_tab.getTabName() + " url=" + url);

        Runnable switch_and_load = new Runnable() {
            public void run() {
                mShellManager.switchToShell(shell);
                shell.loadUrl(url);
            }
        };

        TabSwitchingCover2 cover = QuickGetter.getTabSwitchingCover2(mActivity);
        if (cover == null) {
            // Before UiHelper's modules exist there is no cover; the switch and load run at once.
            switch_and_load.run();
        } else {
            cover.startCover(new_tab, switch_and_load);
        }
    }

    /**
     * Loads url in the active tab. Over a page already shown, the url change cover keeps the
     * page's screenshot up (keys locked) until the tab's DOMContentLoaded.
     */
    public void loadUrlInActiveTab(final String url) {
        final PageTab active_tab = getActiveTab();
        final IframeUrlChangeCover cover = (IframeUrlChangeCover) getUiModule("IframeUrlChangeCover");
        // An empty url means no page is shown yet, so there is nothing to cover; the url loads at
        // once.
        if (cover == null || active_tab.getShell().getUrl().isEmpty()) {
            active_tab.getShell().loadUrl(url);
            return;
        }

        cover.startCover(active_tab, new Runnable() {
            public void run() {
                // The cover unlocks the keys when it closes, but does not lock them itself.
                if (cover.isRunning()) {
                    QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);
                }
                active_tab.getShell().loadUrl(url);
            }
        });
    }

    /**
     * Makes the first tab active, closes every other tab and loads url there.
     */
    public void loadUrlInFirstTab(String url) {
        PageTab first_tab = getFirstTab();
        // Switched first so the active shell is never one of those closed below.
        if (getActiveTab() != first_tab) {
            mShellManager.switchToShell(first_tab.getShell());
        }
        // Closes from the last tab back, leaving only the first.
        while (mTabs.size() > 1) {
            closeTab(mTabs.get(mTabs.size() - 1));
        }
        first_tab.getShell().loadUrl(url);
    }

    /**
     * True when the active tab was opened over another one.
     */
    public boolean canReturnToPreviousTab() {
        return getActiveTab() != getFirstTab();
    }

    /**
     * Closes the active tab and goes back to the tab it was opened over, behind the quick-switch
     * cover showing that tab's last screenshot.
     */
    public void returnToPreviousTab() {
        final PageTab current_tab = getActiveTab();
        // Needs the active tab not to be the first (canReturnToPreviousTab()); for the first tab
        // the index is -1 and get throws.
        final PageTab previous_tab = mTabs.get(mTabs.indexOf(current_tab) - 1);
        Log.i(TAG, "returnToPreviousTab(): from " + current_tab.getTabName() + " to " + previous_tab.getTabName());

        Runnable switch_back = new Runnable() {
            public void run() {
                // a second request made before the first one ran finds the tab already closed
                if (!mTabs.contains(current_tab)) {
                    return;
                }
                // Switched before closing so the active shell is never the closed one.
                mShellManager.switchToShell(previous_tab.getShell());
                closeTab(current_tab);

                // No new page is reported for a tab we come back to, so the nav state is set here.
                BrowserNavigationDelegate navigation_delegate = QuickGetter.getBrowserNavigationDelegate(mActivity);
                navigation_delegate.setCurrentUrl(previous_tab.getShell().getUrl());
                MenuLayoutView menu_layout_view = (MenuLayoutView) getUiModule("MenuLayoutView");
                if (menu_layout_view != null) {
                    menu_layout_view.updateBackForwardImageResource(navigation_delegate.navCanGoBack(),
                            navigation_delegate.navCanGoForward());
                }
            }
        };

        TabQuickSwitchCover2 cover = (TabQuickSwitchCover2) getUiModule("TabQuickSwitchCover2");
        if (cover == null) {
            switch_back.run();
        } else {
            // the cover releases the bitmap when it closes
            Bitmap screen_shot = previous_tab.getScreenShot();
            // Cleared so the tab no longer refers to the bitmap the cover releases.
            previous_tab.setScreenShot(null);
            cover.startCover(screen_shot, switch_back);
        }
    }

    private void closeTab(PageTab tab) {
        Log.i(TAG, "closeTab(): tab=" + tab.getTabName());
        mTabs.remove(tab);
        mShellManager.closeShell(tab.getShell());
    }

    // UiHelper's modules exist only from its onBrowserReady
    private Object getUiModule(String module_name) {
        return mActivity.hasModule("UiHelper", module_name) ? mActivity.getModule("UiHelper", module_name) : null;
    }
}
