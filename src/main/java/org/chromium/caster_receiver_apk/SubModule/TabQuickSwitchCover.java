/*
 * Covers the page with a screenshot of itself during a quick tab switch and animates the cover
 * away. startCover takes an asynchronous screenshot, shows it in the cover with a scale animation,
 * locks the keyboard and then runs the caller's callback. When the animation ends, the cover is
 * hidden and the keyboard unlocked. The first use holds the callback back by 200 ms and animates
 * for 1000 ms; later uses run the callback on the next message and animate for 800 ms.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;

public class TabQuickSwitchCover {
    private TvMainActivity mActivity;
    private FrameLayout mCoverView;
    private FrameLayout mPageCopy;
    private AnimationSet mScaleFadeAnimation;
    /**
     * Extra first-use time in milliseconds; it is set to 0 after the first delayed callback, which
     * also shortens the animation rebuilt from it.
     */
    private int mFirstLoadExtendsTime = 200;
    
    private static final String TAG = "TabQuickSwitchCover";
    
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    
    public TabQuickSwitchCover(TvMainActivity activity) {
        mActivity = activity;
        mCoverView = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover);
        mPageCopy = (FrameLayout) mActivity.findViewById(R.id.tab_quick_switch_cover_page_copy);
        resetFadeAnimation();
    }
    
    public void startCover(final Runnable cover_started_callback) {
        // When the object QuickGetter returns reports it is running, no screenshot is taken and
        // the callback runs synchronously.
        if (QuickGetter.getTabSwitchingCover2(mActivity).isRunning()) {
            cover_started_callback.run();
        } else {    
            QuickGetter.getBrowserExtension(mActivity).takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
                @Override
                public void onFinishGetBitmap(Bitmap bitmap) {
                    // A null screenshot leaves the cover hidden, but the callback below still
                    // runs.
                    if (bitmap != null) {
                        startWithBitmap(bitmap);
                    } 
                    
                    if (mFirstLoadExtendsTime > 0) {
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cover_started_callback.run();
                                mFirstLoadExtendsTime = 0;
                                // The animation is rebuilt after the field drops to 0, so later
                                // animations last 800 ms instead of 1000.
                                resetFadeAnimation();
                            }
                        }, mFirstLoadExtendsTime);
                    } else {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cover_started_callback.run();
                            }
                        });
                    }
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
            restartLoadingAnimation();
            // The keyboard stays locked until the animation's end calls closeCoverInternal.
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);
        }
    }
    
    private void resetCoverImage(Bitmap bitmap) {
        ImageResourceManager.getInstance().unloadImage(mPageCopy);
        ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopy, bitmap);
    }
    
    private void closeCoverInternal() {
        ImageResourceManager.getInstance().unloadImage(mPageCopy);
        mCoverView.setVisibility(View.GONE);
        QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
    }
    
    private void restartLoadingAnimation() {
        mCoverView.startAnimation(mScaleFadeAnimation);
    }

    private void resetFadeAnimation() {
        // Grows the cover from 100% to 110% about its center.
        ScaleAnimation scale_animate = new ScaleAnimation(
                1.0f, 1.1f, 1.0f, 1.10f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale_animate.setDuration(mFirstLoadExtendsTime + 800);
        Log.i(TAG, "resetFadeAnimation(): animation duration=" + (mFirstLoadExtendsTime + 800));
        
        mScaleFadeAnimation = new AnimationSet(true);
        mScaleFadeAnimation.addAnimation(scale_animate);
        mScaleFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeCoverInternal();
            }
        });
    }
}
