// Gives Toast.makeText a LinearLayout view with the TextView as child 0, as a device does for apps targeting SDK <= 29 (DownloadManager reads it).
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class LegacyTextToast extends ShadowToast {
  @Implementation protected static Toast makeText(Context c, CharSequence text, int duration) {
    Toast t = ShadowToast.makeText(c, text, duration);
    // The TextView must stay child 0 of the LinearLayout, the place the file comment says
    // DownloadManager reads the text from.
    LinearLayout v = new LinearLayout(c); TextView tv = new TextView(c); tv.setText(text); v.addView(tv); t.setView(v); return t; }
}
