/*
 * Downloads and installs a game's resource zip on a worker thread and reports back to a
 * StatusListener on the main thread. StartDownload runs runDownload, which reads resource.json and
 * then stops early if an apk is needed or the installed version is current. Otherwise downloadZip
 * writes the zip to a temporary file, unzip replaces the game's folder with the zip's entries, and
 * writeVersion records the version last. Failures travel up as FailedException with a FAIL_* code
 * and end in onFailed. stopDownload sets the shared mStopped flag; checkStopped turns it into
 * StoppedException between steps and inside every read loop, and the post* runnables drop any
 * callback still queued.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONObject;

/**
 * Fetches a game's resources from the game server into <dataDir>/asset_res/<packageName>/.
 *
 * Server: GET <server><packageName>/resource.json ->
 *   {"version":"<v>", "zip":"<file name under <server><packageName>/, or an absolute url>", "size":<zip bytes>,
 *    "needApk":<bool>}
 * The installed version is kept in <dataDir>/asset_res/<packageName>/.resource_version.
 */
public class GameDownload {
    private static final String TAG = "GameDownload";

    /**
     * STEP_CHECKING is posted at 0.0 before resource.json is fetched and at 1.0 once it is read;
     * STEP_UNZIPPING goes from 0.0 to 1.0 as entries are written.
     */
    public static final int STEP_CHECKING = 10;
    public static final int STEP_UNZIPPING = 12;

    // failed_reason values (NativeAppWebLoader maps them to messages)
    public static final int FAIL_CONNECTION_LOST = 11;   // the zip download broke off
    public static final int FAIL_FILE_IO = 12;           // the zip could not be written
    public static final int FAIL_NET = 13;               // the server could not be reached
    public static final int FAIL_BAD_RESPONSE = 15;      // HTTP error, or resource.json not fetched or read
    public static final int FAIL_UNZIP = 16;             // the zip could not be read
    public static final int FAIL_ZIP_SIZE = 17;          // the zip has not the announced size
    public static final int FAIL_RES_IO = 18;            // unzipped files or the version file not written
    public static final int FAIL_NO_SPACE = 19;          // not enough free space

    public static final String RESOURCE_JSON = "resource.json";
    public static final String VERSION_FILE = ".resource_version";

    /**
     * These timeouts apply only to connections made by openConnection, which is used for the zip
     * download; resource.json is fetched through HttpCommunication.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private TvMainActivity mActivity;
    /**
     * Bound to the main looper, so every post* helper runs its listener call on the main thread
     * even though it is called from the worker.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because stopDownload writes it on the caller's thread, while the worker and the
     * main-thread runnables read it.
     */
    private volatile boolean mStopped = false;

    public interface StatusListener {
        void onProgressUpdate(int step, double percent);
        void onFinished();
        void onFailed(int failed_reason);
        void onDownloadNeeded();
    }

    /**
     * Carries one FAIL_* code up to runDownload's catch, which passes it unchanged to onFailed.
     */
    private static class FailedException extends Exception {
        final int mReason;

        FailedException(int reason, String message) {
            super(message);
            mReason = reason;
        }
    }

    /**
     * Unwinds the worker after a cancel; runDownload only logs it and posts nothing.
     */
    private static class StoppedException extends Exception {
    }

    public GameDownload(TvMainActivity activity) {
        mActivity = activity;
    }

