package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Version name and code of the running package, as the PackageManager reports them.
 */
public class CurrentAppVersion {
    private static final String TAG = "CurrentAppVersion";

    /** Manifest meta-data naming the market of the build; 1 marks an internal release. */
    private static final String MARKET_CODE_META_DATA = "MARKET_CODE";

    /** The versionName of the package, or "" when the PackageManager does not know it. */
    public static String getVerName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVerName(): package not found");
            return "";
        }
    }

    /**
     * Unlike getVerName, a failed lookup reaches the caller as an exception instead of a default
     * value.
     */
    public static int getVerCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.versionCode;
    }

    /**
     * The version name as the update dialog shows it: "V" and at most the first three dotted
     * parts, without any "-" or "_" suffix, e.g. "2.3.1.1024-beta" -> "V2.3.1".
     */
    public static String convertToDisplayVerName(String ver_name) {
        if (ver_name == null) {
            return "";
        }
        String name = ver_name.trim();
        // The leading V is dropped so it is not doubled, e.g. "v2.3" -> "V2.3".
        if (name.startsWith("V") || name.startsWith("v")) {
            name = name.substring(1);
        }
        // Only the first "-" counts, and "_" is looked for only when the name has no "-".
        int suffix = name.indexOf('-');
        if (suffix < 0) {
            suffix = name.indexOf('_');
        }
        if (suffix >= 0) {
            name = name.substring(0, suffix);
        }
        // An empty name still yields one empty part, so "" gives "V". A name with fewer than three
        // parts keeps all it has, e.g. "2.3" -> "V2.3".
        String[] parts = name.split("\\.");
        StringBuilder display = new StringBuilder("V");
        for (int i = 0; i < parts.length && i < 3; i++) {
            if (i > 0) {
                display.append('.');
            }
            display.append(parts[i]);
        }
        return display.toString();
    }

    /** The manifest meta-data MARKET_CODE (an integer), 0 when it is absent. */
    public static int getMarketCode(Context context) {
        try {
            ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta_data = app_info.metaData;
            if (meta_data == null) {
                return 0;
            }
            Object value = meta_data.get(MARKET_CODE_META_DATA);
            // Both an Integer and a numeric String are accepted. A missing key, or a value of any
            // other type, gives 0.
            if (value instanceof Integer) {
                return (Integer) value;
            }
            if (value instanceof String) {
                // A string that is not a number is logged by the catch below and gives 0.
                return Integer.parseInt(((String) value).trim());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMarketCode(): package not found");
        } catch (NumberFormatException e) {
            Log.e(TAG, "getMarketCode(): not a number");
        }
        return 0;
    }
}
