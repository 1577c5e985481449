package org.chromium.caster_receiver_apk;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.BufferedReader;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.chromium.caster_receiver_apk.SubModule.HttpServerHelper;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.ContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts TvMainActivity as the launcher does, with every fixed host the code names routed to a
 * loopback server (answers set in {@link #pages}; others get 404) and a 1 ms startup cover time.
 */
public abstract class TvMainTestBase {
    protected TvMainActivity activity;
    protected final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    protected final List<String> requests = Collections.synchronizedList(new java.util.ArrayList<String>());
    private ServerSocket mServer;
    private ProxySelector mSavedProxySelector;

    @Before
    public void setUpLoopbackHosts() throws IOException {
        // A plain server: it also answers a proxied request for a bare host ("http://www.baidu.com").
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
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
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        RuntimeEnvironment.getApplication().getSharedPreferences("startup_image", 0).edit()
                .putInt("startup_image_showing_time", 1).commit();
    }

    @After
    public void tearDownLoopbackHosts() {
        stopLocalServer();
        ProxySelector.setDefault(mSavedProxySelector);
        try {
            mServer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String[] request_line = in.readLine().split(" ");
        while (!in.readLine().isEmpty()) {
            // headers
        }
        requests.add(request_line[1]);
        byte[] body = pages.get(request_line[1]);
        OutputStream os = socket.getOutputStream();
        String status = body == null ? "404 Not Found" : "200 OK";
        int length = body == null ? 0 : body.length;
        os.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        if (body != null && !request_line[0].equals("HEAD")) {
            os.write(body);
        }
        os.flush();
    }

    protected TvMainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected TvMainActivity start(Intent intent) {
        stopLocalServer();
        intent.setClass(RuntimeEnvironment.getApplication(), TvMainActivity.class);
        activity = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // the local server's port outlives its activity
    private void stopLocalServer() {
        if (activity != null && activity.hasModule("UtilsHelper", "HttpServerHelper")) {
            ((HttpServerHelper) module("UtilsHelper", "HttpServerHelper")).stopHttpServer();
        }
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, on the fake and the wall clock, until the condition holds (5 s at most). */
    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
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
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
        idle();
    }
}
