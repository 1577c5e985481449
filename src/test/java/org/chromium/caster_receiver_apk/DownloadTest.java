/*
 * Robolectric tests of file downloads from the browser, the game resource loader and the local
 * server on port 9820. Most responses come from the pages map. Pause and resume use a slow local
 * HTTP server of their own, and a load that must hang uses a socket that never answers. Results
 * arrive later, so checks wait with waitFor on toasts, dialog messages, scripts sent to the page
 * and file lengths. A download is started straight on the shell's downloader, while the download
 * page's calls go through the jDownloadManager object.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import cn.seldanix.cocos2dxgame.Cocos2dxGameActivity;
import cn.seldanix.process_utils.DiskIOUtils;
import com.ci123.nbg.baobeimaotv.Baobeimaotv;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

import org.chromium.caster_receiver_apk.SubModule.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Browser downloads (DownloadManager), the game loader (NativeAppWebLoader) and the local server on 9820. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TvMainTestBase {
    /**
     * Base address for game resources: GAME + package + /resource.json, with the zip it names
     * beside it.
     */
    static final String GAME = "http://download.vendor.example/Release/game/";
    /**
     * 300000 bytes filled from a Random seeded with 1, so every run downloads and compares the
     * same content.
     */
    static final byte[] DATA = new byte[300000];
    static { new Random(1).nextBytes(DATA); }
    HttpServer own;
    /**
     * When false, the own server ignores Range and answers 200 from byte 0; it is volatile because
     * the server's threads read it.
     */
    volatile boolean ownRanges = true;
    /**
     * Every Range header the own server receives, or null for a request without one, collected
     * from its pool threads.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A listening socket whose connections are never read or answered, so a request to it stays
     * waiting.
     */
    ServerSocket hang;

    @Before
    public void mountSdcard() {
        // Downloads land in external storage (see saved), so each test starts with it mounted; one
        // test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restore() throws IOException {
        // Both stay null in tests that never create them.
        if (own != null) own.stop(0);
        if (hang != null) hang.close();
    }

    // ---- browser downloads

    @Test
    public void linkIsSavedWithToastsOffersInstallAndListSurvivesRestart() throws Exception {
        start();
        String url = "http://files.example/app.apk";
        pages.put(url, DATA);
        download(url, "app.apk");
        // The start and finish toasts name the file; once done, a dialog offers to install it.
        assertTrue(ShadowToast.showedToast("开始下载：app.apk"));
        assertTrue(waitFor(() -> ShadowToast.showedToast("app.apk 下载完成")));
        assertArrayEquals(DATA, Files.readAllBytes(saved("app.apk").toPath()));
        assertEquals("app.apk 已下载完成，是否立即安装？", message());

        // After a second start, a rebuilt download list still holds the finished task as its one
        // item, named app.apk.
        start();
        showDownloadPage();
        dm().requestBuildDownloadListView();
        idle();
        assertTrue(hasScript("startSetDownloadItem(1)"));
        assertTrue(hasScript("setDownloadItem(0, '{") && hasScript("\"name\":\"app.apk\""));
    }

    @Test
    public void withoutStorageTheAppFolderTakesItAndOnlyTheAppWritesThere() throws Exception {
        // Without external storage, the file goes under the app's own data folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        String url = "http://files.example/d.apk";
        pages.put(url, DATA);
        download(url, "d.apk");
        assertTrue(waitFor(() -> ShadowToast.showedToast("d.apk 下载完成")));
        File dir = new File("/data/data/cn.seldanix.snowman/game/SeldaNix_Download/");
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "d.apk").toPath()));
        // Both that folder and its parent must be readable and enterable by other users, but not
        // writable by them.
        for (File folder : new File[] {dir, dir.getParentFile()}) {
            Set<PosixFilePermission> mode = Files.getPosixFilePermissions(folder.toPath());
            assertTrue(mode.contains(PosixFilePermission.OTHERS_EXECUTE) && mode.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(mode.contains(PosixFilePermission.OTHERS_WRITE));
        }
        // Removed so later tests start without the folder.
        DiskIOUtils.deleteFileOrDir(dir.getParent());
    }

    @Test
    public void downloadPageGetsItemProgressPauseResumeAndDelete() throws Exception {
        start();
        showDownloadPage();
        // A fresh start numbers its first task T1, the id the page functions use.
        String url = own() + "/f.bin";
        download(url, "f.bin");
        assertTrue(waitFor(() -> hasScript("addDownloadItem('{") && hasScript("'T1', 'downloading'")));
        dm().pauseDownload("T1");
        idle();
        // Pausing sends 'paused' to the page; resuming runs to 'done' with the full byte count of
        // 300000.
        assertTrue(last().contains("updateDownloadItem('T1', 'paused'"));
        dm().resumeDownload("T1");
        assertTrue(waitFor(() -> hasScript("'T1', 'done', " + DATA.length)));
        assertArrayEquals(DATA, Files.readAllBytes(saved("f.bin").toPath()));
        // Deleting removes the saved file and sends the page's deleteDownloadItem as the latest
        // script.
        dm().deleteDownloadItem("T1");
        idle();
        assertEquals("iframe_page_cast_.contentWindow.downloadManager_.deleteDownloadItem('T1');", last());
        assertFalse(saved("f.bin").exists());
    }

    @Test
    public void sameAddressAsksToContinueOrDownloadAgain() throws Exception {
        start();
        String url = "http://files.example/a.bin";
        pages.put(url, DATA);
        download(url, "a.bin");
        assertTrue(waitFor(() -> ShadowToast.showedToast("a.bin 下载完成")));
        // The same address again asks first. The negative button downloads it again under the same
        // name, so no a_1.bin appears.
        download(url, "a.bin");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("下载列表中已存在相同的下载任务", message());
        assertEquals("继续下载", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Reset so the finish toast checked next comes from the new download and not the first
        // one.
        ShadowToast.reset();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.showedToast("a.bin 下载完成")));
        assertTrue(saved("a.bin").isFile());
        assertFalse(saved("a_1.bin").exists());
    }

    @Test
    public void nothingStartsWithDownloadsDisabled() throws Exception {
        start();
        // With downloads turned off after start, the call shows no toast and makes no request.
        config.mDownloadEnable = false;
        download("http://files.example/x.bin", "x.bin");
        // The sleep gives any download thread time to act, so the absence checks mean something.
        Thread.sleep(200);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(requests.contains("http://files.example/x.bin"));
    }

    // ---- game loader

    @Test
    public void gameLoadsWithProgressThenStartsItsActivity() throws Exception {
        start();
        // Game types 3 and 4 each lead to a different activity class. For both, the page hears
        // every status from start to finish, and the zip is unpacked under asset_res/<package>.
        String[][] games = {{"com.ci123.g", "3"}, {"com.y.g", "4"}};
        for (String[] g : games) {
            serveGame(g[0], zip("game/game.html"), 0);
            // Cleared per game so the status checks see only this game's scripts.
            scripts().clear();
            downloadGame(g[0], g[1]);
            assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
            Intent i = shadowOf(activity).getNextStartedActivity();
            assertEquals((g[1].equals("3") ? Baobeimaotv.class : Cocos2dxGameActivity.class).getName(),
                    i.getComponent().getClassName());
            assertTrue(i.getStringExtra("game_param").contains("seldanixVersion"));
            for (String s : new String[] {"start", "checking", "downloading", "unziping", "finish"})
                assertTrue(s, hasScript(".contentWindow.notifyDownloadStatus('" + s + "','"));
            assertTrue(new File(activity.getApplicationInfo().dataDir, "asset_res/" + g[0] + "/game/game.html").isFile());
        }
    }

    @Test
    public void failedGameShowsItsCodesMessage() throws Exception {
        start();
        // With nothing served for the package, the load fails with code 15: it is shown in a
        // dialog and sent to the page as 'fail', and no activity starts.
        downloadGame("com.none.g", "3");
        assertTrue(waitFor(() -> "网络异常（错误码：15）".equals(message())));
        assertTrue(hasScript("notifyDownloadStatus('fail','网络异常（错误码：15）')"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWhileLoadingAsksToCancelAndGoesHome() throws Exception {
        start();
        // Backlog 5 on a free loopback port; pointing the resource server here keeps the game load
        // in progress.
        hang = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        config.mGameResourceServer = "http://127.0.0.1:" + hang.getLocalPort() + "/";
        String home = activeUrl();
        nav().navToNewUrl("http://games.example/list.html");
        idle();
        downloadGame("com.z.g", "3");
        // BACK during the load asks to cancel. Confirming returns to the home page, not to the
        // list page the load began from.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals("游戏正在加载，确定要取消吗？", message());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home, activeUrl());
    }

    @Test
    public void gameNeedingItsApkOpensItsDownloadPageInANewTab() throws Exception {
        start();
        // needApk in resource.json sends the user to the game's download page in a second tab.
        pages.put(GAME + "com.apk.g/resource.json", "{\"version\":\"1\",\"needApk\":true}".getBytes());
        downloadGame("com.apk.g", "4");
        String page = GAME + "com.apk.g/download/index.html";
        assertTrue(waitFor(() -> page.equals(activeUrl())));
        assertEquals(2, activity.getShellManager().getShells().size());
    }

    // ---- local server

    @Test
    public void gameBuildsHomePageIsServedByTheLocalServerByPath() throws Exception {
        startGameBuild("<html>g</html>");
        String base = "http://127.0.0.1:9820/data/data/" + activity.getPackageName();
        assertEquals(base + "/asset_res/game/game.html", activeUrl());
        HttpURLConnection c = get(activeUrl());
        assertEquals(200, c.getResponseCode());
        assertEquals("<html>g</html>", new String(c.getInputStream().readAllBytes()));
    }

    // ---- rules

    @Test
    public void pausedDownloadResumesFromItsSavedPoint() throws Exception {
        start();
        // While Range is ignored, the first two pauses only prove that the file grows and stops
        // partway.
        ownRanges = false;
        download(own() + "/f.bin", "f.bin");
        // Each pauseAfter returns the saved length, which must grow beyond the previous one.
        long at = pauseAfter(0);
        dm().resumeDownload("T1");
        at = pauseAfter(at);
        ownRanges = true;
        ranges.clear();
        start();
        dm().resumeDownload("T1");
        assertTrue(waitFor(() -> saved("f.bin").length() == DATA.length));
        // After a restart with Range honoured, exactly one request is made, asking from the length
        // at the last pause, e.g. bytes=120000-.
        assertEquals(Arrays.asList("bytes=" + at + "-"), ranges);
        assertArrayEquals(DATA, Files.readAllBytes(saved("f.bin").toPath()));
    }

    @Test
    public void badGameZipsFailWithTheirCodes() throws Exception {
        start();
        byte[] good = zip("game/a.js");
        // A declared size one byte larger than the zip fails with code 17. 100 zero bytes, which
        // are no zip, fail with 16. Neither starts an activity.
        serveGame("com.size.g", good, good.length + 1);
        serveGame("com.bad.g", new byte[100], 0);
        String[][] cases = {{"com.size.g", "17"}, {"com.bad.g", "16"}};
        for (String[] c : cases) {
            downloadGame(c[0], "4");
            assertTrue(c[0], waitFor(() -> ("游戏资源解压失败（错误码：" + c[1] + "）").equals(message())));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- helpers

    private long pauseAfter(long at) throws Exception {
        // Waits for growth past at, pauses, then sleeps 300 ms so writes in flight settle before
        // the length is read. The server's 10000-byte chunks every 30 ms make the whole file take
        // about 900 ms, which leaves room to stop partway.
        assertTrue(waitFor(() -> saved("f.bin").length() > at));
        dm().pauseDownload("T1");
        idle();
        Thread.sleep(300);
        long now = saved("f.bin").length();
        assertTrue(now > at && now < DATA.length);
        return now;
    }

    private DownloadManager dm() {
        // The same object the browser registered as jDownloadManager.
        return (DownloadManager) proxy().getJavascriptInterface("jDownloadManager");
    }

    private void download(String url, String name) {
        // Passes DATA.length as the expected size.
        QuickGetter.getShellManager(activity).getShellDownloader().downloadFile(url, url, name, "application/octet-stream", DATA.length);
        idle();
    }

    private void showDownloadPage() {
        // Tells the browser the download page is showing; the tests that check item scripts call
        // this first.
        jSystem().setDownloadNotify(true);
        idle();
    }

    private File saved(String name) {
        // Where downloads land while external storage is mounted.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private boolean hasScript(String part) {
        // True if any script sent so far contains part.
        for (String s : scripts()) if (s.contains(part)) return true;
        return false;
    }

    private String last() {
        return scripts().get(scripts().size() - 1);
    }

    private String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise its message as text.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private void downloadGame(String pkg, String type) {
        // Builds the JSON a page would pass; gametype selects the game activity.
        jSystem().downloadGame("{\"packageName\":\"" + pkg + "\",\"gameName\":\"G\",\"controllerUrl\":\"c\",\"gametype\":\"" + type + "\"}");
        idle();
    }

    private void serveGame(String pkg, byte[] zip, int size) {
        // A size of 0 means the zip's real length. Any other value is declared as is, which the
        // size-mismatch case relies on.
        pages.put(GAME + pkg + "/resource.json", ("{\"version\":\"2\",\"zip\":\"r.zip\",\"size\":" + (size > 0 ? size : zip.length) + "}").getBytes());
        pages.put(GAME + pkg + "/r.zip", zip);
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One entry holding the single byte "x"; the entry path decides where it is unpacked.
        ZipOutputStream z = new ZipOutputStream(b);
        z.putNextEntry(new ZipEntry(entry));
        z.write("x".getBytes());
        z.close();
        return b.toByteArray();
    }

    private static HttpURLConnection get(String url) throws IOException {
        // NO_PROXY keeps the loopback request off any proxy the JVM has set.
        return (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
    }

    /** A slow server of DATA that answers Range requests with 206 while ownRanges is set. */
    private String own() throws IOException {
        // Port 0 picks a free port, and the cached pool lets a slow response run while other
        // requests are served.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.setExecutor(Executors.newCachedThreadPool());
        own.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Non-digits are stripped, so "bytes=120000-" gives 120000, while "bytes=0-" gives 0
            // and gets a full 200.
            int from = range != null && ownRanges ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // For from equal to 120000, the header reads bytes 120000-299999/300000.
            if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A length of -1 means no body, which is used for HEAD.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : DATA.length - from);
            try (OutputStream o = ex.getResponseBody()) {
                // Sends 10000 bytes every 30 ms so a pause can land mid-file.
                for (int i = from; !head && i < DATA.length; i += 10000) {
                    o.write(DATA, i, Math.min(10000, DATA.length - i));
                    o.flush();
                    Thread.sleep(30);
                }
            } catch (Exception e) {
            }
            // A failed write, such as the client closing the connection on pause, ends the loop;
            // the exchange is closed either way.
            ex.close();
        });
        own.start();
        return "http://127.0.0.1:" + own.getAddress().getPort();
    }
}
