/*
 * Covers the page area with a screenshot of the current page and a progress bar while a given tab
 * loads. startCover() takes the screenshot asynchronously; when it arrives, startWithBitmap()
 * shows the cover, restarts the progress animation and registers three listeners. mPageTabWaitFor
 * is the shared state: the listeners' tab filters, isRunning() and the close logic all compare
 * against it. The cover closes when the awaited tab fires DOMContentLoaded or the active shell
 * stops being that tab; closeCoverInternal() then removes the listeners, stops the animation and
 * unlocks the keyboard.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.seldanix.base.SmoothProgress;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;

public class IframeUrlChangeCover {

    private static final String TAG = "IframeUrlChangeCover";

    private TvMainActivity mActivity;
    private FrameLayout mCoverView;
    private FrameLayout mPageCopyView;
    private ClipDrawable mProgressDrawable;

    /**
     * Tab whose load the cover is waiting for; non-null exactly while a cover is shown, from
     * startWithBitmap() until closeCoverInternal().
     */
    private PageTab mPageTabWaitFor;

    /**
     * Animation feeding mStepCallback; replaced on each start and set to null on close.
     */
    private SmoothProgress mSmoothProgress;

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public IframeUrlChangeCover(TvMainActivity activity) {
        mActivity = activity;

        mCoverView =
                (FrameLayout) mActivity.findViewById(R.id.url_change_cover);

        mPageCopyView =
                (FrameLayout) mActivity.findViewById(R.id.url_change_cover_page_copy);

        mProgressDrawable =
                (ClipDrawable) mActivity.findViewById(R.id.url_change_cover_progress).getBackground();
    }


    /**
     * The callback is posted to the main thread even when the screenshot comes back null. In that
     * case no cover is shown and isRunning() stays false, but the caller still continues.
     */
    public void startCover(final PageTab page_tab_wait_for, final Runnable cover_started_callback) {
        QuickGetter.getShellManager(mActivity).getActiveShell();
        QuickGetter.getBrowserExtension(mActivity).takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
            @Override
            public void onFinishGetBitmap(final Bitmap bitmap) {
                if (bitmap != null) {
                    startWithBitmap(bitmap, page_tab_wait_for);
                }

                // This Runnable should run in UI thread
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QuickGetter.getShellManager(mActivity).getActiveShell();

                        if (cover_started_callback != null) {
                            cover_started_callback.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * True only after a screenshot arrived and until the cover closes, not during the wait for the
     * screenshot.
     */
    public boolean isRunning() {
        return mPageTabWaitFor != null;
    }

    private void startWithBitmap(
            final Bitmap bitmap, final PageTab page_tab_wait_for) {

        if (page_tab_wait_for == null || bitmap == null) {
            Log.e(TAG, "startWithBitmap(): Parameter error, Bitmap or PageTab is null");
            return;
        }

        // Set before the listeners are registered, so their tabFilter() checks already match the
        // awaited tab when the first event comes in.
        mPageTabWaitFor = page_tab_wait_for;

        resetCoverImage(bitmap);

        mCoverView.setVisibility(View.VISIBLE);

        restartLoadingAnimation();

        // Add callback
        QuickGetter.getSystemJsDelegate(mActivity).addDOMContentLoadedListener(mDOMContentLoadedListener);
        ((ShellManager) mActivity.getModule("BrowserHelper", "ShellManager")).addLoadingProgressListener(mLoadingProgressListener);
        ((ShellManager) mActivity.getModule("BrowserHelper", "ShellManager")).addTabSwitchListener(mTabSwitchListener);
    }


    /**
     * The old image is unloaded from the copy view before the new screenshot is loaded into it.
     */
    private void resetCoverImage(final Bitmap bitmap) {
        ImageResourceManager.getInstance().unloadImage(mPageCopyView);
        ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopyView, bitmap);
    }

    SystemJsDelegate.DOMContentLoadedListener mDOMContentLoadedListener =
            new SystemJsDelegate.DOMContentLoadedListener() {
        @Override
        public void onEventFired() {
            closeCover();
        }

        @Override
        public boolean tabFilter(String tab_name) {
            // Events for other tabs are filtered out, and none pass once the cover has closed and
            // the tab is cleared.
            return mPageTabWaitFor == null ? false : mPageTabWaitFor.getTabName().equals(tab_name);
        }
    };

    ShellManager.LoadingProgressListener mLoadingProgressListener =
            new ShellManager.LoadingProgressListener() {
        @Override
        public void onUpdateProgress(double new_progress) {
            // The load progress reported for the awaited tab is passed to the running animation
            // through setMaxProgress().
            if (mSmoothProgress != null) {
                mSmoothProgress.setMaxProgress(new_progress);
            }
        }

        @Override
        public boolean tabFilter(String tab_name) {
            return mPageTabWaitFor == null ? false : mPageTabWaitFor.getTabName().equals(tab_name);
        }
    };

    ShellManager.TabSwitchListener mTabSwitchListener =
            new ShellManager.TabSwitchListener() {

        @Override
        public void onTabSwitch(String to_tab) {
            // a tab == a shell
            ShellManager shell_manager = QuickGetter.getShellManager(mActivity);
            // Each tab maps to one shell, and its PageTab is held in the shell's ex data. The
            // cover closes when the new active shell holds a different PageTab. It stays up when
            // there is no active shell.
            if (shell_manager.getActiveShell() != null) {
                if (shell_manager.getActiveShell().getExData()
                        != mPageTabWaitFor) {
                    closeCover();
                }
            }
        }
    };


    /**
     * The 500 ms delay keeps the screenshot up briefly after the event fires. Several events in
     * that window post several closes, and the null check in closeCoverInternal() makes each one
     * after the first do nothing. A close left pending when a cover for another tab starts does
     * nothing either.
     */
    private void closeCover() {
        final PageTab page_tab_closing = mPageTabWaitFor;
        mMainThreadHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Compared by reference, so a close posted for one tab cannot close a cover
                // started later for another tab.
                if (mPageTabWaitFor == page_tab_closing) {
                    closeCoverInternal();
                }
            }
        }, 500);
    }

    private void closeCoverInternal() {
        if (mPageTabWaitFor != null) {

            ImageResourceManager.getInstance().unloadImage(mPageCopyView);

            mCoverView.setVisibility(View.GONE);

            // Remove callback
            QuickGetter.getSystemJsDelegate(mActivity).removeDOMContentLoadedListener(mDOMContentLoadedListener);
            ((ShellManager) mActivity.getModule("BrowserHelper", "ShellManager")).removeLoadingProgressListener(mLoadingProgressListener);
            ((ShellManager) mActivity.getModule("BrowserHelper", "ShellManager")).removeTabSwitchListener(mTabSwitchListener);

            mPageTabWaitFor = null;

            // Cannot be null here: each startWithBitmap() creates a SmoothProgress before it sets
            // the tab.
            mSmoothProgress.stop();
            mSmoothProgress = null;

            // Releases the keyboard lock once the cover is gone.
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
        }
    }


    private SmoothProgress.StepCallback mStepCallback = new SmoothProgress.StepCallback() {
        @Override
        public void advance(double new_progress) {
            // ClipDrawable levels run from 0 to 10000, so the progress fraction is scaled. For
            // example, 0.4 gives level 4000, which shows 40% of the bar.
            mProgressDrawable.setLevel((int)(10000 * new_progress));
        }
    };

    /**
     * Resets the bar to empty and stops any previous animation first, so only one SmoothProgress
     * drives mProgressDrawable at a time.
     */
    private void restartLoadingAnimation() {
        mProgressDrawable.setLevel(0);

        if (mSmoothProgress != null) {
            mSmoothProgress.stop();

            mSmoothProgress = null;
        }

        mSmoothProgress = new SmoothProgress();
        mSmoothProgress.start(mStepCallback, mMainThreadHandler, 0.4, 1.5);
    }

}
