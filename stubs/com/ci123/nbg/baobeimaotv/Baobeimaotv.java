// Stand-in for the Baobeimao TV game (a separate program, not served by any registry):
// NativeAppWebLoader starts it for gametype 3 with the extra game_param (a JSON string).
// A plain Activity that shows the extras it was started with.
package com.ci123.nbg.baobeimaotv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.TreeSet;

public class Baobeimaotv extends Activity {

    private static final String TAG = "Baobeimaotv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder extras_text = new StringBuilder("Baobeimaotv\n");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                extras_text.append(key).append(" = ").append(extras.get(key)).append('\n');
            }
        }
        Log.i(TAG, "onCreate(): " + extras_text);

        TextView extras_view = new TextView(this);
        extras_view.setText(extras_text.toString());
        setContentView(extras_view);
    }
}
