package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the phone's gesture messages from the bridge client into pointer moves, clicks and drags.
 * Messages (x, y are fractions 0..1 of the screen):
 * {"type":"MOVE","x":..,"y":..}, {"type":"CLICK"} (at the pointer), {"type":"CLICK","x":..,"y":..},
 * {"type":"DRAG_START"}, {"type":"DRAG_MOVE","x":..,"y":..}, {"type":"DRAG_END"},
 * {"type":"MOUSE_ON"}, {"type":"MOUSE_OFF"}.
 */
public class RemoteGuestureReceiver implements SeldaNixTvBridgeClient.RemoteControlListener {
    private static final String TAG = "RemoteGuestureReceiver";

    public interface Pointer {
        public void showing();

        public void hiding();

        public boolean isShowing();

        public void moveTo(int x, int y);

        public void onClick();

        public void clickOnPosition(double x_percent, double y_percent);

        public void onDragStart();

        public void onDrag();

        public void onDragEnd();
    }

    private TvMainActivity mActivity;
    private SeldaNixTvBridgeClient mBridgeClient;
    private Pointer mPointer = null;
    /**
     * volatile, so a lock set off the main thread is seen by processMessage on the main thread.
     */
    private volatile boolean mRemoteInputLocked = false;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public RemoteGuestureReceiver(TvMainActivity activity, SeldaNixTvBridgeClient bridge_client) {
        mActivity = activity;
        mBridgeClient = bridge_client;
        // The listener is set before any pointer exists; messages that come before SetMousePointer
        // are dropped by processMessage.
        mBridgeClient.setRemoteControlListener(this);
    }

    public void SetMousePointer(Pointer pointer) {
        mPointer = pointer;
    }

    /**
     * While locked (a game is loading), the phone's gesture messages are dropped.
     */
    public void LockRemoteInput() {
        Log.d(TAG, "LockRemoteInput()");
        mRemoteInputLocked = true;
    }

    public void UnlockRemoteInput() {
        Log.d(TAG, "UnlockRemoteInput()");
        mRemoteInputLocked = false;
    }

    public void deliverRemoteControlInfo(String json) {
        mBridgeClient.sendRemoteControlInfo(json);
    }

    /**
     * True when the active tab's settings have "disable_mouse_mode":true.
     */
    public static boolean isMouseModeDisabledByTab(TvMainActivity activity) {
        Shell shell = QuickGetter.getShellManager(activity).getActiveShell();
        if (shell == null || shell.getExData() == null) {
            return false;
        }
        try {
            // The tab's extra data is taken to be a PageTab. Settings that do not parse count as
            // "not disabled".
            JSONObject settings = new JSONObject(((PageTab) shell.getExData()).getSettings());
            return settings.optBoolean("disable_mouse_mode", false);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void onRemoteControlMessage(final String json) {
        // Every message is handled on the main thread. Messages from other threads keep their
        // order in the handler's queue, but one arriving on the main thread runs at once, ahead of
        // any still queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            processMessage(json);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    processMessage(json);
                }
            });
        }
    }

    private void processMessage(String json) {
        // The lock is checked when the message runs, not when it arrives, so a message posted just
        // before LockRemoteInput is still dropped.
        if (mRemoteInputLocked) {
            Log.d(TAG, "processMessage(): remote input locked, dropped " + json);
            return;
        }
        if (mPointer == null) {
            Log.w(TAG, "processMessage(): no pointer yet, dropped " + json);
            return;
        }

        try {
            JSONObject msg = new JSONObject(json);
            String type = msg.getString("type");
            if (type.equals("MOVE")) {
                // Moving before showing makes the pointer appear at the new spot and not the old
                // one.
                mPointer.moveTo(toScreenX(msg.getDouble("x")), toScreenY(msg.getDouble("y")));
                if (!mPointer.isShowing()) {
                    mPointer.showing();
                }
            } else if (type.equals("CLICK")) {
                // With only one of x, y present, the click falls back to the pointer's position.
                // clickOnPosition gets the raw fractions, while moveTo gets screen pixels.
                if (msg.has("x") && msg.has("y")) {
                    mPointer.clickOnPosition(msg.getDouble("x"), msg.getDouble("y"));
                } else {
                    mPointer.onClick();
                }
            } else if (type.equals("DRAG_START")) {
                mPointer.onDragStart();
            } else if (type.equals("DRAG_MOVE")) {
                mPointer.moveTo(toScreenX(msg.getDouble("x")), toScreenY(msg.getDouble("y")));
                mPointer.onDrag();
            } else if (type.equals("DRAG_END")) {
                mPointer.onDragEnd();
            } else if (type.equals("MOUSE_ON")) {
                // On a tab that disables mouse mode, MOUSE_ON turns mouse mode off and leaves the
                // pointer's visibility as it was.
                if (isMouseModeDisabledByTab(mActivity)) {
                    Log.i(TAG, "processMessage(): mouse mode is disabled by the active tab");
                    QuickGetter.getKeyboardDispatcher(mActivity).setMouseMode(false);
                    return;
                }
                QuickGetter.getKeyboardDispatcher(mActivity).setMouseMode(true);
                mPointer.showing();
            } else if (type.equals("MOUSE_OFF")) {
                QuickGetter.getKeyboardDispatcher(mActivity).setMouseMode(false);
                mPointer.hiding();
            } else {
                Log.w(TAG, "processMessage(): unknown type " + type);
            }
        } catch (JSONException e) {
            Log.e(TAG, "processMessage(): bad message " + json, e);
        }
    }

    /**
     * No clamping is done. For example, 0.5 on a 1920 wide screen gives 960, 1.0 gives 1920, and
     * fractions outside 0..1 give coordinates off the screen.
     */
    private static int toScreenX(double x_fraction) {
        return (int) (x_fraction * SystemInfo.getScreenInfo().ScreenWidth);
    }

    private static int toScreenY(double y_fraction) {
        return (int) (y_fraction * SystemInfo.getScreenInfo().ScreenHeight);
    }
}
