package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the content container's height: the device's soft keyboard shrinks it while shown, so
 * a growth of more than a quarter of the height means the keyboard has just hidden.
 */
public class NativeImeVisibleSensor implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "NativeImeVisibleSensor";

    private View mRootView;
    private int mLastHeight = 0;
    private long mHidingTimeStamp = 0;

    public NativeImeVisibleSensor(View root) {
        mRootView = root;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        int height = mRootView.getHeight();
        // The first layout only records the height. E.g. 540 to 1080 grows by 540, more than 1080
        // / 4 = 270; a shrink never sets the stamp.
        if (mLastHeight > 0 && height - mLastHeight > height / 4) {
            mHidingTimeStamp = System.currentTimeMillis();
            Log.i(TAG, "onGlobalLayout(): soft keyboard hidden, height " + mLastHeight + " -> " + height);
        }
        // Updated on every layout, so further layouts at the same height do not set the stamp
        // again.
        mLastHeight = height;
    }

    /**
     * System.currentTimeMillis() when the soft keyboard last hid; 0 before that.
     */
    public long getHidingTimeStamp() {
        return mHidingTimeStamp;
    }
}
