/*
 * Robolectric tests of the TV browser activity as a user drives it: startup intents, the menu bar
 * and address input, the covers shown while a tab or address changes, the loading circle,
 * full-screen video and history across tabs. Each test starts the activity and acts through key
 * presses, menu clicks, the jSystem script object or the navigation object. It then idles the main
 * looper before checking view visibility, active URLs and the scripts sent to the page. The
 * private helpers at the end read views by id and, for the pointer, a private field of the cursor
 * service.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.CursorService;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.TabQuickSwitchCover2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends TvMainTestBase {
    /**
     * A is an ordinary page address. Loading ERROR_PAGE is treated as a failed load, which shows a
     * network toast chosen by whether the network is up.
     */
    private static final String A = "http://a.example/p", ERROR_PAGE = "data:text/html,chromewebdata";

    @Test
    public void addressFromOutsideOpensInsteadOfHome() {
        // An ACTION_VIEW address replaces the home page as the first page, but the startup screen
        // stays until that page has loaded.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(A)));
        assertEquals(A, activeUrl());
        assertTrue(shown(R.id.startup_screen));
        pageLoaded(); // its first page counts as the main page: the cover closes
        assertFalse(shown(R.id.startup_screen));
        assertTrue(activity.isActivityReadyToUse());
        // A TYPE of html5 with a GAME extra opens the game address; a VIEW intent with no data
        // falls back to the home page.
        start(new Intent().putExtra("TYPE", "html5").putExtra("GAME", "http://g.example/h5"));
        assertEquals("http://g.example/h5", activeUrl());
        start(new Intent(Intent.ACTION_VIEW)); // no address: the home page
        assertEquals("http://tv.seldanix.cn/index.html", activeUrl());
    }

    @Test
    public void pageChangeUpdatesNavMenuIconsAndPage() throws Exception {
        startWithHomeLoaded();
        load(A);
        assertEquals(A, nav().getCurrentUrl());
        assertEquals(R.drawable.tv_webview_back_default, imageResourceIn(R.id.icon_back));
        assertEquals(R.drawable.tv_webview_forward_disable, imageResourceIn(R.id.icon_forward));
        assertTrue(scripts().contains("AppContextReciever.onIframeUrlChange(\"ifr_page_cast\",\"http:\\/\\/a.example\\/p\")"));
        // Back on the home page, back is disabled and forward enabled, and the two icons swap
        // drawables to match.
        activity.getActiveShell().goBack();
        idle();
        assertEquals(R.drawable.tv_webview_back_disable, imageResourceIn(R.id.icon_back));
        assertEquals(R.drawable.tv_webview_forward_default, imageResourceIn(R.id.icon_forward));

        load(A + "?q=\"x\""); // quotes in the address stay inside the script's string
        // The quotes in q="x" are sent as \" so the argument string stays closed; in the Java
        // literal each \\\" stands for that backslash and quote.
        assertTrue(scripts().contains("AppContextReciever.onIframeUrlChange(\"ifr_page_cast\",\"http:\\/\\/a.example\\/p?q=\\\"x\\\"\")"));

        load(ERROR_PAGE);
        // With no network the toast asks to configure the TV's network; after networkUp the same
        // failure asks about the address instead.
        assertLatestToast(R.string.configureTVnetwork);
        networkUp();
        load(ERROR_PAGE);
        assertLatestToast(R.string.configureURLnetwork);
    }

    @Test
    public void menuBackForwardRefreshHome() {
        String home = startWithHomeLoaded();
        load(A);
        clickMenuButton(R.id.btn_icon_back);
        assertEquals(home, activeUrl());
        assertFalse(shown(R.id.menu_layout_container));
        // Each menu action also hides the menu and returns focus to the page's iframe through
        // script.
        assertTrue(scripts().contains("iframe_page_cast_.focus();iframe_page_cast_.contentWindow.focus()"));
        clickMenuButton(R.id.btn_icon_forward);
        assertEquals(A, activeUrl());
        clickMenuButton(R.id.btn_icon_refresh);
        // Refresh reloads the iframe's window by script rather than navigating the shell.
        assertTrue(scripts().contains("iframe_page_cast_.contentWindow.location.reload()"));
        clickMenuButton(R.id.btn_icon_home);
        assertEquals(home, activeUrl());
    }

    @Test
    public void menuAddressBarAndCollect() {
        startWithHomeLoaded();
        typed("www.example.com");
        assertEquals("tab_2", activity.getActiveShell().getName());
        assertEquals("http://www.example.com", activeUrl());
        pageLoaded();
        typed("snow");
        // Text that is not an address becomes the query of a search URL.
        assertEquals("http://www.baidu.com/s?wd=snow&ie=utf-8", activeUrl());
        pageLoaded();
        typed("");
        // Empty input opens no tab: the count stays at three (tab_1 plus the two typed addresses),
        // and the menu still closes.
        assertEquals(3, activity.getShellManager().getShells().size());
        assertFalse(shown(R.id.menu_layout_container));

        clickMenuButton(R.id.btn_icon_collect);
        String u = "http://www.baidu.com/s?wd=snow&ie=utf-8";
        assertTrue(scripts().contains("window.insertIntoWebCollection('" + u + " ',' " + u + "')"));
        // Collecting stores the current address in the web_collection preferences, with the
        // address as both key and value, and then shows a toast.
        assertEquals(u, activity.getSharedPreferences("web_collection", 0).getString(u, null));
        assertLatestToast(R.string.WebsiteCollect);

        typed("https://example.com/"); // an address with its scheme keeps it
        assertEquals("https://example.com/", activeUrl());
    }

    @Test
    public void coversShowProgressLockKeysAndClose() {
        String home = startWithHomeLoaded();
        typed("b.example");
        assertTrue(shown(R.id.tab_switching_cover));
        // BACK while the new tab's cover shows cancels it: after 500 ms the cover is gone, the new
        // tab is closed and the home page is active again.
        pressKey(KeyEvent.KEYCODE_BACK);
        idleFor(500);
        assertFalse(shown(R.id.tab_switching_cover));
        assertEquals(home, activeUrl());
        assertEquals(1, activity.getShellManager().getShells().size());

        typed("c.example");
        // Progress text starts as one digit and a percent sign. It reaches 99% after three seconds
        // without a load, and the cover closes only when the page loads.
        assertTrue(coverText().matches("[0-9]%"));
        idleFor(3000);
        assertEquals("99%", coverText());
        // MENU is ignored while a cover is up; it opens the menu again once the page has loaded.
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.menu_layout_container));
        pageLoaded();
        assertFalse(shown(R.id.tab_switching_cover));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.menu_layout_container));

        // Going back from tab_2's first page switches to tab_1 behind a quick-switch cover, which
        // also blocks MENU and is gone within 100 ms.
        activity.findViewById(R.id.btn_icon_back).performClick();
        idle();
        assertEquals("tab_1", activity.getActiveShell().getName());
        assertTrue(shown(R.id.tab_quick_switch_cover));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.menu_layout_container));
        idleFor(100);
        assertFalse(shown(R.id.tab_quick_switch_cover));

        TabQuickSwitchCover2 quick = (TabQuickSwitchCover2) module("UiHelper", "TabQuickSwitchCover2");
        // Started directly, the quick-switch cover stays exactly 2000 ms: it is still shown at
        // 1999 and gone one millisecond later.
        quick.startCover(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Runnable() {
            public void run() {
            }
        });
        idleFor(1999);
        assertTrue(shown(R.id.tab_quick_switch_cover));
        idleFor(1);
        assertFalse(shown(R.id.tab_quick_switch_cover));

        typed("d.example"); // the page freezes the cover and makes it not cancelable
        // A frozen, not-cancelable cover ignores BACK and outlives the page load; only
        // tabSwitchingCoverPageLoadDone closes it.
        jSystem().frozeTabSwitchingCover();
        jSystem().setTabSwitchingCoverNotCancelable();
        idle();
        pressKey(KeyEvent.KEYCODE_BACK);
        pageLoaded();
        assertTrue(shown(R.id.tab_switching_cover));
        assertEquals("http://d.example", activeUrl());
        jSystem().tabSwitchingCoverPageLoadDone();
        idle();
        assertFalse(shown(R.id.tab_switching_cover));
    }

    @Test
    public void loadingCircleForGameAndVideoBuffering() throws Exception {
        startWithHomeLoaded();
        CircleAnimView circle = (CircleAnimView) module("UiHelper", "CircleAnimView");
        int size = activity.findViewById(R.id.loading_circle).getWidth();
        // A type-4 game load shows the loading circle centred on screen, with each margin equal to
        // (screen size - circle size) / 2. For example, a 1920-pixel width and a 100-pixel circle
        // give a left margin of 910.
        jSystem().downloadGame("{\"packageName\":\"cn.g\",\"gametype\":\"4\"}");
        idle();
        assertTrue(circle.isVisible());
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.loading_circle_anim_view).getLayoutParams();
        assertEquals((SystemInfo.getScreenInfo().ScreenWidth - size) / 2, lp.leftMargin);
        assertEquals((SystemInfo.getScreenInfo().ScreenHeight - size) / 2, lp.topMargin);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(circle.isVisible());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_circle_anim_view).getVisibility());

        proxy().enterFullscreenVideo();
        // Buffering in full-screen video shows the circle with a speed text of digits followed by
        // K/s or M/s. Ending buffering hides it at once, with no idling, and clears both the
        // circle's children and the text.
        proxy().setVideoBuffering(true);
        idle();
        assertTrue(circle.isVisible());
        TextView speed = (TextView) activity.findViewById(R.id.loading_circle_percent);
        assertTrue(waitFor(() -> speed.getText().toString().matches("[0-9.]+[KM]/s")));
        proxy().setVideoBuffering(false);
        assertFalse(circle.isVisible());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.loading_circle)).getChildCount());
        assertEquals("", speed.getText().toString());
    }

    @Test
    public void fullscreenVideoTakesKeysAndHidesPointer() throws Exception {
        startWithHomeLoaded();
        // The cursor service is created first so that cursorShown has an instance to read after
        // the remote-control MOUSE_ON message.
        createCursorService();
        ((SeldaNixTvBridgeClient) module("CastLinkerHelper", "SeldaNixTvBridgeClient"))
                .receiveRemoteControlMessage("{\"type\":\"MOUSE_ON\"}");
        assertTrue(waitFor(() -> cursorShown()));
        // Full-screen video hides the pointer and takes MENU. BACK then leaves it with no dialog,
        // clears the active instance and brings the pointer back.
        proxy().enterFullscreenVideo();
        assertTrue(shown(R.id.contentview_video_layer));
        assertTrue(waitFor(() -> !cursorShown()));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.menu_layout_container));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(FullScreenVideo.getActiveInstance());
        assertFalse(shown(R.id.contentview_video_layer));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(waitFor(() -> cursorShown()));
    }

    @Test
    public void coversWaitForTheirOwnTabAndHonourNoDefaultAnim() {
        startWithHomeLoaded();
        nav().navToUrlInNewTab(A, null);
        // A content-loaded signal from tab_1's page does not close the new tab's cover: 600 ms
        // later it is still shown, and only the new page's load closes it.
        jSystem().notifyDOMContentLoaded(); // still tab_1's page
        idleFor(600);
        assertTrue(shown(R.id.tab_switching_cover));
        pageLoaded();
        assertFalse(shown(R.id.tab_switching_cover));
        // A new address on a tab whose page is already shown uses the address-change cover rather
        // than the tab-switching one.
        nav().navToNewUrl("http://c.example/"); // over a shown page
        idle();
        assertTrue(shown(R.id.url_change_cover));
        pageLoaded();
        assertFalse(shown(R.id.url_change_cover));

        nav().navToUrlInNewTab("http://d.example/", "{\"no_default_anim\":true}");
        idle();
        // no_default_anim leaves the cover without progress text or image. Options that are not
        // JSON are ignored, and the default progress text returns.
        assertEquals("", coverText());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tab_switching_cover_image)).getChildCount());
        pageLoaded();
        nav().navToUrlInNewTab("http://e.example/", "not json");
        idle();
        assertTrue(coverText().matches("[0-9]%"));
    }

    @Test
    public void historyGoesBackThroughTabs() throws Exception {
        String home = startWithHomeLoaded();
        load(A);
        nav().navToUrlInNewTab("http://b.example/", null);
        idle();
        pageLoaded();
        assertTrue(nav().navCanGoBack());
        assertFalse(nav().navCanGoForward());
        networkUp();
        // BACK on a new tab's first page closes that tab and returns to tab_1 at A, with back
        // still enabled. The next BACK walks tab_1's own history to home, which then allows
        // forward.
        pressKey(KeyEvent.KEYCODE_BACK);
        idleFor(100);
        assertEquals("tab_1", activity.getActiveShell().getName());
        assertEquals(1, activity.getShellManager().getShells().size());
        assertEquals(A, nav().getCurrentUrl());
        assertEquals(R.drawable.tv_webview_back_default, imageResourceIn(R.id.icon_back));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(home, nav().getCurrentUrl());
        assertFalse(nav().navCanGoBack());
        assertTrue(nav().navCanGoForward());
        nav().navGoForward();
        idle();
        assertEquals(A, activeUrl());
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Progress text of the tab-switching cover, such as 7% or 99%, or empty when the default
     * animation is off.
     */
    private String coverText() {
        return ((TextView) activity.findViewById(R.id.tab_switching_cover_text)).getText().toString();
    }

    /**
     * Opens the address input through the menu button, fills it and confirms. It then idles so the
     * new tab and its cover are in place before the caller checks them.
     */
    private void typed(String text) {
        clickMenuButton(R.id.btn_icon_address);
        ((EditText) activity.findViewById(R.id.address_input)).setText(text);
        activity.findViewById(R.id.input_ok).performClick();
        idle();
    }

    private boolean cursorShown() throws Exception {
        // The overlay view is a private field of the cursor service instance, so it is read by
        // reflection.
        Field field = CursorService.class.getDeclaredField("mOverlayView");
        field.setAccessible(true);
        Object overlay = field.get(CursorService.get());
        // getMethod finds the public isCursorShown, but the overlay's own class may not be public,
        // so setAccessible is still needed before invoke.
        Method shown = overlay.getClass().getMethod("isCursorShown");
        shown.setAccessible(true);
        return (Boolean) shown.invoke(overlay);
    }
}
