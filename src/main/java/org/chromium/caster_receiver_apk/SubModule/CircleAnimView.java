/*
 * Shows and hides a loading spinner overlaid on the web view, sizes it in proportion to screen
 * width, and during video buffering labels it with network speed pushed by NetSpeed. Show loads
 * and starts a frame animation and sets a visible flag, so later show calls can only move the
 * view. Hide unloads the animation and clears the text, but does nothing while the buffering flag
 * is set. Centring needs the view's measured size; while that size is still zero, the container is
 * hidden and centring is retried every 100 ms through a main-thread runnable that each show and
 * hide cancels first.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.base.NetSpeed;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class CircleAnimView {

    private static final String TAG = "CircleAnimView";

    private TvMainActivity mTvMainActivity;
    /**
     * Set only after the animation has started; while true, show calls can only reposition the
     * view.
     */
    private boolean mIsCircleAnimationVisible = false;
    /**
     * While true, hideCircleAnimView returns at once and speed updates are written into the
     * spinner.
     */
    private boolean mIsVideoBuffering = false;

    private FrameLayout mCircleAnimView;
    private FrameLayout mCircleAnimContainer;
    private TextView mTvspeed;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {

        @Override
        public void OnNetSpeedRefresh(float speed) {
            DecimalFormat df_M = new DecimalFormat("###0.0");
            DecimalFormat df_K = new DecimalFormat("###0");
            String net_speed_string;

            // Example: 800.6 formats as "801K/s"; 1536 becomes 1536/1024 = 1.5 and formats as
            // "1.5M/s".
            if (speed < 1024) {
                net_speed_string = df_K.format(speed) + "K/s";
            } else {
                net_speed_string = df_M.format(speed/1024) + "M/s";
            }

            //show net speed when video bufferring.
            if (mIsVideoBuffering) {
                final String speed_text = net_speed_string;
                mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked again because buffering may have ended between
                            // the post and the run.
                            if (mIsVideoBuffering) {
                                setTextForCircleAnim(speed_text);
                            }
                        }
                    });
            }
        }
    };

    /**
     * Retry step for centring: shows the container again and recomputes the centre, which may post
     * itself again if the height is still 0.
     */
    private Runnable mFixCircleCenterPosition = new Runnable() {
        @Override
        public void run() {
            mCircleAnimContainer.setVisibility(View.VISIBLE);
            showCenterCircleAnimView();
        }
    };

    public CircleAnimView(TvMainActivity activity) {
        mTvMainActivity = activity;
        mCircleAnimView = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle);
        mCircleAnimContainer = (FrameLayout) mTvMainActivity.findViewById(R.id.loading_circle_anim_view);
        mTvspeed = (TextView) mTvMainActivity.findViewById(R.id.loading_circle_percent);

        // Starts hidden, which also clears the flag and the speed text.
        hideCircleAnimView();

        NetSpeed.getInstance().setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);
    }


    public void showCircleAnimView() {
        Log.i(TAG, "zyl: showCircleAnimView");
        showCircleAnimView(0, 0, false, 1);
    }

    /**
     * Example: on a 1920x1080 screen with a 150x150 view, left = 960 - 75 = 885 and top = 540 - 75
     * = 465.
     */
    public void showCenterCircleAnimView() {
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null) {
            Log.w(TAG, "showCenterCircleAnimView(): screen info NOT ready");
            return;
        }

        int top = screen_info.ScreenHeight / 2 - mCircleAnimView.getHeight() / 2;
        int left = screen_info.ScreenWidth /2 - mCircleAnimView.getWidth() / 2;
        Log.d(TAG, "wmr:set postion:x= " + left + " y= " + top + "getHeight()/2= " + mCircleAnimView.getHeight()
                + " getWidth() / 2=" + mCircleAnimView.getWidth() / 2);
        showCircleAnimView(left, top, true, 1);
        if (mCircleAnimView.getHeight() == 0) {
            //may not ready if before video OnStart
            mCircleAnimContainer.setVisibility(View.INVISIBLE);
            mMainThreadHandler.postDelayed(mFixCircleCenterPosition, 100);
        }
    }

    public void showCircleAnimView(int x, int y, boolean change_position, int type) {//x 和y  是相对于webview的坐标，左上角为（0,0）
        // Cancelling here keeps at most one centring retry pending.
        mMainThreadHandler.removeCallbacks(mFixCircleCenterPosition);
        Log.i(TAG, "zyl: showCircleAnimView x="+x+" y="+y);
        if (change_position) {
            setViewPosition(mCircleAnimContainer, x, y);
        }
        if (mIsCircleAnimationVisible) {
            // already shown
            return;
        }

        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null || !screen_info.isReady) {
            Log.w(TAG, "showCircleAnimView(): screen info NOT ready");
            return;
        }

        // hdpi, mdpi, ldpi, scale according to width
        int circle_px = 0 ;
        if (screen_info.ScreenWidth / screen_info.DpiScale >= 1280) {
        }


        // The size is 150 px on a 1280-wide screen and scales with width: a 1920-wide screen gives
        // 150*1920/1280 = 225 px, used for both sides.
        circle_px = 150;

        // update view px size.
        ViewGroup.LayoutParams outer_lp = mCircleAnimContainer.getLayoutParams();
        outer_lp.width = circle_px * screen_info.ScreenWidth / 1280;
        outer_lp.height = outer_lp.width;
        mCircleAnimContainer.setLayoutParams(outer_lp);

        // scale text size
        mTvspeed.setTextSize((int) (screen_info.ScreenWidth * 24f / 1280f / screen_info.SpScale + 0.5f));

        ImageResourceManager.getInstance().loadAnimationImage(mCircleAnimView, R.drawable.new_tab_loading_anim, true);

        // Start animaton
        ImageView anim_view = (ImageView)mCircleAnimView.getChildAt(0);
        AnimationDrawable loading_anim_drawable = (AnimationDrawable)anim_view.getDrawable();
        loading_anim_drawable.start();

        mCircleAnimContainer.setVisibility(View.VISIBLE);
        mIsCircleAnimationVisible = true;
    }

    /**
     * hide animation of webview loading
     */
    public void hideCircleAnimView() {
        Log.i(TAG, "zyl:hideCircleAnimView");
        // A caller ending buffering must clear the flag through setVideoBufferingCircleStatus
        // before this call can take effect.
        if (mIsVideoBuffering) {
            return;
        }
        mMainThreadHandler.removeCallbacks(mFixCircleCenterPosition);
        mIsCircleAnimationVisible = false;
        mCircleAnimContainer.setVisibility(View.INVISIBLE);

        ImageResourceManager.getInstance().unloadAnimationImage(mCircleAnimView);
        setTextForCircleAnim("");

        //focus to moretv iframe
        String url =  ((BrowserNavigationDelegate)mTvMainActivity.getModule("BrowserHelper",
                "BrowserNavigationDelegate")).getCurrentUrl();
        //only needed for moretv pages
        if (!url.contains("moretv")) return;

        // focus to iframe in webview which rely on js context.
        SystemJsDelegate js_delegate = (SystemJsDelegate) mTvMainActivity.getModule("UtilsHelper", "SystemJsDelegate");
       js_delegate.requestFocusOnIframe();
    }

    public void setVideoBufferingCircleStatus(boolean keep_show_for_video_buffering) {
         mIsVideoBuffering = keep_show_for_video_buffering;
    }

    public boolean isVisible() {
        return mIsCircleAnimationVisible;
    }


    /** set circle position,related to webview (left-top ->(0,0))
     */
    private void setViewPosition(ViewGroup view, int x, int y) {

        // The position is applied as top and left margins, so the container's layout params must
        // be margin params.
        ViewGroup.MarginLayoutParams viewlp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        viewlp.setMargins(x, y, 0, 0);
        view.setLayoutParams(viewlp);
    }

    private void setTextForCircleAnim(String text) {
        Log.d(TAG, "wmr:kb/m/s=" + text);
        mTvspeed.setText(text);
    }

}
