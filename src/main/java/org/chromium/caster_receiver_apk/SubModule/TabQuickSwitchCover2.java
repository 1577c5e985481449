/*
 * Shows a caller-supplied bitmap over the page during a tab switch and hides it once the new page
 * has drawn. startWithBitmap shows the image, locks the keyboard, schedules a 2000 ms fallback
 * close and registers a swap listener. After onSetWindowToNewShell, the third completed buffer
 * swap replaces the fallback with a close 100 ms later. closeCoverInternal hides the cover,
 * unlocks the keyboard and unregisters the listener.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewRenderView;

public class TabQuickSwitchCover2 {
    private TvMainActivity mActivity;
    private FrameLayout mCoverView;
    private FrameLayout mPageCopy;
    /**
     * A value of -1 means swaps are not counted; onSetWindowToNewShell starts counting at 0.
     */
    private int mFrameSwappedCount = -1;
    
    private static final String TAG = "TabQuickSwitchCover2";
    
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    
    public TabQuickSwitchCover2(TvMainActivity activity) {
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover);
        mPageCopy = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover_page_copy);
    }
    
    public void startCover(Bitmap cover_bitmap, final Runnable cover_started_callback) {
        if (QuickGetter.getTabSwitchingCover2(mActivity).isRunning()) {
            cover_started_callback.run();
        } else {
            startWithBitmap(cover_bitmap);

            // The callback is posted rather than run directly, so it runs after the current
            // message, once the cover has been set up here.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    cover_started_callback.run();
                }
            });
        }   
    }
    
    private void startWithBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "startWithBitmap(): Parameter error, Bitmap is null");
        } else {
            resetCoverImage(bitmap);
            mCoverView.setVisibility(View.VISIBLE);
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);

            // Removing first keeps a single pending close, so a repeated start restarts the 2000
            // ms fallback instead of adding a second one.
            mMainThreadHandler.removeCallbacks(mCloseCoverTask);
            mMainThreadHandler.postDelayed(mCloseCoverTask, 2000);
            
            QuickGetter.getShellManager(mActivity).getContentViewRenderView().registerSwapListener(mWindowCompositingListener);
        }
    }
    
    private ContentViewRenderView.SwapListener mWindowCompositingListener = new ContentViewRenderView.SwapListener() {
        
        @Override
        public void onSwapBuffersCompleted() {
            if (mFrameSwappedCount >= 0) {
                mFrameSwappedCount++;
                Log.i(TAG, "onCompositingDidCommit(): mCompositingCount="+ mFrameSwappedCount + " time=" + SystemClock.elapsedRealtime());
                // E.g. swaps 1 and 2 do nothing; on the third the fallback is replaced by a 100 ms
                // close and counting stops.
                if (mFrameSwappedCount >= 3) {
                    mMainThreadHandler.removeCallbacks(mCloseCoverTask);
                    mMainThreadHandler.postDelayed(mCloseCoverTask, 100);

                    mFrameSwappedCount = -1;
                }
            }
        }
        
        @Override
        public void onSetWindowToNewShell() {
            mFrameSwappedCount = 0;
        }
    };
    
    private Runnable mCloseCoverTask = new Runnable() {
        @Override
        public void run() {
            closeCoverInternal();
        }
    };
    
    private void resetCoverImage(Bitmap bitmap) {
        ImageResourceManager.getInstance().unloadImage(mPageCopy);
        ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopy, bitmap);
    }
    
    private void closeCoverInternal() {
        ImageResourceManager.getInstance().unloadImage(mPageCopy);
        mCoverView.setVisibility(View.GONE);
        QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
        // Counting is reset, including after a fallback close, so later swaps are not counted
        // toward another cover.
        mFrameSwappedCount = -1;
        
        QuickGetter.getShellManager(mActivity).getContentViewRenderView().unregisterSwapListener(mWindowCompositingListener);
    }
    
}
