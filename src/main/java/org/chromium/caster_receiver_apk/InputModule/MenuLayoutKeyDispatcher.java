package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * MENU (acting on key-up) opens or closes the menu. BACK closes the address bar when it is shown,
 * else the menu when it is shown; both the down and the up of that BACK are consumed, the action
 * happens on the up. Other keys, and every key while the startup cover is up, are left alone.
 */
public class MenuLayoutKeyDispatcher implements KeyboardDispatcher.KeyProcessor {
    private TvMainActivity mActivity;

    public MenuLayoutKeyDispatcher(TvMainActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        // The menu is created in UiHelper.onBrowserReady, so it is looked up at use time.
        MenuLayoutView menu_view = (MenuLayoutView) mActivity.getModule("UiHelper", "MenuLayoutView");
        // With no menu yet, or an activity that is not ready, every key passes through untouched.
        if (menu_view == null || !mActivity.isActivityReadyToUse()) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The down is consumed without acting, so the menu toggles once per press, on the up.
            // Auto-repeat downs do nothing.
            if (action == KeyEvent.ACTION_UP) {
                menu_view.toggleMenu();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The address bar is checked first. One BACK closes only the bar, and a second BACK
            // closes the menu.
            if (menu_view.isAddressBarVisible()) {
                if (action == KeyEvent.ACTION_UP) {
                    menu_view.hideAddressBar();
                }
                return true;
            }
            if (menu_view.isMenuVisible()) {
                if (action == KeyEvent.ACTION_UP) {
                    // toggleMenu on a shown menu hides it and gives focus back
                    menu_view.toggleMenu();
                }
                return true;
            }
        }
        // A BACK with nothing open goes on to the other processors.
        return false;
    }
}
