package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.CursorService;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.TabQuickSwitchCover2;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends TvMainTestBase {
    private static final String A = "http://a.example/p", ERROR_PAGE = "data:text/html,chromewebdata";

    private ServerSocket mBaidu;
    private volatile boolean mServed;

    @After
    public void cleanUp() throws IOException {
        if (FullScreenVideo.getActiveInstance() != null) {
            proxy().exitFullscreenVideo();
        }
        if (mBaidu != null) {
            mBaidu.close();
        }
    }

    @Test
    public void addressFromOutsideOpensInsteadOfHome() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(A)));
        assertEquals(A, url());
        ((HttpServerHelper) module("UtilsHelper", "HttpServerHelper")).stopHttpServer(); // the base stops the last one's
        start(new Intent().putExtra("TYPE", "html5").putExtra("GAME", "http://g.example/h5"));
        assertEquals("http://g.example/h5", url());
    }

    @Test
    public void pageChangeUpdatesNavMenuIconsAndPage() throws Exception {
        home();
        load(A);
        assertEquals(A, nav().getCurrentUrl());
        assertEquals(R.drawable.tv_webview_back_default, icon(R.id.icon_back));
        assertEquals(R.drawable.tv_webview_forward_disable, icon(R.id.icon_forward));
        assertTrue(scripts().contains("AppContextReciever.onIframeUrlChange(\"ifr_page_cast\",\"" + A + "\")"));
        activity.getActiveShell().goBack();
        idle();
        assertEquals(R.drawable.tv_webview_back_disable, icon(R.id.icon_back));
        assertEquals(R.drawable.tv_webview_forward_default, icon(R.id.icon_forward));

        load(ERROR_PAGE);
        assertEquals(activity.getString(R.string.configureTVnetwork), ShadowToast.getTextOfLatestToast());
        networkOk();
        load(ERROR_PAGE);
        assertEquals(activity.getString(R.string.configureURLnetwork), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuBackForwardRefreshHome() {
        String home = home();
        load(A);
        menu(R.id.btn_icon_back);
        assertEquals(home, url());
        assertFalse(shown(R.id.menu_layout_container));
        assertTrue(scripts().contains("iframe_page_cast_.focus();iframe_page_cast_.contentWindow.focus()"));
        menu(R.id.btn_icon_forward);
        assertEquals(A, url());
        menu(R.id.btn_icon_refresh);
        assertTrue(scripts().contains("iframe_page_cast_.contentWindow.location.reload()"));
        menu(R.id.btn_icon_home);
        assertEquals(home, url());
    }

    @Test
    public void menuAddressBarAndCollect() {
        home();
        typed("www.example.com");
        assertEquals("tab_2", activity.getActiveShell().getName());
        assertEquals("http://www.example.com", url());
        pageLoaded();
        typed("snow");
        assertEquals("http://www.baidu.com/s?wd=snow&ie=utf-8", url());
        pageLoaded();
        typed("");
        assertEquals(3, activity.getShellManager().getShells().size());
        assertFalse(shown(R.id.menu_layout_container));

        menu(R.id.btn_icon_collect);
        String u = "http://www.baidu.com/s?wd=snow&ie=utf-8";
        assertTrue(scripts().contains("window.insertIntoWebCollection('" + u + " ',' " + u + "')"));
        assertEquals(u, activity.getSharedPreferences("web_collection", 0).getString(u, null));
        assertEquals(activity.getString(R.string.WebsiteCollect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coversShowProgressLockKeysAndClose() {
        String home = home();
        typed("b.example");
        assertTrue(shown(R.id.tab_switching_cover));
        pressKey(KeyEvent.KEYCODE_BACK);
        later(500);
        assertFalse(shown(R.id.tab_switching_cover));
        assertEquals(home, url());
        assertEquals(1, activity.getShellManager().getShells().size());

        typed("c.example");
        assertTrue(coverText().matches("[0-9]%"));
        later(3000);
        assertEquals("99%", coverText());
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.menu_layout_container));
        pageLoaded();
        assertFalse(shown(R.id.tab_switching_cover));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.menu_layout_container));

        activity.findViewById(R.id.btn_icon_back).performClick();
        idle();
        assertEquals("tab_1", activity.getActiveShell().getName());
        assertTrue(shown(R.id.tab_quick_switch_cover));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.menu_layout_container));
        later(100);
        assertFalse(shown(R.id.tab_quick_switch_cover));

        TabQuickSwitchCover2 quick = (TabQuickSwitchCover2) module("UiHelper", "TabQuickSwitchCover2");
        quick.startCover(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Runnable() {
            public void run() {
            }
        });
        later(1999);
        assertTrue(shown(R.id.tab_quick_switch_cover));
        later(1);
        assertFalse(shown(R.id.tab_quick_switch_cover));
    }

    @Test
    public void loadingCircleForGameAndVideoBuffering() throws Exception {
        home();
        CircleAnimView circle = (CircleAnimView) module("UiHelper", "CircleAnimView");
        int size = activity.findViewById(R.id.loading_circle).getWidth();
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

        proxy().enterFullscreenVideo();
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
        home();
        ServiceController<CursorService> cursor = Robolectric.buildService(CursorService.class).create();
        try {
            ((SeldaNixTvBridgeClient) module("CastLinkerHelper", "SeldaNixTvBridgeClient"))
                    .receiveRemoteControlMessage("{\"type\":\"MOUSE_ON\"}");
            assertTrue(waitFor(() -> cursorShown()));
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
        } finally {
            cursor.destroy();
        }
    }

    @Test
    public void coversWaitForTheirOwnTabAndHonourNoDefaultAnim() {
        home();
        nav().navToUrlInNewTab(A, null);
        jSystem().notifyDOMContentLoaded(); // still tab_1's page
        later(600);
        assertTrue(shown(R.id.tab_switching_cover));
        pageLoaded();
        assertFalse(shown(R.id.tab_switching_cover));
        nav().navToNewUrl("http://c.example/"); // over a shown page
        idle();
        assertTrue(shown(R.id.url_change_cover));
        pageLoaded();
        assertFalse(shown(R.id.url_change_cover));

        nav().navToUrlInNewTab("http://d.example/", "{\"no_default_anim\":true}");
        idle();
        assertEquals("", coverText());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tab_switching_cover_image)).getChildCount());
        pageLoaded();
        nav().navToUrlInNewTab("http://e.example/", "not json");
        idle();
        assertTrue(coverText().matches("[0-9]%"));
    }

    @Test
    public void historyGoesBackThroughTabs() throws Exception {
        String home = home();
        load(A);
        nav().navToUrlInNewTab("http://b.example/", null);
        idle();
        pageLoaded();
        assertTrue(nav().navCanGoBack());
        assertFalse(nav().navCanGoForward());
        networkOk();
        pressKey(KeyEvent.KEYCODE_BACK);
        later(100);
        assertEquals("tab_1", activity.getActiveShell().getName());
        assertEquals(1, activity.getShellManager().getShells().size());
        assertEquals(A, nav().getCurrentUrl());
        assertEquals(R.drawable.tv_webview_back_default, icon(R.id.icon_back));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(home, nav().getCurrentUrl());
        assertFalse(nav().navCanGoBack());
        assertTrue(nav().navCanGoForward());
        nav().navGoForward();
        idle();
        assertEquals(A, url());
    }

    private String home() {
        start();
        homePageLoaded();
        return url();
    }

    private String url() {
        return activity.getActiveShell().getUrl();
    }

    private BrowserNavigationDelegate nav() {
        return (BrowserNavigationDelegate) module("BrowserHelper", "BrowserNavigationDelegate");
    }

    private void load(String url) {
        activity.getActiveShell().loadUrl(url);
        idle();
    }

    private void later(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void pageLoaded() {
        jSystem().notifyDOMContentLoaded();
        later(500);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        FrameLayout frame = (FrameLayout) activity.findViewById(id);
        return shadowOf(((ImageView) frame.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private String coverText() {
        return ((TextView) activity.findViewById(R.id.tab_switching_cover_text)).getText().toString();
    }

    private void menu(int button) {
        pressKey(KeyEvent.KEYCODE_MENU);
        activity.findViewById(button).performClick();
        idle();
    }

    private void typed(String text) {
        menu(R.id.btn_icon_address);
        ((EditText) activity.findViewById(R.id.address_input)).setText(text);
        activity.findViewById(R.id.input_ok).performClick();
        idle();
    }

    // The base's server cannot answer "GET http://www.baidu.com" (empty path: HttpServer finds no
    // context), so the reachability check gets a 200 from this socket instead.
    private void networkOk() throws Exception {
        mBaidu = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket s = mBaidu.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    mServed = true;
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        ProxySelector base = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return uri.getHost().equals("www.baidu.com") ? Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, mBaidu.getLocalSocketAddress())) : base.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names it
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> mServed));
        later(500);
    }

    private boolean cursorShown() throws Exception {
        Field field = CursorService.class.getDeclaredField("mOverlayView");
        field.setAccessible(true);
        Object overlay = field.get(CursorService.get());
        Method shown = overlay.getClass().getMethod("isCursorShown");
        shown.setAccessible(true);
        return (Boolean) shown.invoke(overlay);
    }
}
