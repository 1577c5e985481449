package cn.seldanix.base;

import android.util.Log;

import cn.seldanix.process_utils.HttpCommunication;

/**
 * Reads the update server's files. Call these off the main thread.
 */
public class GetUpdateInfo {
    private static final String TAG = "GetUpdateInfo";

    /**
     * The version JSON at url, e.g. [{"SeldaNix_TV.apk":{"verCode":"..","verName":"..","md5":".."}}],
     * or null on failure.
     */
    public static String getUpdataVerJSON(String url) {
        return getText(url);
    }

    /** The new version's change notes at url, or null on failure. */
    public static String getVersionDetail(String url) {
        return getText(url);
    }

    /**
     * Any exception, including a status other than 200 from the download, is logged and becomes
     * null. Callers therefore only need to test for null.
     */
    private static String getText(String url) {
        try {
            return HttpCommunication.getFileStringFromServerNoCache(url);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + url + ": " + e);
            return null;
        }
    }
}