    /**
     * Checks and installs the resources of a game on a worker thread; the listener is called on the
     * main thread. download_step is the step reported while the zip downloads (11); force_download
     * downloads the zip even if the installed version is the server's.
     */
    public void StartDownload(final String packageName, final int download_step,
            final StatusListener listener, final boolean force_download) {
        // Cleared before the thread starts, so a stopDownload from an earlier run does not cancel
        // this one.
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload(packageName, download_step, listener, force_download);
            }
        }, "game_download").start();
    }

    /** Cancels; no callback follows. */
    public void stopDownload() {
        mStopped = true;
    }

    private void runDownload(String packageName, int download_step, final StatusListener listener,
            boolean force_download) {
        String data_dir = mActivity.getApplicationInfo().dataDir;
        File res_root = new File(data_dir, "asset_res");
        File res_dir = new File(res_root, packageName);
        // The temporary zip sits beside the game folder, not inside it, so unzip can delete and
        // recreate res_dir while reading the zip. For package "a.b" these are asset_res/a.b/ and
        // asset_res/a.b.zip.download.
        File zip_file = new File(res_root, packageName + ".zip.download");
        try {
            checkStopped();
            postProgress(listener, STEP_CHECKING, 0.0);

            String server = ReleaseTvConfig.getConfig(mActivity).mGameResourceServer;
            if (!server.endsWith("/")) {
                server += "/";
            }
            String game_url = server + packageName + "/";
            JSONObject resource = fetchResourceJson(game_url + RESOURCE_JSON);
            checkStopped();

            // needApk matters only while the apk is missing; in that case onDownloadNeeded is
            // posted and nothing is downloaded.
            if (resource.optBoolean("needApk", false) && !isPackageInstalled(packageName)) {
                Log.i(TAG, "runDownload(): " + packageName + " needs its apk");
                postDownloadNeeded(listener);
                return;
            }

            String version = resource.optString("version", "");
            String zip = resource.optString("zip", "");
            // The defaults stand in for missing fields: an empty zip name means there is nothing
            // to fetch, and a size of -1 means the size is unknown.
            long size = resource.optLong("size", -1);
            // readVersion returns null when no version was recorded. Null never equals the
            // server's string, so a first install always downloads unless zip is empty.
            String installed_version = readVersion(res_dir);
            Log.i(TAG, "runDownload(): " + packageName + " server version=" + version
                    + " installed=" + installed_version + " zip=" + zip);
            postProgress(listener, STEP_CHECKING, 1.0);

            // An empty zip name counts as finished. Matching versions skip the download unless
            // force_download is set.
            if (zip.isEmpty() || (!force_download && version.equals(installed_version))) {
                postFinished(listener);
                return;
            }

            // An absolute http or https value is used as is. Any other value is relative to the
            // game folder: "res.zip" becomes <server>a.b/res.zip.
            String zip_url = zip.startsWith("http://") || zip.startsWith("https://") ? zip : game_url + zip;
            try {
                downloadZip(zip_url, zip_file, size, listener, download_step);
                checkStopped();
                postProgress(listener, download_step, 1.0);

                unzip(zip_file, res_dir, listener);
                checkStopped();
            } finally {
                zip_file.delete();
            }

            // The version is written only after every entry is unzipped, so a recorded version
            // always belongs to a complete install. If this write fails, the next run finds no
            // version and downloads again.
            writeVersion(res_dir, version);
            postProgress(listener, STEP_UNZIPPING, 1.0);
            postFinished(listener);
        } catch (FailedException e) {
            Log.e(TAG, "runDownload(): " + packageName + " failed " + e.mReason + ": " + e.getMessage());
            postFailed(listener, e.mReason);
        } catch (StoppedException e) {
            Log.i(TAG, "runDownload(): " + packageName + " cancelled");
        }
    }

    /**
     * It is checked once per buffer in the read loops, so a cancel takes effect within one 16 KB
     * read.
     */
    private void checkStopped() throws StoppedException {
        if (mStopped) {
            throw new StoppedException();
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // flags 0 asks for no extra data.
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Requests the body uncompressed, so the bytes read are the zip itself and can be compared
        // with the announced size.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    private JSONObject fetchResourceJson(String url) throws FailedException {
        try {
            // Any error, whether network, HTTP or malformed JSON, becomes FAIL_BAD_RESPONSE.
            return new JSONObject(HttpCommunication.getFileStringFromServerNoCache(url));
        } catch (Exception e) {
            throw new FailedException(FAIL_BAD_RESPONSE, url + " " + e);
        }
    }

    private void downloadZip(String url, File zip_file, long size, StatusListener listener, int step)
            throws FailedException, StoppedException {
        HttpURLConnection conn = null;
        try {
            InputStream in;
            try {
                conn = openConnection(url);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // FailedException is a checked Exception, so the IOException |
                    // RuntimeException catch below does not catch it, and it reaches the caller as
                    // FAIL_BAD_RESPONSE.
                    throw new FailedException(FAIL_BAD_RESPONSE, url + " HTTP " + code);
                }
                in = conn.getInputStream();
            } catch (IOException | RuntimeException e) {
                // Errors while connecting or reading the status count as FAIL_NET. Errors during
                // the body read count as FAIL_CONNECTION_LOST.
                throw new FailedException(FAIL_NET, url + " " + e);
            }
            try (in) {
                // the zip and its unzipped files must fit
                long total = size > 0 ? size : conn.getContentLength();
                zip_file.getParentFile().mkdirs();
                // Twice the zip size must be free on the asset_res volume: a 50 MB zip needs 100
                // MB usable.
                if (total > 0 && zip_file.getParentFile().getUsableSpace() < total * 2) {
                    throw new FailedException(FAIL_NO_SPACE, "no space for " + total);
                }

                long done = 0;
                try (OutputStream out = new FileOutputStream(zip_file)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Progress is posted only when it has grown by at least 0.01 since the last
                    // post. For a 1,000,000-byte zip, the first 16,384-byte read gives 0.016 and
                    // is posted.
                    double reported = 0;
                    while (true) {
                        checkStopped();
                        int n;
                        try {
                            n = in.read(buffer);
                        } catch (IOException e) {
                            throw new FailedException(FAIL_CONNECTION_LOST, url + " " + e);
                        }
                        if (n == -1) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            double percent = Math.min(1.0, (double) done / total);
                            if (percent - reported >= 0.01) {
                                reported = percent;
                                postProgress(listener, step, percent);
                            }
                        }
                    }
                } catch (IOException e) {
                    // opening, writing or closing the zip file
                    throw new FailedException(FAIL_FILE_IO, zip_file + " " + e);
                }
                // A body shorter or longer than the expected total fails with FAIL_ZIP_SIZE; when
                // resource.json gave a size, that size is the one checked.
                if (total > 0 && done != total) {
                    throw new FailedException(FAIL_ZIP_SIZE, "zip has " + done + " bytes, announced " + total);
                }
            } catch (IOException e) {
                // only closing the download stream ends here: ignored
            }
        } finally {
            // Runs on every path, including failures and cancels, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void unzip(File zip_file, File res_dir, StatusListener listener)
            throws FailedException, StoppedException {
        // Deleting first means files dropped from the new zip do not remain. The old version file
        // goes too, so until writeVersion runs no version is recorded.
        DiskIOUtils.deleteFileOrDir(res_dir.getPath());
        // mkdirs returns false if the folder could not be created; it is absent at this point
        // because it was just deleted.
        if (!res_dir.mkdirs()) {
            throw new FailedException(FAIL_RES_IO, "can not create " + res_dir);
        }
        postProgress(listener, STEP_UNZIPPING, 0.0);

        ZipFile zip = null;
        boolean ok = false;
        try {
            try {
                zip = new ZipFile(zip_file);
            } catch (IOException e) {
                throw new FailedException(FAIL_UNZIP, zip_file + " " + e);
            }
            // With zero entries the loop never runs, so the division below never sees a zero
            // count.
            int count = zip.size();
            int index = 0;
            double reported = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                checkStopped();
                ZipEntry entry = entries.nextElement();
                File target = new File(res_dir, entry.getName());
                if (entry.isDirectory()) {
                    // mkdirs returns false for a folder that already exists, so isDirectory is
                    // checked first to let an existing folder pass.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new FailedException(FAIL_RES_IO, "can not create " + target);
                    }
                } else {
                    copyEntry(zip, entry, target, buffer);
                }

                index++;
                // For example, with 250 entries each entry adds 0.004, so a report goes out every
                // third entry (3/250 = 0.012).
                double percent = (double) index / count;
                if (percent - reported >= 0.01) {
                    reported = percent;
                    postProgress(listener, STEP_UNZIPPING, percent);
                }
            }
            // Set only after the last entry, so the finally block removes res_dir after any
            // failure or cancel and leaves no half-filled folder.
            ok = true;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
            if (!ok) {
                DiskIOUtils.deleteFileOrDir(res_dir.getPath());
            }
        }
    }

    private void copyEntry(ZipFile zip, ZipEntry entry, File target, byte[] buffer)
            throws FailedException, StoppedException {
        File parent = target.getParentFile();
        // Creates the file's parent folders in case the zip has no directory entry for them, or
        // lists that entry after the file.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new FailedException(FAIL_RES_IO, "can not create " + parent);
        }
        InputStream in;
        try {
            in = zip.getInputStream(entry);
        } catch (IOException e) {
            throw new FailedException(FAIL_UNZIP, entry.getName() + " " + e);
        }
        // Read errors on an entry count as FAIL_UNZIP; opening, writing or closing the target file
        // counts as FAIL_RES_IO.
        try (in) {
            try (OutputStream out = new FileOutputStream(target)) {
                while (true) {
                    checkStopped();
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (IOException e) {
                        throw new FailedException(FAIL_UNZIP, entry.getName() + " " + e);
                    }
                    if (n == -1) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // opening, writing or closing the file
                throw new FailedException(FAIL_RES_IO, target + " " + e);
            }
        } catch (IOException e) {
            // only closing the entry's stream ends here: ignored
        }
    }

    private static String readVersion(File res_dir) {
        File file = new File(res_dir, VERSION_FILE);
        // Returns null both when the file is missing and when it cannot be read, so either case
        // forces a download.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            // Trimming makes a stored "1.2\n" equal the server's "1.2".
            return body.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeVersion(File res_dir, String version) throws FailedException {
        // Overwrites any earlier file with the version's UTF-8 bytes and no line end.
        try (OutputStream out = new FileOutputStream(new File(res_dir, VERSION_FILE))) {
            out.write(version.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new FailedException(FAIL_RES_IO, "version file " + e);
        }
    }

    // ---------------------------------------------------------------- callbacks on the main thread,
    // dropped once stopDownload() has been called

    private void postProgress(final StatusListener listener, final int step, final double percent) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the runnable runs, not when it was posted, so calls queued
                // before stopDownload are dropped as well.
                if (!mStopped) {
                    listener.onProgressUpdate(step, percent);
                }
            }
        });
    }

    private void postFinished(final StatusListener listener) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    listener.onFinished();
                }
            }
        });
    }

    private void postFailed(final StatusListener listener, final int failed_reason) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    listener.onFailed(failed_reason);
                }
            }
        });
    }

    private void postDownloadNeeded(final StatusListener listener) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    listener.onDownloadNeeded();
                }
            }
        });
    }
}
