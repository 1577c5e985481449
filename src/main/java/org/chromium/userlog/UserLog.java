package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's user-action log. Each record is one JSON line appended to files/user_log.txt, kept there
 * for a later upload. Nothing is recorded before the first instance exists.
 */
public class UserLog {
    private static final String TAG = "UserLog";

    private static final String LOG_FILE = "user_log.txt";

    public static final int USER_ACTION_START_SELDANIX = 1;
    public static final int USER_ACTION_EXIT_SELDANIX = 2;
    public static final int USER_ACTION_INVOKE_MENU = 3;
    public static final int USER_ACTION_USER_INPUT = 4;
    public static final int USER_ACTION_LAUNCH_GAME = 5;
    public static final int USER_ACTION_MORETV = 6;
    public static final int USER_ACTION_REPORT_NETWORK_INFO = 7;

    /**
     * The most recently constructed UserLog, since each new instance replaces this one.
     */
    private static UserLog sInstance = null;

    private final File mLogFile;
    private final String mDeviceName;
    private final int mLogType;
    private final String mUuid;
    private final String mVerName;

    /** log_type: kept in each record ("type"); the app passes 0. */
    public UserLog(Context context, String device_name, int log_type, String uuid, String ver_name) {
        mLogFile = new File(context.getFilesDir(), LOG_FILE);
        mDeviceName = device_name;
        mLogType = log_type;
        mUuid = uuid;
        mVerName = ver_name;
        // This uses the same monitor as the static synchronized methods, which lock UserLog.class.
        // get() and packUserLogMessage therefore see the new instance once the constructor is
        // done.
        synchronized (UserLog.class) {
            sInstance = this;
        }
    }

    public static synchronized UserLog get() {
        return sInstance;
    }

    /**
     * Appends one record: action, value, s1..s3, device name, uuid, version and time (ms).
     * flag is kept in the record as "flag".
     */
    public static synchronized void packUserLogMessage(int action, float value, String s1, String s2,
            String s3, boolean flag) {
        UserLog user_log = sInstance;
        if (user_log == null) {
            Log.w(TAG, "packUserLogMessage(): no UserLog yet, action " + action + " dropped");
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("action", action);
            // Through the float's text, so 1.5f is written as 1.5 and not as a widened double.
            record.put("value", Double.parseDouble(Float.toString(value)));
            // Null strings are stored as "", so every record carries all keys.
            record.put("s1", s1 == null ? "" : s1);
            record.put("s2", s2 == null ? "" : s2);
            record.put("s3", s3 == null ? "" : s3);
            record.put("device", user_log.mDeviceName);
            record.put("uuid", user_log.mUuid);
            record.put("version", user_log.mVerName);
            record.put("type", user_log.mLogType);
            record.put("flag", flag);
            record.put("time", System.currentTimeMillis());
            // The trailing newline keeps exactly one JSON object per line of the file.
            user_log.append(record.toString() + "\n");
        } catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): " + e);
        }
    }

    /**
     * Opens the file in append mode and closes it on every call. A failed write loses that line
     * and is not retried. Callers hold the class lock, so lines from this process never
     * interleave.
     */
    private void append(String line) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mLogFile, true);
            // Encoded as UTF-8 explicitly, whatever the platform's default charset is.
            out.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "append(): cannot write " + mLogFile);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
