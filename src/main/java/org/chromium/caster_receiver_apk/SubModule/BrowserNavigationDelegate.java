package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;

/**
 * Navigation for the menu, the keys and the helpers: the home page in the first tab, new
 * addresses in the active tab or in a new one, and back/forward over the active tab's history
 * (going back past its first page returns to the tab it was opened over).
 */
public class BrowserNavigationDelegate {
    private static final String TAG = "BrowserNavigationDelegate";

    private static final String HOME_PAGE_URL = "http://tv.seldanix.cn/index.html";

    private TvMainActivity mActivity;
    /**
     * Replaced by setGameHomePage. isCurrentHomePage and navBackToHomePage both use whichever
     * value is set.
     */
    private String mHomePageUrl = HOME_PAGE_URL;
    // the main iframe's address as last reported by the engine; "" before the first page
    private String mCurrentUrl = "";

    public BrowserNavigationDelegate(TvMainActivity activity) {
        mActivity = activity;
    }

    /**
     * A game build's page replaces the home page.
     */
    public void setGameHomePage(String url) {
        Log.i(TAG, "setGameHomePage(): url=" + url);
        // Does not reload anything. The new page takes effect on the next navBackToHomePage.
        mHomePageUrl = url;
    }

    public void navBackToHomePage() {
        Log.i(TAG, "navBackToHomePage(): url=" + mHomePageUrl);
        // Always loads into the first tab, whichever tab is active.
        getPageTabsManager().loadUrlInFirstTab(mHomePageUrl);
    }

    public void navToNewUrl(String url) {
        Log.i(TAG, "navToNewUrl(): url=" + url);
        getPageTabsManager().loadUrlInActiveTab(url);
    }

    public void navToUrlInNewTab(String url, String settings_json) {
        Log.i(TAG, "navToUrlInNewTab(): url=" + url + " settings=" + settings_json);
        // A null settings_json is passed as "{}", so PageTabsManager gets an empty JSON object
        // instead of null.
        getPageTabsManager().openUrlInNewTab(url, settings_json == null ? "{}" : settings_json);
    }

    public boolean navCanGoBack() {
        // Back is possible when the tab has history or can return to the tab it was opened over.
        // navGoBack tries these in the same order.
        return getActiveShell().canGoBack() || getPageTabsManager().canReturnToPreviousTab();
    }

    public boolean navCanGoForward() {
        return getActiveShell().canGoForward();
    }

    public void navGoBack() {
        Shell shell = getActiveShell();
        // The tab's own history comes first. Back leaves the tab only at its first page.
        if (shell.canGoBack()) {
            shell.goBack();
        } else if (getPageTabsManager().canReturnToPreviousTab()) {
            getPageTabsManager().returnToPreviousTab();
        }
    }

    public void navGoForward() {
        Shell shell = getActiveShell();
        if (shell.canGoForward()) {
            shell.goForward();
        }
    }

    public void setCurrentUrl(String url) {
        // null is stored as "", so getCurrentUrl and isCurrentHomePage never see null.
        mCurrentUrl = url == null ? "" : url;
    }

    public String getCurrentUrl() {
        return mCurrentUrl;
    }

    public String getWebTitle() {
        return getActiveShell().getTitle();
    }

    public boolean isCurrentHomePage() {
        // Exact string match, so an added trailing slash or query means it is not the home page.
        return mCurrentUrl.equals(mHomePageUrl);
    }

    private Shell getActiveShell() {
        return mActivity.getShellManager().getActiveShell();
    }

    private PageTabsManager getPageTabsManager() {
        // Looked up on every call among BrowserHelper's modules.
        return (PageTabsManager) mActivity.getModule("BrowserHelper", "PageTabsManager");
    }
}
