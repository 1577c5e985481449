package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.snowman.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.CursorService;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.ContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts TvMainActivity as the launcher does, with every fixed host the code names routed to a
 * loopback server (answers set in {@link #pages}; others get 404) and a 1 ms startup cover time.
 */
public abstract class TvMainTestBase {
    /** The address the app's internet check asks for. */
    protected static final String INTERNET_CHECK_URL = "http://www.baidu.com";

    /**
     * Null until start is called.
     */
    protected TvMainActivity activity;
    /** The app's build config; its production mode, game server and download switch are restored after each test. */
    protected final ReleaseTvConfig config = ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication());
    private final String mSavedProductionMode = config.mProductionMode;
    private final String mSavedGameResourceServer = config.mGameResourceServer;
    private final boolean mSavedDownloadEnable = config.mDownloadEnable;
    /**
     * Keyed by the request line's target; a proxied request carries the full address there, such
     * as INTERNET_CHECK_URL. Concurrent because the server thread reads it.
     */
    protected final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    /**
     * Filled by the server thread, read by the test thread.
     */
    protected final List<String> requests = Collections.synchronizedList(new java.util.ArrayList<String>());
    private ServerSocket mServer;
    private ProxySelector mSavedProxySelector;
    private ServiceController<CursorService> mCursorService;

    @Before
    public void setUpLoopbackHosts() throws IOException {
        // A plain server: it also answers a proxied request for a bare host ("http://www.baidu.com").
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the socket in tearDown ends the loop: accept throws, the catch swallows
                // it, and isClosed is then true.
                while (!mServer.isClosed()) {
                    // One connection at a time on this thread, closed after its single answer.
                    try (Socket socket = mServer.accept()) {
                        answer(socket);
                    } catch (IOException | RuntimeException e) {
                        // closed, or a client that hung up
                    }
                }
            }
        }).start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, mServer.getLocalSocketAddress());
        mSavedProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback addresses are reached directly, so no request is proxied back through
                // this server; every other host lands on it. The default selector is process-wide
                // and restored in tearDown.
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // Committed before start, so the app reads the 1 ms cover time.
        startupImagePrefs().edit().putInt("startup_image_showing_time", 1).commit();
    }

    /**
     * The server socket closes last, after the proxy selector is restored.
     */
    @After
    public void tearDown() {
        if (FullScreenVideo.getActiveInstance() != null) {
            proxy().exitFullscreenVideo();
        }
        if (mCursorService != null) {
            mCursorService.destroy();
        }
        config.mProductionMode = mSavedProductionMode;
        config.mGameResourceServer = mSavedGameResourceServer;
        config.mDownloadEnable = mSavedDownloadEnable;
        stopLocalServer();
        ProxySelector.setDefault(mSavedProxySelector);
        try {
            mServer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void answer(Socket socket) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any header bytes decode.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String[] request_line = in.readLine().split(" ");
        while (!in.readLine().isEmpty()) {
            // headers
        }
        // Recorded before answering, 404s included.
        requests.add(request_line[1]);
        byte[] body = pages.get(request_line[1]);
        OutputStream os = socket.getOutputStream();
        String status = body == null ? "404 Not Found" : "200 OK";
        int length = body == null ? 0 : body.length;
        os.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        // HEAD gets the real Content-Length but no body.
        if (body != null && !request_line[0].equals("HEAD")) {
            os.write(body);
        }
        os.flush();
    }

    protected TvMainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected TvMainActivity start(Intent intent) {
        // Stops the previous activity's local server first, so a second start in one test does not
        // meet its port still held.
        stopLocalServer();
        intent.setClass(RuntimeEnvironment.getApplication(), TvMainActivity.class);
        activity = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // the local server's port outlives its activity
    private void stopLocalServer() {
        // Before any start, or when the helper lacks the module, there is nothing to stop.
        if (activity != null && activity.hasModule("UtilsHelper", "HttpServerHelper")) {
            ((HttpServerHelper) module("UtilsHelper", "HttpServerHelper")).stopHttpServer();
        }
    }

    protected void idle() {
        // Runs the main looper's tasks that are already due.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, on the fake and the wall clock, until the condition holds (5 s at most). */
    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // The condition is tested before the deadline, so it gets one last check once the 5 s
            // are up.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Moves the fake clock 20 ms and sleeps 20 ms, so delayed tasks and the server thread
            // both make progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return true;
    }

    protected Object module(String helper, String name) {
        return activity.getModule(helper, name);
    }

    protected ContentViewProxy proxy() {
        return (ContentViewProxy) module("BrowserHelper", "ContentViewProxy");
    }

    protected List<String> scripts() {
        return proxy().getEvaluatedScripts();
    }

    protected SystemJsDelegate jSystem() {
        return (SystemJsDelegate) proxy().getJavascriptInterface("jSystem");
    }

    /** Plays the active page reaching DOMContentLoaded, and the home page's "loaded" call. */
    protected void homePageLoaded() {
        jSystem().notifyDOMContentLoaded();
        jSystem().notifyHomePageLoaded();
        idle();
    }

    protected void pressKey(int key_code) {
        // Dispatch results are ignored, and the looper runs only after the UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
        idle();
    }

    /** Starts from the launcher and plays the home page loading; returns the home page's address. */
    protected String startWithHomeLoaded() {
        start();
        homePageLoaded();
        return activeUrl();
    }

    /** Starts the game build (production mode seldanix_game) with html as its home page, asset_res/game/game.html. */
    protected void startGameBuild(String html) throws IOException {
        // Restored in tearDown.
        config.mProductionMode = "seldanix_game";
        File page = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "asset_res/game/game.html");
        page.getParentFile().mkdirs();
        // Written before start so the app finds its home page on launch; getBytes uses the
        // platform charset.
        Files.write(page.toPath(), html.getBytes());
        start();
    }

    /** Runs the main looper's tasks due in the next ms of the fake clock. */
    protected void idleFor(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The active tab's address. */
    protected String activeUrl() {
        return activity.getActiveShell().getUrl();
    }

    /** The browser's navigation (history, new tabs, home). */
    protected BrowserNavigationDelegate nav() {
        return (BrowserNavigationDelegate) module("BrowserHelper", "BrowserNavigationDelegate");
    }

    /** The network status module: connectivity broadcasts, the internet check and its dialog. */
    protected NetworkStatusUi networkStatus() {
        return (NetworkStatusUi) module("UiHelper", "NetworkStatusUi");
    }

    /** Loads url in the active tab, with no page events. */
    protected void load(String url) {
        activity.getActiveShell().loadUrl(url);
        idle();
    }

    /** Plays the active page reaching DOMContentLoaded, which ends its cover and key lock 500 ms later. */
    protected void pageLoaded() {
        jSystem().notifyDOMContentLoaded();
        // 600 ms covers the 500 ms delay with margin.
        idleFor(600);
    }

    /** Opens url in the active tab and plays its DOMContentLoaded. */
    protected void open(String url) {
        nav().navToNewUrl(url);
        idle();
        pageLoaded();
    }

    /** Opens the menu with the MENU key and clicks one of its buttons. */
    protected void clickMenuButton(int button) {
        pressKey(KeyEvent.KEYCODE_MENU);
        activity.findViewById(button).performClick();
        idle();
    }

    /** A string resource of the app. */
    protected String string(int id) {
        return activity.getString(id);
    }

    /** The "startup_image" preferences: the cover image, its showing time and the game quit tip. */
    protected SharedPreferences startupImagePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("startup_image", 0);
    }

    /** The image shown in the frame (an ImageView as child 0). */
    protected Drawable imageIn(int frame_id) {
        return ((ImageView) ((FrameLayout) activity.findViewById(frame_id)).getChildAt(0)).getDrawable();
    }

    /** The drawable resource the image shown in the frame was made from. */
    protected int imageResourceIn(int frame_id) {
        return Shadows.shadowOf(imageIn(frame_id)).getCreatedFromResId();
    }

    /** Asserts the latest toast shows that string resource. */
    protected void assertLatestToast(int string_id) {
        assertEquals(string(string_id), ShadowToast.getTextOfLatestToast());
    }

    /** Asserts the exit dialog is showing with its Cancel button focused; returns the dialog. */
    protected AlertDialog assertExitDialogFocusedOnCancel() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON), cancel.getText().toString());
        assertTrue(cancel.isFocused());
        return dialog;
    }

    /** Sets the active network (null: none, else a connected one with that type name) and broadcasts the change. */
    protected void setActiveNetwork(String type_name) {
        NetworkInfo info = null;
        if (type_name != null) {
            // Always a connected TYPE_WIFI network; only the reported type name varies.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                    true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type_name);
        }
        Shadows.shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        // Receivers of CONNECTIVITY_ACTION learn of the change only through this broadcast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Brings a "WIFI" network up, its internet check answered 200, and waits for the app to handle the answer. */
    protected void networkUp() throws Exception {
        // An empty body: the check gets 200 with Content-Length 0.
        pages.put(INTERNET_CHECK_URL, new byte[0]);
        setActiveNetwork("WIFI");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests.contains(INTERNET_CHECK_URL);
            }
        }));
        Thread.sleep(200); // the check's answer is handled 500 ms later
        // Moves the fake clock past that 500 ms delay.
        idleFor(600);
        assertTrue(networkStatus().isNetworkOK());
    }

    /** Creates the pointer's CursorService; it is destroyed after the test. */
    protected CursorService createCursorService() {
        // Kept in a field so tearDown destroys it; only created, not started or bound.
        mCursorService = Robolectric.buildService(CursorService.class).create();
        return mCursorService.get();
    }

    /** Clicks the button and runs the main looper, System.exit trapped; "exit <status>" if it was called, else null. */
    protected String exitAfterClicking(final View button) {
        return exitDuring(new Runnable() {
            public void run() {
                button.performClick();
                idle();
            }
        });
    }

    /** Runs the action, System.exit trapped; "exit <status>" if it was called, else null. */
    protected String exitDuring(Runnable action) {
        SecurityManager saved = System.getSecurityManager();
        // Only exit is refused; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The message becomes the result, such as "exit 0".
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Restores the earlier manager even when the action throws.
            System.setSecurityManager(saved);
        }
    }

    /** The records of files/user_log.txt, one JSON object a line. */
    protected List<String> userLogLines() throws IOException {
        return Files.readAllLines(new File(activity.getFilesDir(), "user_log.txt").toPath());
    }
}
