package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The local HTTP server on 127.0.0.1:9820. The URI path is a file's absolute path
 * ("/data/data/<pkg>/asset_res/game/game.html"); only files under the app's data folder are served.
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9820;

    // types NanoHTTPD's table does not know
    private static final Map<String, String> EXTRA_MIME_TYPES = new HashMap<String, String>();
    static {
        EXTRA_MIME_TYPES.put("json", "application/json");
        EXTRA_MIME_TYPES.put("wav", "audio/wav");
        EXTRA_MIME_TYPES.put("webp", "image/webp");
        EXTRA_MIME_TYPES.put("ico", "image/x-icon");
        EXTRA_MIME_TYPES.put("ttf", "font/ttf");
        EXTRA_MIME_TYPES.put("woff", "font/woff");
        EXTRA_MIME_TYPES.put("wasm", "application/wasm");
    }

    private TvMainActivity mActivity;
    private FileServer mServer = null;

    private class FileServer extends NanoHTTPD {
        FileServer() {
            super(HOST, PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            File file = mapToFile(session.getUri());
            if (file == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            try {
                return newFixedLengthResponse(Response.Status.OK, getMimeType(file.getName()),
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

    // "/data/data/<pkg>/x" -> <dataDir>/x; null unless it is an existing file under the data folder
    private File mapToFile(String uri) {
        try {
            String data_dir = mActivity.getApplicationInfo().dataDir;
            String package_prefix = "/data/data/" + mActivity.getPackageName() + "/";
            String path = uri;
            if (path.startsWith(package_prefix)) {
                path = data_dir + "/" + path.substring(package_prefix.length());
            }
            File file = new File(path).getCanonicalFile();
            String root = new File(data_dir).getCanonicalPath() + File.separator;
            if (!file.getPath().startsWith(root) || !file.isFile()) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private static String getMimeType(String file_name) {
        int dot = file_name.lastIndexOf('.');
        if (dot >= 0) {
            String extra = EXTRA_MIME_TYPES.get(file_name.substring(dot + 1).toLowerCase(Locale.US));
            if (extra != null) {
                return extra;
            }
        }
        return NanoHTTPD.getMimeTypeForFile(file_name);
    }
}
