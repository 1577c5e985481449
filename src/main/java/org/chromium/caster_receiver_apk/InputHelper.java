/*
 * Registers the keyboard, touch and JS-caught-key modules for the activity. Before the browser
 * starts, it exposes the JsCatchedKey module to pages as the JavaScript object "jJsCatchedKey".
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.InputModule.JsCatchedKey;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.InputModule.TouchDispatcher;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;

public class InputHelper extends TvMainActivity.ModulesHelper {
    public InputHelper(TvMainActivity main_activity) {
        super(main_activity);

        putModule("KeyboardDispatcher", new KeyboardDispatcher(main_activity));
        putModule("TouchDispatcher", new TouchDispatcher(main_activity));
        // The same instance is looked up by name in onBrowserStarting and exposed to pages.
        putModule("JsCatchedKey", new JsCatchedKey(main_activity));
    }

    @Override
    public void onBrowserStarting() {
        // Pages register the keys they want through this interface
        QuickGetter.getContentViewProxy(tv_main_activity_).addJavascriptInterface(
                getModule("JsCatchedKey"), "jJsCatchedKey");
    }
}
