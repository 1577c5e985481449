package org.chromium.caster_receiver_apk;

import android.content.Intent;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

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
    private HttpServer mServer;
    private ProxySelector mSavedProxySelector;

    @Before
    public void setUpLoopbackHosts() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                requests.add(uri);
                byte[] body = pages.get(uri);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(body);
                    os.close();
                }
                exchange.close();
            }
        });
        mServer.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, mServer.getAddress());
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
        ProxySelector.setDefault(mSavedProxySelector);
        mServer.stop(0);
    }

    protected TvMainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected TvMainActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), TvMainActivity.class);
        activity = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        idle();
        return activity;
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
