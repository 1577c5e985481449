// Stand-in for the native game launcher (a separate program, not served by any registry):
// TvMainActivity starts it for TYPE=native with the extras packageName, gameName, controllerUrl
// and seldanixVersion. A plain Activity that shows the extras it was started with.
package com.trans.gamelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.TreeSet;

public class GameLauncher extends Activity {

    private static final String TAG = "GameLauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder extras_text = new StringBuilder(getClass().getSimpleName() + "\n");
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
