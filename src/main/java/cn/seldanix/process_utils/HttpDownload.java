/*
 * Downloads one URL into a local file: the constructor immediately starts a worker thread that
 * connects, checks for status 200, opens the target file, copies the body in 8 KB chunks and then
 * closes the file. Progress, completion and error reports all go through one main-looper Handler,
 * so they reach the callback on the main thread in the order the worker posted them. Each failure
 * posts a single onError with one of the two codes and stops, while success posts onDone after the
 * file is closed.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a local file. The constructor starts the download on a worker thread;
 * the callbacks run on the main thread.
 */
public class HttpDownload {
    private static final String TAG = "HttpDownload";

    // onError codes: 1 = network failure or an HTTP status other than 200, 2 = the local file could not be written.
    private static final int ERROR_NETWORK = 1;
    private static final int ERROR_FILE_IO = 2;

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;

    public interface StatusCallback {
        /** percent: the downloaded fraction, 0 to 1 (0 while the size is unknown). */
        void onProgress(double percent);

        void onDone();

        void onError(int error_code);
    }

    private final String mUrl;
    private final String mLocalPath;
    private final StatusCallback mCallback;
    /**
     * Bound to the main looper rather than the caller's, so the object can be built on any thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public HttpDownload(String url, String local_path, StatusCallback callback) {
        mUrl = url;
        mLocalPath = local_path;
        mCallback = callback;
        // No reference to the thread is kept, and the class offers no way to cancel a download
        // once constructed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    private void download() {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The connect and the status check share one catch, so a malformed URL, a refused
            // connection or a timeout all count as network error 1.
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "download(): HTTP " + code + " for " + mUrl);
                    postError(ERROR_NETWORK);
                    return;
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "download(): cannot connect to " + mUrl);
                postError(ERROR_NETWORK);
                return;
            }
            try {
                // The file is opened only after a 200 reply, so a failed request creates no file;
                // an existing file at the path is overwritten.
                out = new FileOutputStream(mLocalPath);
            } catch (IOException e) {
                Log.e(TAG, "download(): cannot write " + mLocalPath);
                postError(ERROR_FILE_IO);
                return;
            }
            // This is -1 when the server sends no length, and the percent then stays 0.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at -1 makes the first chunk always post a report, even 0.0.
            int last_percent = -1;
            byte[] buffer = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    Log.e(TAG, "download(): connection lost");
                    postError(ERROR_NETWORK);
                    return;
                }
                if (n < 0) {
                    break;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    Log.e(TAG, "download(): write failed");
                    postError(ERROR_FILE_IO);
                    return;
                }
                received += n;
                // received * 100 is computed in long; with a total of 1,000,000, 8,192 bytes give
                // 0% and 10,000 give 1%.
                int percent = total > 0 ? (int) (received * 100 / total) : 0;
                // One report per whole percent.
                if (percent != last_percent) {
                    last_percent = percent;
                    postProgress(percent / 100.0);
                }
            }
            // Closing here, before onDone, means a failed final flush is reported as file error 2
            // and the listener only sees a complete file; clearing out keeps the finally block
            // from closing it twice.
            try {
                out.close();
                out = null;
            } catch (IOException e) {
                postError(ERROR_FILE_IO);
                return;
            }
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDone();
                }
            });
        } finally {
            // Releases whatever an early return left open; close errors are ignored because the
            // outcome has already been posted.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final double percent) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onProgress(percent);
            }
        });
    }

    private void postError(final int error_code) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(error_code);
            }
        });
    }
}
