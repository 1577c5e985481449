/*
 * Loads the build's settings lazily from a properties asset the first time they are asked for, and
 * caches them in a static field for the rest of the process. If the asset is missing or a key is
 * absent, the field's initial value is kept. getConfig is synchronized, so concurrent first calls
 * build and publish a single instance.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The build's settings, read once from the asset release_tv_config.properties.
 */
public class ReleaseTvConfig {
    private static final String TAG = "ReleaseTvConfig";

    private static final String CONFIG_ASSET = "release_tv_config.properties";

    /**
     * Stays null until the first getConfig call and is never reset afterwards, so a changed asset
     * is not reread within the same process.
     */
    private static ReleaseTvConfig sConfig = null;

    /** Ends in "browser", "game", "assist" or "education". */
    public String mProductionMode = "seldanix_browser";
    /** "" means AutoUpdateTv's built-in path. */
    public String mAutoUpdatePath = "";
    public boolean mDownloadEnable = true;
    public boolean mShowMenuBtn = true;
    /** Where GameDownload fetches game resources. */
    public String mGameResourceServer = "http://download.vendor.example/Release/game/";

    private ReleaseTvConfig() {
    }

    public static synchronized ReleaseTvConfig getConfig(Context context) {
        if (sConfig == null) {
            ReleaseTvConfig config = new ReleaseTvConfig();
            Properties props = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open(CONFIG_ASSET);
                // A UTF-8 reader is used because Properties.load on a raw InputStream decodes the
                // bytes as ISO-8859-1.
                props.load(new InputStreamReader(in, "UTF-8"));
            } catch (IOException e) {
                // If the asset cannot be opened, props stays empty and every getProperty call
                // below returns the field's default.
                Log.w(TAG, "getConfig(): " + CONFIG_ASSET + " not read, defaults used");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Each value is trimmed, and the current field value is passed in as the fallback, so
            // an absent key leaves the initial value unchanged.
            config.mProductionMode = props.getProperty("production_mode", config.mProductionMode).trim();
            config.mAutoUpdatePath = props.getProperty("auto_update_path", config.mAutoUpdatePath).trim();
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such
            // as "yes" or "1" turns the flag off.
            config.mDownloadEnable = Boolean.parseBoolean(
                    props.getProperty("download_enable", Boolean.toString(config.mDownloadEnable)).trim());
            config.mShowMenuBtn = Boolean.parseBoolean(
                    props.getProperty("show_menu_btn", Boolean.toString(config.mShowMenuBtn)).trim());
            config.mGameResourceServer = props.getProperty("game_resource_server", config.mGameResourceServer).trim();
            // The instance is published only after all fields are filled, so no caller sees a
            // half-read config.
            sConfig = config;
        }
        return sConfig;
    }

    /** Manufacturer and model, e.g. "TCL Rio-E5". */
    public static String getRealDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
