package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.chromium.content.browser.JavascriptInterface;

/**
 * A device UUID made once and kept in SharedPreferences. Web pages read it through the JS
 * interface "jDeviceUuid", which offers them getDeviceUuid only.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private String mUuid;

    public DeviceUuidFactory(Context context) {
        // The class lock keeps two instances built at once in this process from each storing a
        // different UUID.
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit() writes before returning, so the id is stored before the constructor
                // ends.
                prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
            }
            mUuid = id;
        }
    }

    @JavascriptInterface
    public String getDeviceUuid() {
        return mUuid;
    }
}
