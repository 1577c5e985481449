package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;

import org.chromium.content_shell.Shell;

/**
 * One browser tab: the ex-data of its Shell. The tab name is the shell's name, the one the engine
 * and SystemJsDelegate pass to the listeners' tabFilter.
 */
public class PageTab {
    private Shell mShell;
    private String mSettings;
    /**
     * Null until set; returnToPreviousTab takes it and sets it back to null when the cover shows
     * it.
     */
    private Bitmap mScreenShot = null;

    /**
     * settings_json is the JSON given to navToUrlInNewTab (e.g. "no_default_anim"); null is kept
     * as "{}".
     */
    public PageTab(Shell shell, String settings_json) {
        mShell = shell;
        mSettings = settings_json == null ? "{}" : settings_json;
    }

    public String getTabName() {
        // Read from the shell each time, not stored.
        return mShell.getName();
    }

    public String getSettings() {
        return mSettings;
    }

    /**
     * The last screenshot of this tab, taken when another tab was opened over it; shown by the
     * quick-switch cover when the user comes back to it.
     */
    public void setScreenShot(Bitmap bitmap) {
        mScreenShot = bitmap;
    }

    public Bitmap getScreenShot() {
        return mScreenShot;
    }

    public Shell getShell() {
        return mShell;
    }
}
