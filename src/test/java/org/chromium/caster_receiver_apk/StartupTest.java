package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.chromium.base.CommandLine;
import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.seldanix.snowman.R;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends TvMainTestBase {

    @Test
    public void launcherStartShowsCoverLoadsHomeAndClosesCoverOnceHomeLoaded() {
        start();
        View cover = activity.findViewById(R.id.startup_screen);
        FrameLayout image = (FrameLayout) activity.findViewById(R.id.startup_screen_image_container);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(R.drawable.startup_image,
                Shadows.shadowOf(((ImageView) image.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("[BaseHelper, BrowserHelper, InputHelper, UtilsHelper, CastLinkerHelper, UiHelper, ThirdPartyHelper]",
                helperNames());

        String home = activity.getActiveShell().getUrl();
        assertEquals(home, ((BrowserNavigationDelegate) module("BrowserHelper", "BrowserNavigationDelegate")).getCurrentUrl());
        assertTrue(home.startsWith("http://"));

        homePageLoaded();
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(activity.isActivityReadyToUse());
    }

    @Test
    public void startupParametersReachTheCommandLine() {
        start();
        assertTrue(CommandLine.getInstance().hasSwitch("enable-remote-debugging"));
    }

    private String helperNames() {
        StringBuilder names = new StringBuilder("[");
        for (TvMainActivity.ModulesHelper helper : activity.mMoudleHelperListInOrder) {
            names.append(names.length() > 1 ? ", " : "").append(helper.getClass().getSimpleName());
        }
        return names.append("]").toString();
    }
}
