/*
 * Robolectric tests of a launcher start. The cover shows with its startup image, the helpers are
 * created in a fixed order and the home page opens in the active tab. MENU stays blocked under the
 * cover until the home page reports it has loaded. The startup parameters also reach the command
 * line.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.chromium.base.CommandLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.seldanix.snowman.R;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends TvMainTestBase {

    @Test
    public void launcherStartShowsCoverLoadsHomeAndClosesCoverOnceHomeLoaded() {
        start();
        View cover = activity.findViewById(R.id.startup_screen);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(R.drawable.startup_image, imageResourceIn(R.id.startup_screen_image_container));
        // The helpers are listed in the order the activity keeps them in mModuleHelperListInOrder.
        assertEquals("[BaseHelper, BrowserHelper, InputHelper, UtilsHelper, CastLinkerHelper, UiHelper, ThirdPartyHelper]",
                helperNames());

        String home = activeUrl();
        assertEquals(home, nav().getCurrentUrl());
        assertTrue(home.startsWith("http://"));

        // Under the cover MENU is ignored; once the home page reports loaded, the cover closes and
        // the same key opens the menu.
        pressKey(KeyEvent.KEYCODE_MENU); // no menu under the cover
        View menu = activity.findViewById(R.id.menu_layout_container);
        assertEquals(View.GONE, menu.getVisibility());

        homePageLoaded();
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(activity.isActivityReadyToUse());
        pressKey(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void startupParametersReachTheCommandLine() {
        start();
        assertTrue(CommandLine.getInstance().hasSwitch("enable-remote-debugging"));
    }

    private String helperNames() {
        StringBuilder names = new StringBuilder("[");
        for (TvMainActivity.ModulesHelper helper : activity.mModuleHelperListInOrder) {
            // The builder holds only "[" until the first name is added, so the separator goes
            // before every name except the first.
            names.append(names.length() > 1 ? ", " : "").append(helper.getClass().getSimpleName());
        }
        return names.append("]").toString();
    }
}
