/*
 * Robolectric tests, built on TvMainTestBase's canned `pages` and its recorded `requests`, for the
 * startup-image cycle, the automatic and manual update checks (download, MD5 check, install
 * prompt), the user log left by menu, typed address and exit, the image loaders and
 * SmoothProgress. Each test puts response bodies into `pages` by URL and starts the activity.
 * Because the app answers on background threads, each test then polls prefs, dialogs or request
 * counts through waitFor and settle. The @After hook deletes the startup-image directory so a file
 * saved by one test is not shown in the next.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.base.SmoothProgress;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends TvMainTestBase {
    /**
     * Key in `pages` for the startup-image query; settle counts fetches of it to know the app has
     * asked again.
     */
    private static final String AD = "http://api.seldanix.cn/seldanix/index.php/ad/ad/get_ad_by_version?version=1.0";
    /**
     * Base of every update URL: version.json, the notes log and the apk, the last two with a
     * ?vercode= suffix taken from the version entry.
     */
    private static final String UPD = "http://updates.example/Release_test/auto-update/";
    /**
     * Directory the downloaded startup image is saved in; the test checks the stored path against
     * a file here.
     */
    private static final String IMG_DIR = "/data/data/cn.seldanix.snowman/startup_image";

    @After
    public void dropStartupImages() {
        DiskIOUtils.deleteFileOrDir(IMG_DIR);
    }

    @Test
    public void startupImageIsFetchedOnceShownNextStartAndDroppedWhenExpired() throws Exception {
        final SharedPreferences prefs = startupImagePrefs();
        final File image = new File(IMG_DIR, "s1.png");
        pages.put("http://api.seldanix.cn/img/s1.png", png());
        ad("false");
        start();
        // Polled because the download and the pref write happen off the main thread; path and file
        // are checked only after m1 is stored.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "m1".equals(prefs.getString("startup_image_last_modified", null));
            }
        }));
        assertEquals(image.getPath(), prefs.getString("startup_image_path", null));
        assertTrue(image.exists());

        start(); // same last-modify: shown from the file, not fetched again
        Drawable shown = imageIn(R.id.startup_screen_image_container);
        assertTrue(shown instanceof BitmapDrawable);
        // A BitmapDrawable not made from the built-in resource proves the saved file was decoded.
        assertNotEquals(R.drawable.startup_image, shadowOf(shown).getCreatedFromResId());
        // Waiting for the second query first keeps the image count from being read before the app
        // could have fetched it again.
        settle(AD, 2);
        assertEquals(1, count("http://api.seldanix.cn/img/s1.png"));

        pages.remove(AD); // server error: nothing changes
        start();
        // The third query is counted even though it has no response, so this waits for the failed
        // attempt itself.
        settle(AD, 3);
        assertTrue(image.exists());
        assertEquals("m1", prefs.getString("startup_image_last_modified", null));

        ad("true");
        start();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !image.exists();
            }
        }));
        // Expiry clears the showing-time key as well as deleting the file.
        assertFalse(prefs.contains("startup_image_showing_time"));
        start();
        assertEquals(R.drawable.startup_image, imageResourceIn(R.id.startup_screen_image_container));
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOffersInstall() throws Exception {
        byte[] apk = "apk-2".getBytes();
        version(2, md5(apk));
        pages.put(UPD + "update_info_tv.log?vercode=2", "notes".getBytes());
        pages.put(UPD + "SeldaNix_TV.apk?vercode=2", apk);
        start();
        AlertDialog dialog = waitForDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("V2.3.1"));
        assertEquals("notes", shadowOf(dialog).getMessage().toString());
        assertEquals(string(R.string.AutoUpdateTv_UpdateLater),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started activity is read.
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the apk saved under filesDir with the package-archive MIME
        // type.
        assertEquals(new File(activity.getFilesDir(), "SeldaNix_TV.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void sameVersionDoesNothingWrongMd5RetriesAndFailedDownloadReports() throws Exception {
        pages.put(UPD + "SeldaNix_TV.apk?vercode=1", "apk".getBytes());
        version(1, md5("apk".getBytes()));
        start();
        settle(UPD + "update_info_tv.log?vercode=1", 1);
        assertEquals(0, count(UPD + "SeldaNix_TV.apk?vercode=1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pages.put(UPD + "SeldaNix_TV.apk?vercode=2", "bad".getBytes());
        version(2, md5("apk".getBytes()));
        start();
        settle(UPD + "SeldaNix_TV.apk?vercode=2", 3); // first try and two retries, then it stops
        assertEquals(3, count(UPD + "SeldaNix_TV.apk?vercode=2"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pages.remove(UPD + "SeldaNix_TV.apk?vercode=2");
        // Removes the apk saved in the earlier phase, so this start has no local copy when its
        // download fails.
        new File(activity.getFilesDir(), "SeldaNix_TV.apk").delete();
        start();
        assertEquals(string(R.string.AutoUpdateTv_NetIssue), shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    public void manualCheckFromThePageSaysNoNeedElseShowsMd5Dialog() throws Exception {
        version(1, md5("apk".getBytes()));
        start();
        settle(UPD + "update_info_tv.log?vercode=1", 1);
        jSystem().checkUpdate();
        // Count 2, because the check made at start-up is request 1.
        settle(UPD + "update_info_tv.log?vercode=1", 2);
        assertLatestToast(R.string.AutoUpdateTv_NoNeedUpdate);
        // version.json now holds text that is not the version JSON, so parsing fails and the check
        // reports a network issue.
        pages.put(UPD + "version.json", "-".getBytes()); // not the version JSON
        jSystem().checkUpdate();
        assertTrue(waitFor(() -> ShadowToast.showedToast(string(R.string.AutoUpdateTv_NetIssue))));

        pages.put(UPD + "SeldaNix_TV.apk?vercode=2", "bad".getBytes());
        version(2, md5("apk".getBytes()));
        jSystem().checkUpdate();
        final String md5_failed = string(R.string.AutoUpdateTv_MD5CheckFailed);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog instanceof CustomDialog && md5_failed.equals(shadowOf(dialog).getMessage().toString());
            }
        }));
        assertEquals(1, count(UPD + "SeldaNix_TV.apk?vercode=2"));
    }

    @Test
    public void startMenuTypedUrlAndExitEachLeaveAUserLogRecord() throws Exception {
        startWithHomeLoaded();
        idleFor(5000);
        pressKey(KeyEvent.KEYCODE_MENU);
        activity.findViewById(R.id.btn_icon_address).performClick();
        EditText input = (EditText) activity.findViewById(R.id.address_input);
        input.setText("example.com");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        pressKey(KeyEvent.KEYCODE_MENU);
        assertEquals("exit 0", exitAfterClicking(activity.findViewById(R.id.btn_icon_exit)));

        List<String> actions = new ArrayList<String>();
        String typed = null;
        for (String line : userLogLines()) {
            JSONObject record = new JSONObject(line);
            actions.add(record.getString("action"));
            if (record.getInt("action") == 4) {
                typed = record.getString("s3");
            }
        }
        assertEquals("[1, 3, 4, 3, 2]", actions.toString());
        assertEquals("example.com", typed);
    }

    @Test
    public void coverWithUnknownModeLoadsNothingAndAnimationIsAnAnimatedImageView() {
        config.mProductionMode = "seldanix_other";
        start();
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.startup_screen_image_container)).getChildCount());
        FrameLayout frame = new FrameLayout(activity);
        ImageResourceManager.getInstance().loadAnimationImage(frame, R.drawable.loading_anim);
        assertTrue(((ImageView) frame.getChildAt(0)).getDrawable() instanceof AnimationDrawable);
        ImageResourceManager.getInstance().unloadAnimationImage(frame);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void smoothProgressNeverPassesItsCeilingAndStops() {
        final List<Double> shown = new ArrayList<Double>();
        SmoothProgress progress = new SmoothProgress();
        progress.start(new SmoothProgress.StepCallback() {
            public void advance(double p) {
                shown.add(p);
            }
        }, new Handler(Looper.getMainLooper()), 0.4, 1.5);
        idleFor(5000);
        progress.setMaxProgress(0.3);
        idleFor(1000);
        assertEquals(0.4, shown.get(shown.size() - 1), 1e-9);
        for (double p : shown) {
            assertTrue(p <= 0.4 + 1e-9);
        }
        progress.setMaxProgress(3);
        idleFor(100);
        progress.stop();
        int steps = shown.size();
        idleFor(5000);
        // No step is posted after stop(), even with five more seconds of looper time.
        assertEquals(steps, shown.size());
        assertTrue(shown.get(steps - 1) < 1.0);
    }

    /**
     * Polls until any AlertDialog has been created, then returns the newest one.
     */
    private AlertDialog waitForDialog() throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A one-entry array with fixed image URL, last-modify m1 and expire 24. `expired` is inserted
     * unquoted, so it must be the JSON literal true or false.
     */
    private void ad(String expired) {
        pages.put(AD, ("[{\"startup\":\"http://api.seldanix.cn/img/s1.png\",\"last-modify\":\"m1\",\"expire\":24,"
                + "\"isexpired\":" + expired + "}]").getBytes());
    }

    /**
     * The entry is keyed by the apk file name and gives verCode as a string; verName is fixed,
     * which keeps the dialog title's version fixed.
     */
    private void version(int code, String md5) {
        pages.put(UPD + "version.json", ("[{\"SeldaNix_TV.apk\":{\"verCode\":\"" + code
                + "\",\"verName\":\"2.3.1.1024-beta\",\"md5\":\"" + md5 + "\"}}]").getBytes());
    }

    private int count(String uri) {
        int n = 0;
        // Locked because background threads append to `requests` while the test reads it.
        synchronized (requests) {
            for (String r : requests) {
                n += r.equals(uri) ? 1 : 0;
            }
        }
        return n;
    }

    /** Waits until uri was asked for n times, then lets the app act on the answer. */
    private void settle(final String uri, final int n) throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(uri) >= n;
            }
        }));
        // Idling the main looper runs callbacks the answer posted, and sleeping lets background
        // threads move on; about 500 ms of both, in 20 ms steps.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static String md5(byte[] data) throws Exception {
        // The digest is read as a positive number and printed as 32 lowercase hex digits, keeping
        // leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4x4 RGB PNG, so the app's decoding of the downloaded image succeeds.
        ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
