/*
 * Serves local files over HTTP through NanoHTTPD. Each request's URI path is mapped to a file, and
 * the file is returned with a MIME type guessed from its name, or a 404 if it cannot be opened.
 * Start and stop are synchronized around the single mServer field, and repeated calls to either do
 * nothing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The local HTTP server on 127.0.0.1:9820. The URI path is a file's absolute path
 * ("/data/data/<pkg>/asset_res/game/game.html", which is read from the app's data folder).
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9820;

    private TvMainActivity mActivity;
    private FileServer mServer = null;

    private class FileServer extends NanoHTTPD {
        FileServer() {
            super(HOST, PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            File file = mapToFile(session.getUri());
            try {
                // file.length() sets the Content-Length. A missing file makes FileInputStream
                // throw FileNotFoundException, an IOException, which becomes the 404 below.
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            } catch (IOException e) {
                Log.e(TAG, "serve(): " + file + " " + e);
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
        }
    }

    public HttpServerHelper(TvMainActivity activity) {
        mActivity = activity;
    }

    /** Starts the server on the calling thread; true once it listens (or listened already). */
    public synchronized boolean startHttpServer() {
        if (mServer != null) {
            return true;
        }
        FileServer server = new FileServer();
        try {
            // The second argument makes NanoHTTPD use daemon threads. A bind failure, such as the
            // port being in use, leaves mServer null, so a later call tries again.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "startHttpServer(): can not listen on " + HOST + ":" + PORT + " " + e);
            return false;
        }
        mServer = server;
        Log.i(TAG, "startHttpServer(): listening on " + HOST + ":" + PORT);
        return true;
    }

    public synchronized void stopHttpServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
            Log.i(TAG, "stopHttpServer()");
        }
    }

    // "/data/data/<pkg>/x" -> <dataDir>/x
    private File mapToFile(String uri) {
        String package_prefix = "/data/data/" + mActivity.getPackageName() + "/";
        if (uri.startsWith(package_prefix)) {
            // Resolving against the real dataDir lets these paths work even when dataDir is not
            // literally /data/data/<pkg>. Any other URI is used as an absolute path as it stands.
            return new File(mActivity.getApplicationInfo().dataDir, uri.substring(package_prefix.length()));
        }
        return new File(uri);
    }
}
