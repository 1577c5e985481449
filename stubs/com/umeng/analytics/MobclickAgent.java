// Stand-in for the Umeng analytics SDK (not served by any registry): TvMainActivity reports its
// sessions with onResume/onPause; here they are only noted in the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static int sSessionCount = 0;

    public static void onResume(Context context) {
        sSessionCount++;
        Log.i(TAG, "onResume(): session " + sSessionCount + " of " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause(): session " + sSessionCount + " of " + context.getClass().getName());
    }
}
