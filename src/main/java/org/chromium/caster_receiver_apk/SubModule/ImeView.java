/*
 * Shows and hides a hint panel for typing on a phone, through the ImeReceiverPin view-control
 * interface. The constructor inflates a full-screen layout into the given parent and leaves the
 * panel invisible. showView() slides the panel up from below its own height and hideView() slides
 * it back down, each over 250 ms. The hint image is loaded when the show animation starts and
 * unloaded when the hide animation ends, so it is held only while the panel is visible.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ImeView implements ImeReceiverPin.ImeViewControl {

    private static final String TAG = "ImeHintView";

    /**
     * Flipped as soon as an animation starts, not when it ends. A second show or hide call is
     * therefore ignored even while the animation is still running.
     */
    private boolean mIsShowing = false;

    private TvMainActivity mActivity;
    private LinearLayout mImeHintView;

    private TranslateAnimation mShowAnimation;
    private TranslateAnimation mHideAnimation;

    public ImeView(TvMainActivity activity, FrameLayout parent_view) {

        mActivity = activity;

        // Create a full screen FrameLayout
        FrameLayout.LayoutParams layout_ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout bg_view = (FrameLayout) FrameLayout.inflate(mActivity, R.layout.ime_input_hint, null);
        parent_view.addView(bg_view, layout_ll);

        mImeHintView = (LinearLayout)bg_view.findViewById(R.id.ime_input_hint);

        // Starts hidden. The show animation's start listener makes it visible.
        mImeHintView.setVisibility(View.INVISIBLE);

        initShowHideAnimation();
    }

    @Override
    public void showView() {
        if (mIsShowing) {
            Log.i(TAG, "showView(): already show");
        } else {
            Log.i(TAG, "showView()");
            mIsShowing = true;
            mImeHintView.startAnimation(mShowAnimation);
        }
    }

    @Override
    public void hideView() {
        if (!mIsShowing) {
            Log.i(TAG, "hideView(): already hide");
        } else {
            Log.i(TAG, "hideView()");
            mIsShowing = false;
            mImeHintView.startAnimation(mHideAnimation);
        }
    }

    @Override
    public boolean isShowing() {
        return mIsShowing;
    }

    private void initShowHideAnimation() {
        // Y runs from 1.0 to 0.0 of the view's own height: the panel starts one full height below
        // its place and slides up into it.
        mShowAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAnimation.setDuration(250);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The image is loaded at the start of the show animation, so it is visible during
                // the slide.
                FrameLayout hint_image_frame = (FrameLayout) mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().loadImage(hint_image_frame, R.drawable.ime_input_on_phone);
                mImeHintView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // The reverse of the show slide: from its place down by one full height of the view.
        mHideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        mHideAnimation.setDuration(250);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only after the slide ends, so the panel stays visible while it moves out.
                // The image is then unloaded, and the next show loads it again.
                mImeHintView.setVisibility(View.INVISIBLE);
                FrameLayout hint_image_frame = (FrameLayout) mImeHintView.findViewById(R.id.ime_input_hint_image);
                ImageResourceManager.getInstance().unloadImage(hint_image_frame);
            }
        });
    }
}
