package org.chromium.caster_receiver_apk.InputModule;

import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;

/**
 * Synthesises touch events for the remote mouse. Positions are screen pixels; they are turned into
 * coordinates of the active shell's page view and dispatched to that view.
 */
public class TouchDispatcher {
    private static final String TAG = "TouchDispatcher";

    private TvMainActivity mActivity;

    // down time of the drag in progress, 0 when no drag is in progress
    private long mDragDownTime = 0;

    public TouchDispatcher(TvMainActivity activity) {
        mActivity = activity;
    }

    /**
     * Real touch and mouse events from the device are not taken: they go on to the activity's
     * normal dispatching.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    /**
     * Down and up share one down time and one position, so the page sees a tap with no movement.
     */
    public void tapOnPosition(int x, int y) {
        Log.d(TAG, "tapOnPosition(): x=" + x + " y=" + y);
        long down_time = SystemClock.uptimeMillis();
        // The events are dispatched one after the other. The up's event time is taken after the
        // down has been handled.
        dispatchToPage(down_time, down_time, MotionEvent.ACTION_DOWN, x, y);
        dispatchToPage(down_time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
    }

    /**
     * start true presses at the position, false releases there; a release with no press before it
     * is ignored.
     */
    public void dragOnPosition(int x, int y, boolean start) {
        Log.d(TAG, "dragOnPosition(): x=" + x + " y=" + y + " start=" + start);
        if (start) {
            // A start during a running drag replaces the down time, and no up is sent for the
            // earlier press. uptimeMillis is positive, so 0 stays free to mean "no drag".
            mDragDownTime = SystemClock.uptimeMillis();
            dispatchToPage(mDragDownTime, mDragDownTime, MotionEvent.ACTION_DOWN, x, y);
        } else if (mDragDownTime != 0) {
            dispatchToPage(mDragDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
            mDragDownTime = 0;
        }
    }

    public void dragMove(int x, int y) {
        // Moves outside a drag are dropped.
        if (mDragDownTime == 0) {
            return;
        }
        dispatchToPage(mDragDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y);
    }

    private void dispatchToPage(long down_time, long event_time, int action, int x, int y) {
        Shell shell = QuickGetter.getShellManager(mActivity).getActiveShell();
        // With no active shell the event is dropped and a running drag stays open.
        if (shell == null) {
            Log.w(TAG, "dispatchToPage(): no active shell");
            return;
        }
        View page_view = shell.getContentView();

        // screen -> view coordinates
        int[] location = new int[2];
        // Example: a view at (0, 80) on the screen receives the point (100, 200) as (100, 120).
        page_view.getLocationOnScreen(location);
        // The last argument is metaState, 0 meaning no modifier keys.
        MotionEvent event = MotionEvent.obtain(down_time, event_time, action,
                x - location[0], y - location[1], 0);
        // Marked as touchscreen input, so the view handles it as a touch.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        page_view.dispatchTouchEvent(event);
        // Returned to the pool after dispatch. The event must not be used after this.
        event.recycle();
    }
}
