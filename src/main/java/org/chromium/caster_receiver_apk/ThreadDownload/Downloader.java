package org.chromium.caster_receiver_apk.ThreadDownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resumable HTTP download whose task (urls, local file, size, bytes written) is kept in SQLite.
 *
 * One download thread per task: the threads argument of the constructor is accepted and ignored.
 *
 * Progress protocol: the download thread posts Message(what=1, obj=item token, arg1=bytes written since
 * the last message) to the handler; the handler's thread adds them up with updateProgress(delta), so
 * updateProgress/getState/getInfoJSON belong to the handler's (main) thread.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    public static final int MSG_PROGRESS = 1;

    private static final String STATE_DOWNLOADING = "downloading";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_DONE = "done";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final long REPORT_INTERVAL_MS = 500;
    private static final long SPEED_WINDOW_MS = 1000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private final Context mContext;
    private final Handler mHandler;
    private final String mItemToken;
    private final String mOriginUrl;
    private String mDownloadUrl;
    private String mLocalDir;
    private String mLocalFileName;

    // total size in bytes, -1 while unknown (written by the download thread)
    private volatile long mFileSize = -1;
    // bytes in the local file, the resume point (owned by the download thread, persisted)
    private volatile long mCompleteSize = 0;
    // bytes reported through the handler (handler thread only)
    private long mProgress = 0;
    private volatile String mState = STATE_PAUSED;
    private volatile int mSpeed = 0;

    /**
     * Guards mThread and mLastStopped, and the stop check before a thread opens the file.
     */
    private final Object mLock = new Object();
    private DownloadThread mThread = null;
    // the last stopped thread: a new one waits for it to end before touching the file
    private DownloadThread mLastStopped = null;

    // ---------------------------------------------------------------- database

    private static final String DB_NAME = "download_tasks.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_info";
    private static final String COL_ID = "_id";
    private static final String COL_ORIGIN_URL = "origin_url";
    private static final String COL_DOWNLOAD_URL = "download_url";
    private static final String COL_LOCAL_PATH = "local_path";
    private static final String COL_FILE_SIZE = "file_size";
    private static final String COL_COMPLETE_SIZE = "complete_size";

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ORIGIN_URL + " TEXT UNIQUE NOT NULL, "
                    + COL_DOWNLOAD_URL + " TEXT, "
                    + COL_LOCAL_PATH + " TEXT, "
                    + COL_FILE_SIZE + " INTEGER, "
                    + COL_COMPLETE_SIZE + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
            // An upgrade drops every saved task.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private static DbHelper sDbHelper = null;
    private static String sDbPath = null;

    // one helper per database file, shared by all threads
    private static synchronized SQLiteDatabase getDb(Context context) {
        String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
        // A new path closes the old helper, which also closes the database object that earlier
        // callers got from it.
        if (sDbHelper == null || !path.equals(sDbPath)) {
            if (sDbHelper != null) {
                sDbHelper.close();
            }
            sDbHelper = new DbHelper(context.getApplicationContext());
            sDbPath = path;
        }
        return sDbHelper.getWritableDatabase();
    }

    /** Saved tasks in the order they were created: origin url -> local file path. */
    public static Map<String, String> getAllDownloadUrl(Context context) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Cursor cursor = getDb(context).query(TABLE, new String[] {COL_ORIGIN_URL, COL_LOCAL_PATH},
                null, null, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** True if no task of this origin url is in the database. */
    public static boolean isFirst(Context context, String origin_url) {
        Cursor cursor = getDb(context).query(TABLE, new String[] {COL_ID},
                COL_ORIGIN_URL + " = ?", new String[] {origin_url}, null, null, null);
        try {
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    private void saveSize() {
        ContentValues values = new ContentValues();
        values.put(COL_FILE_SIZE, mFileSize);
        // After delete() no row matches, and these updates change nothing.
        getDb(mContext).update(TABLE, values, COL_ORIGIN_URL + " = ?", new String[] {mOriginUrl});
    }

    private void saveCompleteSize(long complete_size) {
        ContentValues values = new ContentValues();
        values.put(COL_COMPLETE_SIZE, complete_size);
        getDb(mContext).update(TABLE, values, COL_ORIGIN_URL + " = ?", new String[] {mOriginUrl});
    }

    // ---------------------------------------------------------------- construction

    /** A new task; it is saved in the database at once. */
    public Downloader(String download_url, String origin_url, String local_file, int threads,
            Context context, Handler handler, String item_token) {
        mContext = context;
        mHandler = handler;
        mItemToken = item_token;
        mOriginUrl = origin_url;
        mDownloadUrl = download_url;
        setLocalPath(local_file);

        ContentValues values = new ContentValues();
        values.put(COL_ORIGIN_URL, origin_url);
        values.put(COL_DOWNLOAD_URL, download_url);
        values.put(COL_LOCAL_PATH, getLocalPath());
        values.put(COL_FILE_SIZE, mFileSize);
        values.put(COL_COMPLETE_SIZE, mCompleteSize);
        // An origin url that is already saved gets its row replaced. It gets a new _id, which
        // moves it to the end of getAllDownloadUrl's order, and its saved progress goes back to
        // -1/0.
        getDb(mContext).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A task restored from the database; it stays paused (or done) until download(). */
    public Downloader(String origin_url, Context context, Handler handler, String item_token) {
        mContext = context;
        mHandler = handler;
        mItemToken = item_token;
        mOriginUrl = origin_url;
        // Without a saved row, the download url stays the origin url and the local path stays "",
        // so the file length below is 0.
        mDownloadUrl = origin_url;
        mLocalDir = "";
        mLocalFileName = "";

        Cursor cursor = getDb(mContext).query(TABLE,
                new String[] {COL_DOWNLOAD_URL, COL_LOCAL_PATH, COL_FILE_SIZE, COL_COMPLETE_SIZE},
                COL_ORIGIN_URL + " = ?", new String[] {origin_url}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                mDownloadUrl = cursor.getString(0);
                setLocalPath(cursor.getString(1));
                mFileSize = cursor.getLong(2);
                mCompleteSize = cursor.getLong(3);
            } else {
                Log.e(TAG, "Downloader(): no saved task for " + origin_url);
            }
        } finally {
            cursor.close();
        }

        // the resume point can not be past what is on disk
        long on_disk = new File(getLocalPath()).length();
        if (on_disk < mCompleteSize) {
            Log.w(TAG, "Downloader(): local file is shorter than saved, resume from " + on_disk);
            mCompleteSize = on_disk;
            saveCompleteSize(on_disk);
        }
        // Handler deltas are added onto the resume point.
        mProgress = mCompleteSize;
    }

    private void setLocalPath(String local_file) {
        File file = new File(local_file);
        String parent = file.getParent();
        // "a/b.apk" gives dir "a/" and name "b.apk". A bare "b.apk" has no parent, so the path
        // becomes "/b.apk".
        mLocalDir = (parent == null ? "" : parent) + "/";
        mLocalFileName = file.getName();
    }

    // ---------------------------------------------------------------- operations

    /**
     * Size and resume point. On a worker thread an unknown size is asked from the server (HEAD, or GET
     * when HEAD tells nothing); on the main thread no network is used and the download thread learns
     * the size from its response. Returns the size in bytes, -1 while unknown.
     */
    public long getDownloaderInfors() {
        // A saved size of 0 counts as unknown. The network is never used on the main thread.
        if (mFileSize <= 0 && Looper.myLooper() != Looper.getMainLooper()) {
            long size = requestFileSize("HEAD");
            if (size <= 0) {
                size = requestFileSize("GET");
            }
            if (size > 0) {
                mFileSize = size;
                saveSize();
            }
        }
        Log.i(TAG, "getDownloaderInfors(): size=" + mFileSize + " resume at=" + mCompleteSize);
        return mFileSize;
    }

    private long requestFileSize(String method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod(method);
            // identity keeps Content-Length equal to the bytes that end up on disk, not a
            // compressed length.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            // getContentLength is -1 when the header is missing or the size is over
            // Integer.MAX_VALUE, so files of 2 GiB or more read as unknown here.
            return conn.getContentLength();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "requestFileSize(): " + method + " " + mDownloadUrl + " failed: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Starts (or resumes) the download thread; nothing happens if it runs already or is done. */
    public void download() {
        synchronized (mLock) {
            if (mThread != null || isComplete()) {
                return;
            }
            mState = STATE_DOWNLOADING;
            // The new thread joins the last stopped one, so two threads never write the file at
            // once.
            mThread = new DownloadThread(mLastStopped);
            mThread.start();
        }
    }

    public void pause() {
        // This does not wait: the thread ends after its current read, which may block up to the
        // read timeout.
        stopThread();
        mState = STATE_PAUSED;
    }

    /** Removes the task of this origin url from the database. */
    public void delete(String origin_url) {
        // This takes any origin url. It neither stops the thread nor removes the local file.
        getDb(mContext).delete(TABLE, COL_ORIGIN_URL + " = ?", new String[] {origin_url});
    }

    /** Stops the download and forgets what was downloaded. */
    public void reset() {
        stopThread();
        mState = STATE_PAUSED;
        // Only the in-memory counters are cleared; the local file and the database row are left as
        // they are.
        mCompleteSize = 0;
        mProgress = 0;
        mSpeed = 0;
    }

    private void stopThread() {
        synchronized (mLock) {
            if (mThread != null) {
                mThread.mStopped = true;
                mLastStopped = mThread;
                mThread = null;
            }
        }
    }

    private boolean isComplete() {
        // An unknown size (-1) is never complete.
        return mFileSize > 0 && mCompleteSize >= mFileSize;
    }

    // ---------------------------------------------------------------- state for the handler's thread

    /** Adds bytes reported by a progress message and returns the bytes downloaded so far. */
    public int updateProgress(int delta) {
        mProgress += delta;
        // Past Integer.MAX_VALUE bytes the returned int wraps.
        return (int) mProgress;
    }

    public String getState() {
        // "done" follows the handler's sum of deltas, not mCompleteSize, so it shows only once the
        // last delta is added.
        if (mFileSize > 0 && mProgress >= mFileSize) {
            return STATE_DONE;
        }
        return mState;
    }

    /** Bytes per second, 0 when not downloading. */
    public int getDownloadSpeed() {
        return STATE_DOWNLOADING.equals(getState()) ? mSpeed : 0;
    }

    public String getLocalDir() {
        return mLocalDir;
    }

    public String getLocalFileName() {
        return mLocalFileName;
    }

    public String getLocalPath() {
        return mLocalDir + mLocalFileName;
    }

    public String getItemToken() {
        return mItemToken;
    }

    /** {"token","name","url","size","progress","state","speed"}: sizes in bytes, speed in bytes/s. */
    public String getInfoJSON() {
        try {
            JSONObject info = new JSONObject();
            info.put("token", mItemToken);
            info.put("name", mLocalFileName);
            info.put("url", mOriginUrl);
            info.put("size", mFileSize);
            info.put("progress", mProgress);
            info.put("state", getState());
            info.put("speed", getDownloadSpeed());
            return info.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getInfoJSON(): " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- download thread

    private void sendProgress(int bytes) {
        // obj carries the token, so one handler can tell many downloaders apart; arg1 is the
        // delta.
        Message.obtain(mHandler, MSG_PROGRESS, bytes, 0, mItemToken).sendToTarget();
    }

    /**
     * Writes the file from mCompleteSize on. It is stopped only by mStopped, never by interrupt.
     */
    private class DownloadThread extends Thread {
        volatile boolean mStopped = false;
        private final DownloadThread mPrevious;

        DownloadThread(DownloadThread previous) {
            super("downloader_" + mItemToken);
            mPrevious = previous;
        }

        @Override
        public void run() {
            if (mPrevious != null) {
                try {
                    // Waits until the previous thread's finally has closed the file and saved its
                    // position. An interrupt ends this thread without downloading.
                    mPrevious.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (mStopped) {
                return;
            }

            boolean size_was_unknown = mFileSize <= 0;
            long position = mCompleteSize;
            long pending = 0;
            long last_report = System.currentTimeMillis();
            long window_start = last_report;
            long window_bytes = 0;
            boolean finished = false;

            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile raf = null;
            try {
                conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (position > 0) {
                    // For example, position 1048576 sends "bytes=1048576-".
                    conn.setRequestProperty("Range", "bytes=" + position + "-");
                }
                int code = conn.getResponseCode();
                long skip = 0;
                if (code == HttpURLConnection.HTTP_OK) {
                    // no range support: read from the start and skip what is on disk
                    skip = position;
                    // The length here is the whole file. A missing length, or one of 2 GiB or more
                    // (-1), keeps the known size.
                    long length = conn.getContentLength();
                    if (length > 0 && length != mFileSize) {
                        mFileSize = length;
                        saveSize();
                    }
                } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                    long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                    // A range starting past position would leave a gap. One starting earlier is
                    // skipped: position 1000 with "bytes 500-1999/2000" skips 500 bytes and sets
                    // the size to 2000.
                    if (range == null || range[0] > position) {
                        throw new IOException("unusable Content-Range " + conn.getHeaderField("Content-Range"));
                    }
                    skip = position - range[0];
                    if (range[1] > 0 && range[1] != mFileSize) {
                        mFileSize = range[1];
                        saveSize();
                    }
                } else if (code == 416 && mFileSize > 0 && position >= mFileSize) {
                    finished = true;
                } else {
                    throw new IOException("HTTP " + code);
                }

                if (!finished) {
                    in = conn.getInputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (skip > 0) {
                        // For example, skipping 40,000 bytes takes reads of at most 16384, 16384
                        // and 7232 bytes.
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, skip));
                        if (n < 0) {
                            throw new IOException("stream ended while skipping");
                        }
                        skip -= n;
                    }

                    // stopThread takes the same lock, so a thread stopped before this point never
                    // creates the directory or the file.
                    synchronized (mLock) {
                        if (mStopped) {
                            return;
                        }
                        File file = new File(getLocalPath());
                        File dir = file.getParentFile();
                        if (dir != null && !dir.isDirectory()) {
                            // The mkdirs result is ignored; a failure shows up as an IOException
                            // from RandomAccessFile, and the task is paused.
                            dir.mkdirs();
                        }
                        // "rw" creates a missing file and never truncates, so the bytes before
                        // position stay.
                        raf = new RandomAccessFile(file, "rw");
                    }
                    raf.seek(position);

                    int n;
                    while (!mStopped && (n = in.read(buffer)) != -1) {
                        raf.write(buffer, 0, n);
                        position += n;
                        pending += n;
                        window_bytes += n;
                        // Kept current after every write but saved only every 500 ms and in
                        // finally.
                        mCompleteSize = position;

                        long now = System.currentTimeMillis();
                        if (now - window_start >= SPEED_WINDOW_MS) {
                            // For example, 3,000,000 bytes in 1500 ms gives 2,000,000 bytes/s. The
                            // product is a long, so it does not overflow.
                            mSpeed = (int) (window_bytes * 1000 / (now - window_start));
                            window_start = now;
                            window_bytes = 0;
                        }
                        if (now - last_report >= REPORT_INTERVAL_MS) {
                            saveCompleteSize(position);
                            sendProgress((int) pending);
                            pending = 0;
                            last_report = now;
                        }
                    }
                    if (!mStopped) {
                        // With an unknown size, the end of the stream sets it.
                        if (mFileSize <= 0) {
                            mFileSize = position;
                            saveSize();
                        } else if (position < mFileSize) {
                            // A short body pauses the task with its position saved, so it can
                            // resume.
                            throw new IOException("connection closed at " + position + " of " + mFileSize);
                        }
                        finished = true;
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "download " + mDownloadUrl + " failed: " + e);
                // A stopped thread's failure leaves the state that pause, reset or download set.
                if (!mStopped) {
                    mState = STATE_PAUSED;
                }
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                    // Saved only once the file was opened; nothing is written before that.
                    saveCompleteSize(position);
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                mSpeed = 0;
                synchronized (mLock) {
                    // A newer thread started by download() after a stop is left in place.
                    if (mThread == this) {
                        mThread = null;
                    }
                }
            }

            if (finished) {
                Log.i(TAG, "download done: " + getLocalPath() + " size=" + mFileSize);
            }
            // the last message: it also tells the handler that the state changed
            // (with a known size the message that reached it has told "done" already)
            if (pending > 0 || !finished || size_was_unknown) {
                // A zero delta is still sent, so a failure or a stop with nothing pending reaches
                // the handler.
                sendProgress((int) pending);
            }
        }
    }

    // "bytes a-b/total" -> {a, total}; total is -1 for "*"
    private static long[] parseContentRange(String content_range) {
        if (content_range == null) {
            return null;
        }
        try {
            String value = content_range.trim();
            if (value.startsWith("bytes")) {
                value = value.substring(5).trim();
            }
            int dash = value.indexOf('-');
            int slash = value.indexOf('/');
            if (dash < 0 || slash < 0) {
                return null;
            }
            long start = Long.parseLong(value.substring(0, dash).trim());
            String total = value.substring(slash + 1).trim();
            return new long[] {start, total.equals("*") ? -1 : Long.parseLong(total)};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
