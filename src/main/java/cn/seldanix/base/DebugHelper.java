package cn.seldanix.base;

import android.content.Context;

/**
 * Debug module of BaseHelper. Nothing calls it yet; it is only constructed and registered.
 */
public class DebugHelper {
    /**
     * The context is neither kept nor used, so constructing this has no effect.
     */
    public DebugHelper(Context context) {
    }
}
