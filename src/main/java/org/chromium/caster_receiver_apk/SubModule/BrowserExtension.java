package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;

/**
 * Browser extras: a screenshot of the active tab, and the bookmarks ("web_collection"
 * preferences, address -> title).
 */
public class BrowserExtension {
    private static final String TAG = "BrowserExtension";

    /**
     * Keys are page addresses, so collecting the same address again overwrites its title.
     */
    private static final String PREFS_WEB_COLLECTION = "web_collection";

    private TvMainActivity mActivity;
    private ShellManager mShellManager;

    public BrowserExtension(TvMainActivity activity, ShellManager shell_manager) {
        mActivity = activity;
        mShellManager = shell_manager;
    }

    /**
     * The callback runs on the main thread, with null when no screenshot could be taken.
     */
    public void takeScreenshot(ContentReadbackHandler.GetBitmapCallback callback) {
        // Reads the tab that is active when this is called.
        mShellManager.getContentReadbackHandler().getContentBitmapAsync(mShellManager.getActiveShell(), callback);
    }

    public void collectWebSite(String url, String title) {
        Log.i(TAG, "collectWebSite(): url=" + url + " title=" + title);
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_WEB_COLLECTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // putString with a null value would remove the entry, so a missing title is stored as "".
        editor.putString(url, title == null ? "" : title);
        // commit writes on the calling thread and returns only once the write is done.
        editor.commit();
    }
}
