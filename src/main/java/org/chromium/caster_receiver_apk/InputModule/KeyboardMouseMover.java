package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.SubModule.MousePointerView;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * In mouse mode the D-pad moves the MousePointerView by a step on each key-down (repeats too), and
 * ENTER / DPAD_CENTER key-down clicks where it points. Down and up of these keys are consumed.
 */
public class KeyboardMouseMover implements KeyboardDispatcher.KeyProcessor {
    // step of one D-pad press, in dp
    private static final int MOVE_STEP_DP = 30;

    private TvMainActivity mActivity;

    public KeyboardMouseMover(TvMainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        // dx and dy stay 0 for CENTER and ENTER, which means a click below.
        int dx = 0, dy = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                dy = -1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                dy = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                dx = -1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dx = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                break;
            default:
                return false;
        }

        // The pointer is created in UiHelper.onBrowserReady, so it is looked up at use time.
        MousePointerView pointer = (MousePointerView) mActivity.getModule("UiHelper", "MousePointerView");
        // No pointer yet, so the keys go on to the other processors.
        if (pointer == null) {
            return false;
        }
        // A tab with "disable_mouse_mode" keeps mouse mode off, also when it became active later.
        if (RemoteGuestureReceiver.isMouseModeDisabledByTab(mActivity)) {
            // Mouse mode is switched off on the first such key after that tab becomes active, and
            // the key is left to the others.
            QuickGetter.getKeyboardDispatcher(mActivity).setMouseMode(false);
            pointer.hiding();
            return false;
        }
        if (action != KeyEvent.ACTION_DOWN) {
            // The key-up of a handled key is consumed as well, so no other processor sees an up
            // without its down.
            return true;
        }

        if (!pointer.isShowing()) {
            pointer.showing();
        }
        if (dx == 0 && dy == 0) {
            pointer.onClick();
        } else {
            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
            // Example: 30 dp at DpiScale 1.5 gives 45 px per press. Before measureScreen has run,
            // DpiScale is 1.0, which gives 30 px.
            int step = (int) (MOVE_STEP_DP * screen_info.DpiScale);
            int x = pointer.getPointerX() + dx * step;
            int y = pointer.getPointerY() + dy * step;
            // moveTo keeps y inside the screen itself
            x = Math.max(0, Math.min(x, screen_info.ScreenWidth - 1));
            pointer.moveTo(x, y);
        }
        return true;
    }
}
