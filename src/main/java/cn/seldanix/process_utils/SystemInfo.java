package cn.seldanix.process_utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Screen size and scales, measured once the browser starts.
 */
public class SystemInfo {
    private static final String TAG = "SystemInfo";

    /**
     * Fields are written only before an instance is published. A reader therefore sees either the
     * defaults or a full measurement.
     */
    public static class ScreenInfo {
        public int ScreenWidth = 0;
        public int ScreenHeight = 0;
        public float DpiScale = 1.0f;
        public float SpScale = 1.0f;
        public boolean isReady = false;
    }

    // Never null; isReady stays false until measureScreen has run.
    private static ScreenInfo sScreenInfo = new ScreenInfo();

    /** Fills the screen info from the display metrics. video_layer is not needed for that. */
    public static void measureScreen(Context context, FrameLayout video_layer) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A new object is swapped in whole, so a caller holding the old one never sees a mix of
        // values.
        ScreenInfo info = new ScreenInfo();
        info.ScreenWidth = dm.widthPixels;
        info.ScreenHeight = dm.heightPixels;
        // For example, density is 2.0 on a 320 dpi screen. scaledDensity also includes the user's
        // font scale.
        info.DpiScale = dm.density;
        info.SpScale = dm.scaledDensity;
        info.isReady = true;
        sScreenInfo = info;
        Log.i(TAG, "measureScreen(): " + info.ScreenWidth + "x" + info.ScreenHeight
                + " density=" + info.DpiScale + " scaledDensity=" + info.SpScale);
    }

    public static ScreenInfo getScreenInfo() {
        return sScreenInfo;
    }
}
