/*
 * Drives an on-screen mouse cursor for remote input. moveTo clamps the requested point, stores the
 * cursor's top-left corner by subtracting an offset scaled from the cursor image size, and queues
 * a redraw on a dedicated handler thread that sends the point to CursorService at most 30 times a
 * second. Clicks and drags read the point back as top-left plus offset and pass it to a
 * TouchDispatcher taken lazily from the activity's modules. Cursor visibility combines three
 * flags, and each change is posted to the same thread, which calls ShowCursor.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.ui.gfx.DeviceDisplayInfo;

//mouse
public class MousePointerView implements RemoteGuestureReceiver.Pointer  {

	private static final String TAG = "MousePointerView";
	
	private  ImageView mTouchWaveView; 
	private  AnimationSet mTouchPointAnimation;
	
	// Pointer size
	int mIconHalfWidth, mIconHalfHeight;
	/**
	 * Set only once moveTo sees a non-zero cursor size from the service; until then every moveTo
	 * returns without moving the cursor.
	 */
	boolean mIconSizeInited = false;
	
	// Showing flags.
	boolean mMouseShowing = false, mScrollHintShowing = false;
	boolean mInFullscreenVideo = false;

	int mScreenWidth = 0, mScreenHeight = 0;
	// original cursor positon
	volatile int mCursorTop = 720 / 2;
	volatile int mCursorLeft = 1280 / 2;

	private CursorService cursorService() {
		return CursorService.get();
	}
	
	private TvMainActivity mActivity;
	
	/**
	 * Every CursorService Update and ShowCursor call runs on this thread, so draws and visibility
	 * changes stay in posting order.
	 */
	private HandlerThread mCursorControlThread;
	private Handler mCursorControlThreadHandler = null;
	
	// Used to post UI work to the main thread
	private Handler mMainThreadHandler = new Handler();

	/**
	 * Set by moveTo and cleared by mDrawMouse, so at most one draw is queued; later moves only
	 * change the coordinates that the queued draw will read.
	 */
	private volatile boolean mHasPendingDrawTask = false;

	//limit the drawing FPS 
	static final int LIMITED_FPS = 30;
	private long mLastDrawingTime = 0;

	int lastX, lastY;
	
	private ServiceConnectionImpl mServiceConnectionImpl = new ServiceConnectionImpl();
	private boolean mConnectedService = false;



	/**
	 * Centers the cursor on the display, then starts the cursor thread, builds the click-wave
	 * overlay (R.id.over_layer must already be in the activity's layout) and starts the cursor
	 * service.
	 */
	public MousePointerView(TvMainActivity act) {
		DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create(act);
		mScreenWidth =  device_display_info.getDisplayWidth();
		mScreenHeight = device_display_info.getDisplayHeight();
		mCursorTop = mScreenHeight/2;
		mCursorLeft = mScreenWidth/2;
		
		mActivity = act;
		
		mCursorControlThread = new HandlerThread("cursor_control_thread");
		mCursorControlThread.start();
		mCursorControlThreadHandler = new Handler(mCursorControlThread.getLooper());
		
		InitTouchPointAnimation();	
		turnCursorServiceOn();
	}
	
	public void showing() {
		mMouseShowing = true;
		onShowingFlagsChange();
	}

	public void hiding() {
		mMouseShowing = false;
		onShowingFlagsChange();
	}

	/**
	 * Replaces the DeviceDisplayInfo size with the window's display metrics; moveTo clamps against
	 * whichever size was set last.
	 */
	public void InitScreenInfo() {

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenHeight = dm.heightPixels;
		mScreenWidth = dm.widthPixels;
	}
	
	/**
	 * Only y is clamped. With a 1080 px screen, y=1075 becomes 1070 and y=3 becomes 10; x passes
	 * through unchanged.
	 */
	public void moveTo(int x, int y) {

		// Keep the pointer inside the vertical screen bounds
		if (y >=  (mScreenHeight - 10) || y <=10)
		{
			Log.d(TAG, "wmr'td:y=" + y);
			if( y >= mScreenHeight - 10)
				y = mScreenHeight - 10;
			if (y <=10)
				y = 10;
		}
		CursorService cursor_service = cursorService();
		if (cursor_service != null) {
			
			// A zero size means the service has no cursor image yet, so the move is dropped and
			// the check runs again on the next call.
			if (!mIconSizeInited) {
				mIconHalfWidth = cursor_service.getCursorWidth() / 2;
				mIconHalfHeight = cursor_service.getCursorHeight() / 2;
				
				if (mIconHalfWidth == 0 || mIconHalfHeight == 0) {
					Log.w(TAG, "moveTo(): ICON size is zero...");
					return;
				}
				mIconSizeInited = true;
			}

			final int old_top = mCursorTop;
			
			// Improve user experience: 
			// Make CURSOR point it's top-left corner when moves to the corner of the screen
			if ((y < mScreenHeight - 2 * cursor_service.getCursorHeight()/3) && ((x < mScreenWidth - 2* cursor_service.getCursorWidth()/3) ||(y < 2* cursor_service.getCursorWidth()/3))) 
			{
				mIconHalfWidth = (int)(cursor_service.getCursorWidth()*0.27);
				mIconHalfHeight = (int)(cursor_service.getCursorHeight()*0.27);
			}
			else 
			{
				mIconHalfWidth = (int)(cursor_service.getCursorWidth()*0.73);
				mIconHalfHeight = (int)(cursor_service.getCursorHeight()*0.73);
			}
			
			// getPointerX/getPointerY add the same offset back, so they return the clamped x and y
			// passed to moveTo.
			mCursorLeft = x - mIconHalfWidth;
			mCursorTop = y - mIconHalfHeight;
			
			final int new_top = mCursorTop;

			Log.d(TAG, " move to x=" + mCursorLeft
					+ " y=" + mCursorTop + " time=" + System.currentTimeMillis());
			 
			//limit the FPS of the cursor drawing.
			if (!mHasPendingDrawTask) {
				mHasPendingDrawTask = true;
				long delayed_draw = 0;
				long gap_time =  System.currentTimeMillis() - mLastDrawingTime;
				if (gap_time < 1000 / LIMITED_FPS) {
					delayed_draw = 1000/ LIMITED_FPS - gap_time;
				} 
				mCursorControlThreadHandler.postDelayed(mDrawMouse, delayed_draw);
			}
			
			// The scroll effect receives the change in top. A move from top 500 to 520 passes +20,
			// and a change in offset alone can also trigger it. It is posted to the main thread
			// because it touches views.
			if (old_top != new_top) {
				mMainThreadHandler.post(new Runnable() {
					public void run() {
						((ScrollEffect)mActivity.getModule("UtilsHelper", "ScrollEffect")).handleGradientBlueEffect(new_top - old_top);
					}
				});
			}
		}
	}

	public int getPointerX() {
		Log.d(TAG, "mCursorLeft + mIconHalfWidth= "  + mCursorLeft + " + " +  mIconHalfWidth);
		return mCursorLeft + mIconHalfWidth;
		
	}

	public int getPointerY() {
		Log.d(TAG, "mCursorTop + mIconHalfHeight= "  + mCursorTop + " + " +  mIconHalfHeight);
		return mCursorTop + mIconHalfHeight;
	}

	/**
	 * Plays the click wave at the pointer, then taps the same pointer coordinates through the
	 * dispatcher.
	 */
	public void onClick() {
		((MousePointerView)mActivity.getModule("UiHelper", "MousePointerView")).startTouchPointAnimation(getPointerX(), getPointerY());
		
		getTouchDispatcher().tapOnPosition(getPointerX(), getPointerY());
	}

	  
	/**
	 * The flag is cleared before Update, so a move that arrives during the draw can queue the next
	 * one; the recorded time feeds the throttle in moveTo.
	 */
	private Runnable mDrawMouse = new Runnable() {
		public void run() {
			mHasPendingDrawTask = false;
			if (cursorService() != null) {
				cursorService().Update(getPointerX(), getPointerY(), false);	
				}
			
			mLastDrawingTime = System.currentTimeMillis();
		}
	};
	  
	/**
	 * The wave box is 100 dp square centered on (x, y). With DpiScale 1.5 it spans x-75 to x+75.
	 */
	public void startTouchPointAnimation(int x, int y) {
 	  //center the click wave
	  final int animation_view_h = (int)(100*SystemInfo.getScreenInfo().DpiScale);
	  final int animation_view_w = animation_view_h;
		
	  mTouchWaveView.layout(x - (animation_view_w)/2, y - (animation_view_h)/2, x + (animation_view_w)/2, y + (animation_view_h)/2);
	  mTouchWaveView.startAnimation(mTouchPointAnimation);
	  
	}
	
	public void dismissTouchPointAnimation() {
		  mTouchWaveView.clearAnimation();
		  mTouchWaveView.setVisibility(View.INVISIBLE);
	}
	
	public void onScrollHintShow() {
	}

	public void onScrollHintHide() {
	}

	
	public void onEnterFullScreenVideo() {
		mInFullscreenVideo = true;
		onShowingFlagsChange();
	}

	public void onExitFullScreenVideo() {
		mInFullscreenVideo = false;
		onShowingFlagsChange();
	}

	public boolean isShowing() {
		return mMouseShowing;
	}

	
	/**
	 * startService keeps the service running apart from the binding; the flag stops a second start
	 * and bind.
	 */
	public void turnCursorServiceOn()
	{
		if (mConnectedService) {
			Log.i(TAG, "Already connected to service");
		} else {
			Intent i = createCursorServiceIntent();
			mActivity.startService(i);
			
			// Bind to CursorService in the current process
			if (!mActivity.bindService(i, mServiceConnectionImpl, Context.BIND_AUTO_CREATE)) {
				Log.e(TAG, "Failed to bind to service");
			}
			
			mConnectedService = true;
		}
	}
	
	/**
	 * Unbinds before stopping the service and clears the flag so that turnCursorServiceOn can
	 * reconnect.
	 */
	public void turnCursorServiceOff()
	{
		if (!mConnectedService) {
			Log.i(TAG, "No connected to any service");
		} else {
		    Log.i(TAG, "turnCursorServiceOff(): Stop Mouse service");
		    Intent i = createCursorServiceIntent();
		    mActivity.unbindService(mServiceConnectionImpl);
		    mActivity.stopService(i);
		    
		    mConnectedService = false;
		}
	}
	
	// ********************************************************************************
	// Private methods
	// ********************************************************************************
	
	private class ServiceConnectionImpl implements ServiceConnection 
	{
		/**
		 * The binder is only logged; the cursor is reached through the static CursorService.get().
		 */
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			Log.d(TAG, "onServiceConnected()'ed to " + name);
		}

		public void onServiceDisconnected(ComponentName name) 
		{
			Log.d(TAG, "onServiceDisconnected()'ed to " + name);
		}
	}		
 	
	/**
	 * The cursor is shown only while the mouse is showing, no scroll hint is up and no fullscreen
	 * video plays.
	 */
	private void onShowingFlagsChange() {
		final boolean visible = mMouseShowing && !mScrollHintShowing &&
				!mInFullscreenVideo;
		
		mCursorControlThreadHandler.post(new Runnable() {
			public void run() {
		CursorService cursor_service = cursorService();
        if (cursor_service != null) {
		   cursor_service.ShowCursor(visible);
         }
		}});
	}
	
 	/**
 	 * Names CursorService by class inside this app's own package, so start, bind, unbind and stop
 	 * all target the same component.
 	 */
 	private Intent createCursorServiceIntent()
 	{
 		Intent i = new Intent();
 		i.setClassName(mActivity, CursorService.class.getName());
 		i.setPackage(mActivity.getPackageName());
 		return i;
 	}
 	
 	
	/**
	 * For example, a shell 1000 px wide at left 100 with x_percent 0.5 gives clickx 600. The tap
	 * does not read or move the cursor.
	 */
	@Override
	public void clickOnPosition(double x_percent, double y_percent) {
		// The percentages are relative to the active shell, offset by its position on screen.
		// x_percent scales the width and y_percent scales the height.
		int clicky = (int) (mActivity.getActiveShell().getHeight() * y_percent) + mActivity.getActiveShell().getTop();
		int clickx = (int) (mActivity.getActiveShell().getWidth() * x_percent) + mActivity.getActiveShell().getLeft();
		getTouchDispatcher().tapOnPosition(clickx, clicky);
	}
	
	/**
	 * The drag starts, moves and ends at the cursor's current point, so moveTo calls between
	 * onDragStart and onDragEnd drive the drag path.
	 */
	@Override
	public void onDragStart() {
		getTouchDispatcher().dragOnPosition(getPointerX(), getPointerY(), true);
	}
	
	@Override
	public void onDrag() {
		getTouchDispatcher().dragMove(getPointerX(), getPointerY());
	}
	
	@Override
	public void onDragEnd() {
		getTouchDispatcher().dragOnPosition(getPointerX(), getPointerY(), false);
	}
	
	
    /**
     * Builds a 400 ms wave that grows from 0.2 to full size around its center while fading from
     * opaque to clear. The view starts invisible, and the listener shows it only while the
     * animation runs.
     */
    private void InitTouchPointAnimation() {
    
    	 final float dpiScale = SystemInfo.getScreenInfo().DpiScale;  
		 ScaleAnimation scaleAnimate = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1f,  
	                          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
	     scaleAnimate.setDuration(400);  
	     
	     AlphaAnimation alphaAnimation = new  AlphaAnimation(1.0f, 0.0f);
	     alphaAnimation.setDuration(400);
     
    	 FrameLayout over_layer = (FrameLayout)mActivity.findViewById(R.id.over_layer);
         mTouchWaveView = new ImageView(mActivity);
         mTouchWaveView.setScaleType(ImageView.ScaleType.FIT_XY);
         mTouchWaveView.setImageResource(R.drawable.click_wave);
         over_layer.addView(mTouchWaveView, new FrameLayout.LayoutParams((int)(dpiScale* 100), (int)(dpiScale* 100)));
         mTouchWaveView.setVisibility(View.INVISIBLE);
    	
         mTouchPointAnimation = new AnimationSet(true);
         mTouchPointAnimation.addAnimation(scaleAnimate);
         mTouchPointAnimation.addAnimation(alphaAnimation);
         mTouchPointAnimation.setAnimationListener(new Animation.AnimationListener(){
 			@Override
 			public void onAnimationStart(Animation animation) {
 				mTouchWaveView.setVisibility(View.VISIBLE);	
 				
 			}

 			@Override
 			public void onAnimationEnd(Animation animation) {
 				mTouchWaveView.setVisibility(View.INVISIBLE);
 				
 			}

 			@Override
 			public void onAnimationRepeat(Animation animation) {
 				
 			}
         
         }); 
    }


	private TouchDispatcher mTouchDispatcher;
	
	/**
	 * Caches the module on first use; a null lookup is retried on the next call.
	 */
	private TouchDispatcher getTouchDispatcher() {
		if (mTouchDispatcher == null) {
			mTouchDispatcher = (TouchDispatcher) mActivity.getModule("InputHelper", "TouchDispatcher");
		}
		return mTouchDispatcher;
	}

}
