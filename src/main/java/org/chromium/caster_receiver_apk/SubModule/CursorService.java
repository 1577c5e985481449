package org.chromium.caster_receiver_apk.SubModule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * While running, shows an OverlayView as the mouse cursor in its own window over the app. The
 * window takes no focus and no touches, so input still reaches the app. Update and ShowCursor are
 * called on MousePointerView's cursor thread and are carried out on the main thread.
 */
public class CursorService extends Service {
    private static final String TAG = "CursorService";

    /**
     * volatile because it is set on the main thread and read from other threads through get().
     */
    private static volatile CursorService sInstance = null;

    private OverlayView mOverlayView = null;
    private boolean mOverlayAdded = false;
    /**
     * Update and ShowCursor post here, so the overlay view is touched only on the main thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new Binder();

    /**
     * Gives null before onCreate has finished and after onDestroy.
     */
    public static CursorService get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");

        mOverlayView = new OverlayView(this);
        // A ViewGroup skips onDraw unless told otherwise, and OverlayView only draws in onDraw.
        mOverlayView.setWillNotDraw(false);

        // From API 26 on, apps cannot use TYPE_SYSTEM_ALERT for overlays, and
        // TYPE_APPLICATION_OVERLAY takes its place.
        int window_type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // TRANSLUCENT keeps everything except the cursor see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                window_type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity on a full-screen window laid out in screen makes view coordinates equal
        // screen coordinates.
        params.gravity = Gravity.LEFT | Gravity.TOP;

        WindowManager window_manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            window_manager.addView(mOverlayView, params);
            // Records success so that onDestroy removes only a view that was actually added.
            mOverlayAdded = true;
        } catch (RuntimeException e) {
            // Without the overlay permission the window is refused; the app then runs without a
            // drawn cursor.
            Log.e(TAG, "onCreate(): cannot add the cursor window", e);
        }

        // Published last, after the overlay exists. It is published even when the window was
        // refused, and the updates then go to a view that is not shown.
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder carries no methods. It only lets a client bind, and the instance itself is
        // reached through get().
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Cleared before the view is removed, so get() stops handing out a service that is being
        // torn down.
        sInstance = null;
        if (mOverlayAdded) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlayView);
            mOverlayAdded = false;
        }
        super.onDestroy();
    }

    public int getCursorWidth() {
        // Valid only after onCreate, which creates mOverlayView.
        return mOverlayView.getCursorWidth();
    }

    public int getCursorHeight() {
        return mOverlayView.getCursorHeight();
    }

    /**
     * Moves the cursor so its point is at (x, y) on the screen. OverlayView has a single cursor
     * image, so pressed draws the same.
     */
    public void Update(final int x, final int y, final boolean pressed) {
        // Posts run in call order, so the last Update called is the position that stays.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayView.Update(x, y);
                // Runs on the main thread, where invalidate must be called.
                mOverlayView.invalidate();
            }
        });
    }

    public void ShowCursor(final boolean visible) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayView.ShowCursor(visible);
                mOverlayView.invalidate();
            }
        });
    }
}
