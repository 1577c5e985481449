package cn.seldanix.process_utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Package checks and APK installation.
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";

    /** How long "pm install" may take. */
    private static final long INSTALL_TIMEOUT_MS = 120 * 1000;

    /**
     * Checks this app's own flags only.
     */
    public static boolean isSystemApplication(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Installs with "pm install -r". 1: success; -1: pm could not run, exited with an error or did
     * not finish in time; -2: pm ran but did not report "Success".
     */
    public static int installSilent(Context context, String apk_path) {
        String output = ShellUtils.run(INSTALL_TIMEOUT_MS, "pm", "install", "-r", apk_path);
        if (output == null) {
            Log.e(TAG, "installSilent(): pm install failed for " + apk_path);
            return -1;
        }
        // Any output without "Success", such as a failure line from pm, gives -2.
        if (output.contains("Success")) {
            return 1;
        }
        Log.e(TAG, "installSilent(): " + output.trim());
        return -2;
    }

    /** Opens the system package installer; it may be called with the application context from any thread. */
    public static void installNormal(Context context, String apk_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apk_path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing installer is only logged; the caller gets no result either way.
            Log.e(TAG, "installNormal(): no package installer");
        }
    }
}
