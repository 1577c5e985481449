/*
 * Shows a full-screen cover while a tab loads: a screenshot of the current page, an optional frame
 * animation and a percentage counter. startCover requests a screenshot asynchronously, and
 * startWithBitmap then shows the cover, registers a DOM-content-loaded listener and a
 * loading-progress listener for the awaited tab, and locks the keyboard. Page progress caps a
 * SmoothProgress whose steps update the text. closeCoverInternal undoes each of those steps. It is
 * reached from onPageLoadDone, from the back key (after 500 ms) or from the DOM event (after 500
 * ms, unless froze was called).
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.base.SmoothProgress;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentReadbackHandler;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSwitchingCover2 {

	private final static String TAG = "TabSwitchingCover2";

	private TvMainActivity mActivity = null;
	private FrameLayout mPageCopyView = null;
	private FrameLayout mCoverView = null;
	private FrameLayout mCoverViewImage = null;
	private TextView mCoverTextView = null;
	private FrameLayout mCoverViewOutter = null;
	/**
	 * When true, the delayed close triggered by DOMContentLoaded is skipped, but onPageLoadDone
	 * and the back key still close the cover.
	 */
	private boolean mIsCoverFroze = false;
	private boolean mIsCancelable = true;
	private SmoothProgress mSmoothProgress = null;
	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null exactly while the cover is shown; isRunning, both tabFilter methods and
	 * closeCoverInternal all key off it.
	 */
	private PageTab mPageTabWaitFor = null;
	
	

	public TabSwitchingCover2(TvMainActivity activity) {
		mActivity = activity;
		mCoverView = (FrameLayout)mActivity.findViewById(R.id.tab_switching_cover);
		mCoverViewImage = (FrameLayout)mActivity.findViewById(R.id.tab_switching_cover_image);
		mCoverTextView = (TextView)mActivity.findViewById(R.id.tab_switching_cover_text);
		mPageCopyView = (FrameLayout)mActivity.findViewById(R.id.tab_switching_cover_page_copy);
		mCoverViewOutter = (FrameLayout)mActivity.findViewById(R.id.tab_switching_cover_outter);
	}

	/**
	 * Both callbacks receive the screenshot result. A null bitmap shows no cover, yet
	 * cover_started_callback still runs, posted to the main thread.
	 */
	public void startCover(final PageTab page_tab_wait_for, final Runnable cover_started_callback) {
		mIsCancelable = true;
		QuickGetter.getBrowserExtension(mActivity).takeScreenshot(new ContentReadbackHandler.GetBitmapCallback() {
			public void onFinishGetBitmap(Bitmap bitmap) {
				if(bitmap != null) {
					((PageTab)QuickGetter.getShellManager(mActivity).getActiveShell().getExData()).setScreenShot(bitmap);
					startWithBitmap(bitmap, page_tab_wait_for);
				}

				mMainThreadHandler.post(new Runnable() {
					public void run() {
						cover_started_callback.run();
					}
				});
			}
		});
	}

	/**
	 * While a cancelable cover is running, both DOWN and UP back events are consumed so that no
	 * other handler sees the press. Only UP navigates home and closes the cover. Otherwise the
	 * method returns false.
	 */
	public boolean processBackKey(KeyEvent event) {
		boolean is_consumed = true;
		if(mPageTabWaitFor	!= null && 
		   event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
		   mIsCancelable == true){
			if(event.getAction() == KeyEvent.ACTION_UP) {
				QuickGetter.getBrowserNavigationDelegate(mActivity).navBackToHomePage();
				closeCover();
			}
		} else {
			is_consumed = false;
		}
		return is_consumed;
	}
	public boolean isRunning() {
		return mPageTabWaitFor != null;
	}

	public void froze() {
		mIsCoverFroze = true;
	}

	/**
	 * Closes the cover without the 500 ms delay and regardless of froze; closeCoverInternal's null
	 * check makes a repeat call harmless.
	 */
	public void onPageLoadDone() {
		mMainThreadHandler.post(new Runnable() {
			public void run() {
				closeCoverInternal();
			}
		});
	}

	public void setNotCancelable() {
		mIsCancelable = false;
	}

	private void startWithBitmap(Bitmap bitmap, PageTab page_tab_wait_for) {
		if(page_tab_wait_for == null || bitmap == null) {
			Log.e(TAG, "startWithBitmap(): Parameter error, Bitmap or PageTab is null");
			return;
		}

		mPageTabWaitFor = page_tab_wait_for;
		mIsCoverFroze = false;
		resetCoverImage(bitmap);
		mCoverView.setVisibility(View.VISIBLE);
		boolean close_default_loading_animation = false;
		// A JSONException, whether from invalid settings or a missing "no_default_anim" key,
		// leaves the flag false, so the default animation is shown.
		try {
			close_default_loading_animation = new JSONObject(page_tab_wait_for.getSettings()).getBoolean("no_default_anim");
		} catch (JSONException e) {

		}
		if(close_default_loading_animation == false) {
			restartLoadingAnimation();
		} else {
			mCoverTextView.setText("");
		}

		QuickGetter.getSystemJsDelegate(mActivity).addDOMContentLoadedListener(mDOMContentLoadedListener);
		ShellManager shell_manager = (ShellManager)mActivity.getModule("BrowserHelper", "ShellManager");
		shell_manager.addLoadingProgressListener(mLoadingProgressListener);
		// The keyboard stays locked until closeCoverInternal unlocks it, so every path that shows
		// the cover must reach that method.
		QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);

	}

	private void resetCoverImage(Bitmap bitmap) {
		ImageResourceManager.getInstance().unloadImageWithoutRecycle(mPageCopyView);
		ImageResourceManager.getInstance().loadImageFromBitmap(mPageCopyView, bitmap);
	}
	
	private void closeCover() {
		mMainThreadHandler.postDelayed(new Runnable() {
			public void run() {
				closeCoverInternal();
			}
		}, 500);
	}

	private void closeCoverAuto() {
		mMainThreadHandler.postDelayed(new Runnable() {
			public void run() {
				if(!mIsCoverFroze) {
					closeCoverInternal();
				}
			}

		}, 500);
	}

	private void closeCoverInternal() {
		// Only the first close after a start does anything. Later posted closes find
		// mPageTabWaitFor null and return.
		if(mPageTabWaitFor != null) {
			ImageResourceManager.getInstance().unloadImageWithoutRecycle(mPageCopyView);
			ImageResourceManager.getInstance().unloadAnimationImage(mCoverViewImage);
			mCoverView.setVisibility(View.GONE);
			QuickGetter.getSystemJsDelegate(mActivity).removeDOMContentLoadedListener(mDOMContentLoadedListener);
			ShellManager shell_manager = (ShellManager)mActivity.getModule("BrowserHelper", "ShellManager");
			shell_manager.removeLoadingProgressListener(mLoadingProgressListener);
			mPageTabWaitFor = null;
			if(mSmoothProgress != null) {
				mSmoothProgress.stop();
				mSmoothProgress = null;
			}
			QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
		}
	}

	//显示动画相关的函数
	private void restartLoadingAnimation() {
		SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
		ViewGroup.LayoutParams outter_lp = mCoverViewOutter.getLayoutParams();
		// Sizes are scaled from a 1280-pixel-wide baseline; for example, a 1920-wide screen gives
		// a 300 by 300 box.
		outter_lp.width = screen_info.ScreenWidth * 200 / 1280;
		outter_lp.height = outter_lp.width;
		mCoverViewOutter.setLayoutParams(outter_lp);

		// Converts a 28-pixel baseline into sp: at width 1920 and SpScale 1.5, 1920*28/1280 = 42,
		// and 42/1.5 = 28, rounded with +0.5.
		mCoverTextView.setTextSize((int)(screen_info.ScreenWidth * 28.f / 1280.f / screen_info.SpScale + 0.5f));

		ImageResourceManager.getInstance().loadAnimationImage(mCoverViewImage, R.drawable.new_tab_loading_anim, true);
		// Relies on loadAnimationImage having placed an ImageView holding an AnimationDrawable as
		// the first child.
		ImageView anim_view = (ImageView)mCoverViewImage.getChildAt(0);
		AnimationDrawable loading_anim_drawable = (AnimationDrawable)anim_view.getDrawable();
		loading_anim_drawable.start();

		// Stops any previous SmoothProgress so that two instances never write to the same text
		// view.
		if(mSmoothProgress != null) {
			mSmoothProgress.stop();
			mSmoothProgress = null;
		}

		mSmoothProgress = new SmoothProgress();
		mSmoothProgress.start(mStepCallback, mMainThreadHandler, 0.4, 1.5);
		mCoverTextView.setText("0%");
	}

	//DOMContentLoadedListener
	SystemJsDelegate.DOMContentLoadedListener mDOMContentLoadedListener = new SystemJsDelegate.DOMContentLoadedListener() {
		public void onEventFired() {
			//不能关掉页面，要看一会儿图片的显示
			closeCoverAuto();
		}
		// Only DOMContentLoaded events for the awaited tab's name are delivered; when no cover is
		// running, nothing passes.
		public boolean tabFilter(String tab_name) {
			return mPageTabWaitFor == null? false: mPageTabWaitFor.getTabName().equals(tab_name);
		}
	};

	//LoadingProgressListener
	ShellManager.LoadingProgressListener mLoadingProgressListener = new ShellManager.LoadingProgressListener() {
		// Real page progress only raises the ceiling that SmoothProgress may advance to; the
		// counter itself moves in smooth steps.
		public void onUpdateProgress(double new_progress) {
			if(mSmoothProgress != null) {
				mSmoothProgress.setMaxProgress(new_progress);
			}
		}
		public boolean tabFilter(String tab_name) {
			return mPageTabWaitFor == null? false: mPageTabWaitFor.getTabName().equals(tab_name);
		}
	};

	private SmoothProgress.StepCallback mStepCallback = new SmoothProgress.StepCallback() {
		public void advance(double new_progress) {
			// The value is truncated, and a full 100 is shown as 99, so the counter never reads
			// 100% before the cover closes; for example, 0.999 gives 99.
			int text_progress = (int)(new_progress * 100);
			if(text_progress == 100) {
				text_progress = 99;
			}
			mCoverTextView.setText("" + text_progress + "%");
		}
	};

}
