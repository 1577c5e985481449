/*
 * Robolectric tests of how the activity is wired: startup screen and game-quit tip, network status
 * toasts and dialog with the reports sent to the page's iframe, the back key, every exit path, the
 * stored device UUID, the game build's local home page, the native-game intent and a
 * channel-specific start. Checks read the scripts the activity evaluated, the active URL, the
 * latest dialog, ShadowLog and the local HTTP server's socket. Network changes are driven through
 * setActiveNetwork and the INTERNET_CHECK_URL entry in `pages`.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.snowman.R;

import com.trans.gamelauncher.GameLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Wiring (start, network status, exit, UUID, game home) and the native game start. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest extends TvMainTestBase {
    @Test
    public void downloadedStartupImageShowsAndGameQuitTipShowsOnce() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(image));
        // Written with commit before start(), so the activity reads these values as it starts.
        startupImagePrefs().edit().putString("startup_image_path", image.getPath()).putInt("game_start", 1).commit();

        start();
        assertEquals(R.drawable.tips_game_quit, imageResourceIn(R.id.startup_screen_image_container));
        homePageLoaded();
        assertEquals(View.GONE, activity.findViewById(R.id.startup_screen).getVisibility());
        assertEquals(0, startupImagePrefs().getInt("game_start", -1));

        start();
        Drawable shown = imageIn(R.id.startup_screen_image_container);
        assertEquals(image.getPath(), shadowOf(((BitmapDrawable) shown).getBitmap()).getCreatedFromPath());
        homePageLoaded();
        assertEquals(View.GONE, activity.findViewById(R.id.startup_screen).getVisibility());
    }

    @Test
    public void networkStatusIsShownAndReportedToThePage() throws Exception {
        startWithHomeLoaded();
        setActiveNetwork(null);
        assertLatestToast(R.string.networkrecinnect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.NEED_CONFIG_WIFI_MESSAGE), shadowOf(dialog).getMessage());
        assertTrue(reported("0", ""));
        assertTrue(scripts().contains("iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\""));

        // the link is up, the internet check fails: status 1, then 2 with the hint
        setActiveNetwork("Ethernet");
        assertFalse(dialog.isShowing());
        assertTrue(reported("1", "ethernet"));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reported("2", "ethernet");
            }
        }));
        assertLatestToast(R.string.TVnetworkanomalies);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(networkStatus().isNetworkOK());

        // the link goes down: the repeated checks stop and 0 stays the page's last report
        setActiveNetwork(null);
        for (int i = 0; i < 2; i++) {
            // Two rounds of 300 ms sleep plus 600 ms idling give a still-running check time to
            // report 2 again, so an unchanged last report of 0 shows the checks stopped.
            Thread.sleep(300);
            idleFor(600);
        }
        assertEquals(report("0", ""), lastReport());

        // up again, still no internet, then the internet answers: the repeated check closes the
        // dialog and tells the page 1 with its background cleared
        setActiveNetwork("Ethernet");
        assertTrue(waitFor(() -> report("2", "ethernet").equals(lastReport())));
        // An empty body is enough for the internet check to pass.
        pages.put(INTERNET_CHECK_URL, new byte[0]);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return networkStatus().isNetworkOK() && !ShadowAlertDialog.getLatestAlertDialog().isShowing()
                        && report("1", "ethernet").equals(lastReport());
            }
        }));
        // Clearing the background must come after the last time the disconnected image was set.
        assertTrue(scripts().lastIndexOf("iframe_page_cast_.style.backgroundImage=''")
                > scripts().lastIndexOf("iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\""));
    }

    @Test
    public void backGoesBackOnlyOnceTheNetworkIsOk() throws Exception {
        String home = startWithHomeLoaded();
        load("http://tv.seldanix.cn/page2.html");
        pressKey(KeyEvent.KEYCODE_BACK); // no network report yet: the exit dialog, no going back
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertEquals("http://tv.seldanix.cn/page2.html", activeUrl());

        networkUp();
        assertTrue(reported("1", "wifi"));
        assertFalse(reported("2", "wifi"));
        assertTrue(networkStatus().isNetworkOK());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(home, activeUrl());
        assertEquals(exit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backWithNoHistoryOpensExitDialogAndExitEndsTheApp() throws Exception {
        startWithHomeLoaded();
        pressKey(KeyEvent.KEYCODE_BACK);
        assertExits(assertExitDialogFocusedOnCancel().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void menuExitButtonEndsTheApp() throws Exception {
        startWithHomeLoaded();
        pressKey(KeyEvent.KEYCODE_MENU);
        assertExits(activity.findViewById(R.id.btn_icon_exit));
    }

    @Test
    public void decliningNetworkDialogEndsTheAppOnlyBeforeHomeIsReady() throws Exception {
        start();
        setActiveNetwork(null);
        assertExits(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));

        startWithHomeLoaded();
        setActiveNetwork(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(exitAfterClicking(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));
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
        startGameBuild("<html>game</html>");
        String url = "http://127.0.0.1:9820/data/data/" + activity.getPackageName() + "/asset_res/game/game.html";
        assertEquals(url, activeUrl());
        assertEquals("<html>game</html>", new Scanner(new URL(url).openStream()).useDelimiter("\\A").next());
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
        assertTrue(activity.mModuleHelperListInOrder.isEmpty());
    }

    private String uuid() {
        // Reads the UUID through the same object the page gets as jDeviceUuid.
        return ((DeviceUuidFactory) proxy().getJavascriptInterface("jDeviceUuid")).getDeviceUuid();
    }

    private String report(String status, String type) {
        // Exact script the activity evaluates to report network status: JSON with status and type,
        // passed in single quotes to the iframe's dispatchNetworkTypeStatus.
        return "iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('{\"type\":\"network\","
                + "\"net_status\":\"" + status + "\",\"net_type\":\"" + type + "\"}')";
    }

    private boolean reported(String status, String type) {
        return scripts().contains(report(status, type));
    }

    /** The network report the page got last. */
    private String lastReport() {
        // Stays null when no report was made.
        String last = null;
        for (String script : scripts()) {
            if (script.contains("dispatchNetworkTypeStatus")) {
                last = script;
            }
        }
        return last;
    }

    private static boolean listening() {
        try {
            // A TCP connect succeeds only while the local HTTP server is listening; a refused
            // connection throws IOException, which gives false.
            new Socket(HttpServerHelper.HOST, HttpServerHelper.PORT).close();
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The app must end after packing the exit log, stopping the local server and telling the bridge. */
    private void assertExits(View button) throws Exception {
        assertTrue(listening());
        assertNotNull(exitAfterClicking(button));
        String log = String.join("\n", userLogLines());
        assertTrue(log, log.contains("\"action\":2"));
        assertFalse(listening());
        // Every message under the bridge tag is joined, so the shutdown call may be in any of
        // them.
        String told = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SeldaNixTvBridgeClient")) {
            told += item.msg;
        }
        assertTrue(told.contains("indicateActivityShutDownWithoutCrash"));
    }

    @Test
    public void tianweiUserStartStartsFaneThenExitsElseRunsOn() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("cn.seldanix.snowman").applicationInfo.metaData
                .putString("UMENG_CHANNEL", "tianwei");
        PackageInfo fane_package = new PackageInfo();
        fane_package.packageName = "com.TDiJoy.fane";
        shadowOf(pm).installPackage(fane_package);
        assertEquals("exit 0", exitDuring(new Runnable() {
            public void run() {
                start();
            }
        }));
        // Read from the application's shadow, since the launch is not recorded on the activity.
        Intent fane = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.TDiJoy.fane.LoadActivity", fane.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().processName,
                fane.getStringExtra("APPString"));

        assertNull(exitDuring(new Runnable() {
            public void run() {
                start(new Intent(Intent.ACTION_MAIN).putExtra("KeyString", "fane"));
            }
        }));
        assertEquals(nav().getCurrentUrl(), activeUrl());
        assertTrue(activeUrl().startsWith("http://"));
    }
}
