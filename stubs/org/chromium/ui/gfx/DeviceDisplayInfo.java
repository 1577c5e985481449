// Stand-in for the engine's display information: the display size from the DisplayMetrics.
package org.chromium.ui.gfx;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceDisplayInfo {
    private final DisplayMetrics mMetrics;

    private DeviceDisplayInfo(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    public static DeviceDisplayInfo create(Context context) {
        return new DeviceDisplayInfo(context);
    }

    public int getDisplayWidth() {
        return mMetrics.widthPixels;
    }

    public int getDisplayHeight() {
        return mMetrics.heightPixels;
    }
}
