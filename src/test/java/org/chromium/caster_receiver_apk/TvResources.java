// A TV's framework is not in touch mode, so views take focus before they are attached, as the exit dialog's Cancel needs.
package org.chromium.caster_receiver_apk;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject
    private Resources mReal;

    @Implementation
    protected boolean getBoolean(int id) {
        // Only config_defaultInTouchMode is forced to false; every other id goes through
        // directlyOn to the real method, which bypasses this shadow so it does not recurse.
        return id != com.android.internal.R.bool.config_defaultInTouchMode && (Boolean) Shadow.directlyOn(
                mReal, Resources.class, "getBoolean", ClassParameter.from(int.class, id));
    }
}
