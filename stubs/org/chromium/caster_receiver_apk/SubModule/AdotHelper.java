// Stand-in for the wrapper of the Adot advertising SDK (not served by any registry): the status
// receiver that TvMainActivity registers in onResume and unregisters in onPause is only noted.
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

public class AdotHelper {

    private static final String TAG = "AdotHelper";

    public AdotHelper(Context context) {
    }

    public void registerStatusReceiver() {
        Log.i(TAG, "registerStatusReceiver()");
    }

    public void unregisterStatusReceiver() {
        Log.i(TAG, "unregisterStatusReceiver()");
    }
}
