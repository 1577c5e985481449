package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.snowman.R;

import com.trans.gamelauncher.GameLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 5's wiring (start, network status, exit, UUID, game home) and issue 3's native game start. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest extends TvMainTestBase {
    private static final String BAIDU = "http://www.baidu.com";

    /** A TV's framework config (config_defaultInTouchMode false): a new window's views are not in touch mode. */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject Resources mReal;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")
                    && (Boolean) Shadow.directlyOn(mReal, Resources.class, "getBoolean", ClassParameter.from(int.class, id));
        }
    }

    @Test
    public void downloadedStartupImageShowsAndGameQuitTipShowsOnce() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(image));
        prefs().edit().putString("startup_image_path", image.getPath()).putInt("game_start", 1).commit();

        start();
        assertEquals(R.drawable.tips_game_quit, shadowOf(coverImage()).getCreatedFromResId());
        homePageLoaded();
        assertEquals(View.GONE, activity.findViewById(R.id.startup_screen).getVisibility());
        assertEquals(0, prefs().getInt("game_start", -1));

        start();
        assertEquals(image.getPath(), shadowOf(((BitmapDrawable) coverImage()).getBitmap()).getCreatedFromPath());
        homePageLoaded();
        assertEquals(View.GONE, activity.findViewById(R.id.startup_screen).getVisibility());
    }

    @Test
    public void networkStatusIsShownAndReportedToThePage() throws Exception {
        start();
        homePageLoaded();
        connectivity(null);
        assertEquals(string(R.string.networkrecinnect), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.NEED_CONFIG_WIFI_MESSAGE), shadowOf(dialog).getMessage());
        assertTrue(reported("0", ""));
        assertTrue(scripts().contains("iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\""));

        // the link is up, the internet check fails: status 1, then 2 with the hint
        connectivity("Ethernet");
        assertFalse(dialog.isShowing());
        assertTrue(reported("1", "ethernet"));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reported("2", "ethernet");
            }
        }));
        assertEquals(string(R.string.TVnetworkanomalies), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(networkStatus().isNetworkOK());

        // the internet answers: the repeated check closes the dialog
        pages.put(BAIDU, new byte[0]);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return networkStatus().isNetworkOK() && !ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }));
    }

    @Test
    public void backGoesBackOnlyOnceTheNetworkIsOk() throws Exception {
        pages.put(BAIDU, new byte[0]);
        start();
        homePageLoaded();
        String home = activity.getActiveShell().getUrl();
        activity.getActiveShell().loadUrl("http://tv.seldanix.cn/page2.html");
        idle();
        pressKey(KeyEvent.KEYCODE_BACK); // no network report yet: the exit dialog, no going back
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertEquals("http://tv.seldanix.cn/page2.html", activity.getActiveShell().getUrl());

        connectivity("WIFI");
        assertTrue(reported("1", "wifi"));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests.contains(BAIDU);
            }
        }));
        Thread.sleep(200); // the check's answer is handled 500 ms later
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(reported("2", "wifi"));
        assertTrue(networkStatus().isNetworkOK());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(home, activity.getActiveShell().getUrl());
        assertEquals(exit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = TvResources.class)
    public void backWithNoHistoryOpensExitDialogAndExitEndsTheApp() throws Exception {
        start();
        homePageLoaded();
        pressKey(KeyEvent.KEYCODE_BACK);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(string(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), cancel.getText().toString());
        assertTrue(cancel.isFocused());
        assertExits(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void menuExitButtonEndsTheApp() throws Exception {
        start();
        homePageLoaded();
        pressKey(KeyEvent.KEYCODE_MENU);
        assertExits(activity.findViewById(R.id.btn_icon_exit));
    }

    @Test
    public void decliningNetworkDialogEndsTheAppOnlyBeforeHomeIsReady() throws Exception {
        start();
        connectivity(null);
        assertExits(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));

        start();
        homePageLoaded();
        connectivity(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(exits(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pagesGetTheSameDeviceUuidAcrossStarts() {
        start();
        String first = uuid();
        assertEquals(36, first.length());
        start();
        assertEquals(first, uuid());
    }

    @Test
    public void gameBuildHomeIsTheLocalGamePage() throws Exception {
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
        String mode = config.mProductionMode;
        config.mProductionMode = "seldanix_game";
        try {
            File game = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                    "asset_res/game/game.html");
            game.getParentFile().mkdirs();
            Files.write(game.toPath(), "<html>game</html>".getBytes());
            start();
            String url = "http://127.0.0.1:9820/data/data/" + activity.getPackageName() + "/asset_res/game/game.html";
            assertEquals(url, activity.getActiveShell().getUrl());
            assertEquals("<html>game</html>", new Scanner(new URL(url).openStream()).useDelimiter("\\A").next());
        } finally {
            config.mProductionMode = mode;
        }
    }

    @Test
    public void nativeGameIntentStartsGameLauncherWithoutBrowser() {
        start(new Intent().putExtra("TYPE", "native").putExtra("GAME",
                "{\"packageName\":\"com.g\",\"gameName\":\"G\",\"controllerUrl\":\"http://c/\"}"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameLauncher.class.getName(), next.getComponent().getClassName());
        assertEquals("com.g", next.getStringExtra("packageName"));
        assertEquals("G", next.getStringExtra("gameName"));
        assertEquals("http://c/", next.getStringExtra("controllerUrl"));
        assertEquals("1.0", next.getStringExtra("seldanixVersion"));
        assertNull(activity.getShellManager());
        assertTrue(activity.mMoudleHelperListInOrder.isEmpty());
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("startup_image", 0);
    }

    private Drawable coverImage() {
        FrameLayout image = (FrameLayout) activity.findViewById(R.id.startup_screen_image_container);
        return ((ImageView) image.getChildAt(0)).getDrawable();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private NetworkStatusUi networkStatus() {
        return (NetworkStatusUi) module("UiHelper", "NetworkStatusUi");
    }

    private String uuid() {
        return ((DeviceUuidFactory) proxy().getJavascriptInterface("jDeviceUuid")).getDeviceUuid();
    }

    private boolean reported(String status, String type) {
        return scripts().contains("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('{\"type\":\"network\","
                + "\"net_status\":\"" + status + "\",\"net_type\":\"" + type + "\"}')");
    }

    /** Sets the active network (null: none, else its type name) and broadcasts the change. */
    private void connectivity(String type_name) {
        NetworkInfo info = null;
        if (type_name != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true,
                    NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type_name);
        }
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static boolean listening() {
        try {
            new Socket(HttpServerHelper.HOST, HttpServerHelper.PORT).close();
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Clicks the button and runs the main looper; true if the app called System.exit. */
    private boolean exits(View button) {
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            button.performClick();
            idle();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(saved);
        }
    }

    /** The app must end after packing the exit log, stopping the local server and telling the bridge. */
    private void assertExits(View button) throws Exception {
        assertTrue(listening());
        assertTrue(exits(button));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "user_log.txt").toPath()));
        assertTrue(log, log.contains("\"action\":2"));
        assertFalse(listening());
        String told = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SeldaNixTvBridgeClient")) {
            told += item.msg;
        }
        assertTrue(told.contains("indicateActivityShutDownWithoutCrash"));
    }
}
