// Stand-in for the client of the SeldaNix TV bridge service (a separate program on the TV that
// links phones to it; its client library is not served by any registry). A small working
// replacement: the connection is made at once, downloads really go over HTTP, and the phone's
// remote-control messages are played by a run through receiveRemoteControlMessage.
package com.seldanix.service_client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SeldaNixTvBridgeClient {

    private static final String TAG = "SeldaNixTvBridgeClient";

    private static final String SERVICE_VER_NAME = "1.0.0";

    // Failure reasons given to DownloadStatusListener.onFailed (0, the md5 check, is the caller's).
    private static final int REASON_net_issue = 1;
    private static final int REASON_file_issue = 2;

    // Used for connecting and between reads when the caller gives no positive timeout.
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public interface ConnectListener {
        void onConnected();
    }

    public interface RemoteControlListener {
        void onRemoteControlMessage(String json);
    }

    public interface DownloadStatusListener {
        void onFinished();

        void onProgressUpdate(double percent);

        void onFailed(int reason);
    }

    private Handler mMainThreadHandler;
    private RemoteControlListener mRemoteControlListener;

    // Running downloads by local file path; a second request for the same file joins the first.
    private Map<String, DownloadTask> mDownloads = new HashMap<String, DownloadTask>();

    public SeldaNixTvBridgeClient(Context context) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The service is always there: the listener is called on the main thread right after.
     */
    public void connect(final ConnectListener listener) {
        Log.i(TAG, "connect()");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "connect(): connected");
                listener.onConnected();
            }
        });
    }

    public String getServiceVerName() {
        return SERVICE_VER_NAME;
    }

    public void indicateActivityShutDownWithoutCrash() {
        Log.i(TAG, "indicateActivityShutDownWithoutCrash()");
    }

    public void indicateSwitchToGameActivity() {
        Log.i(TAG, "indicateSwitchToGameActivity()");
    }

    public void setRemoteControlListener(RemoteControlListener listener) {
        mRemoteControlListener = listener;
    }

    /**
     * Played by a run as the phone: the message goes to the listener on the main thread.
     */
    public void receiveRemoteControlMessage(final String json) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRemoteControlListener != null) {
                    mRemoteControlListener.onRemoteControlMessage(json);
                } else {
                    Log.i(TAG, "receiveRemoteControlMessage(): no listener, dropped " + json);
                }
            }
        });
    }

    /**
     * To the phone.
     */
    public synchronized void sendRemoteControlInfo(String json) {
        Log.i(TAG, "sendRemoteControlInfo(): " + json);
    }

    /**
     * Downloads url into local_dir + file_name on a worker thread; the listener is called on the
     * main thread. Without renew, a part already in that file is kept and only the rest is asked
     * for (HTTP Range); with renew the file is downloaded again from the start. timeout is in
     * seconds, for connecting and between reads (not positive: 30 s). The download uses one
     * connection whatever threads says.
     */
    public void downloadFile(String url, String file_name, String local_dir,
            DownloadStatusListener listener, int timeout, int threads, boolean renew) {
        File local_file = new File(local_dir, file_name);
        DownloadTask task;
        synchronized (mDownloads) {
            task = mDownloads.get(local_file.getPath());
            if (task != null) {
                Log.i(TAG, "downloadFile(): " + local_file + " is already downloading, listener replaced");
                task.mListener = listener;
                return;
            }
            Log.i(TAG, "downloadFile(): " + url + " -> " + local_file + " timeout=" + timeout
                    + " threads=" + threads + " renew=" + renew);
            task = new DownloadTask(url, local_file, listener,
                    (timeout > 0 ? timeout : DEFAULT_TIMEOUT_SECONDS) * 1000, renew);
            mDownloads.put(local_file.getPath(), task);
        }
        new Thread(task, "BridgeDownload").start();
    }

    private class DownloadTask implements Runnable {
        private final String mUrl;
        private final File mLocalFile;
        private final int mTimeoutMs;
        private final boolean mRenew;
        private volatile DownloadStatusListener mListener;
        private int mReportedPercent = -1;

        DownloadTask(String url, File local_file, DownloadStatusListener listener, int timeout_ms,
                boolean renew) {
            mUrl = url;
            mLocalFile = local_file;
            mListener = listener;
            mTimeoutMs = timeout_ms;
            mRenew = renew;
        }

        @Override
        public void run() {
            int failed_reason = download();
            synchronized (mDownloads) {
                mDownloads.remove(mLocalFile.getPath());
            }
            if (failed_reason < 0) {
                Log.i(TAG, "download finished: " + mLocalFile);
                postFinished();
            } else {
                Log.e(TAG, "download failed: " + mLocalFile + " reason=" + failed_reason);
                postFailed(failed_reason);
            }
        }

        /**
         * @return -1 when the whole file is there, else the failure reason.
         */
        private int download() {
            File dir = mLocalFile.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "download(): cannot create " + dir);
                return REASON_file_issue;
            }
            if (mRenew && mLocalFile.exists() && !mLocalFile.delete()) {
                Log.e(TAG, "download(): cannot delete " + mLocalFile);
                return REASON_file_issue;
            }
            long have_bytes = mLocalFile.length();

            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            boolean writing = false;
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(mTimeoutMs);
                connection.setReadTimeout(mTimeoutMs);
                if (have_bytes > 0) {
                    connection.setRequestProperty("Range", "bytes=" + have_bytes + "-");
                }
                int code = connection.getResponseCode();
                if (code == 416 && have_bytes > 0) {
                    // Nothing left past what the file already holds.
                    postProgress(1.0);
                    return -1;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    have_bytes = 0; // the server sends the whole file
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    Log.e(TAG, "download(): HTTP " + code + " for " + mUrl);
                    return REASON_net_issue;
                }
                long length = connection.getContentLength();
                long total_bytes = (length >= 0 ? have_bytes + length : -1);

                in = connection.getInputStream();
                writing = true;
                out = new FileOutputStream(mLocalFile, have_bytes > 0);
                writing = false;
                long done_bytes = have_bytes;
                if (total_bytes > 0) {
                    postProgress((double) done_bytes / total_bytes);
                }
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    writing = true;
                    out.write(buffer, 0, count);
                    writing = false;
                    done_bytes += count;
                    if (total_bytes > 0) {
                        postProgress((double) done_bytes / total_bytes);
                    }
                }
                writing = true;
                out.close();
                out = null;
                writing = false;
                if (total_bytes >= 0 && done_bytes != total_bytes) {
                    Log.e(TAG, "download(): got " + done_bytes + " of " + total_bytes + " bytes");
                    return REASON_net_issue;
                }
                postProgress(1.0);
                return -1;
            } catch (IOException e) {
                Log.e(TAG, "download(): " + (writing ? "file" : "network") + " error " + e);
                return writing ? REASON_file_issue : REASON_net_issue;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Reports only when the whole percent changes.
        private void postProgress(final double percent) {
            int whole_percent = (int) (percent * 100);
            if (whole_percent == mReportedPercent) {
                return;
            }
            mReportedPercent = whole_percent;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onProgressUpdate(percent);
                }
            });
        }

        private void postFinished() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinished();
                }
            });
        }

        private void postFailed(final int reason) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFailed(reason);
                }
            });
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
