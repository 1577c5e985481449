package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

/**
 * Key dispatcher of the casting UI, returned by QuickGetter.getCastingUiKeyDispatcher.
 */
public class CastingUiKeyDispatcher implements KeyboardDispatcher.KeyProcessor {

    /**
     * Keeps no state, so every instance acts the same and passes all keys on.
     */
    public CastingUiKeyDispatcher() {
    }

    @Override
    public boolean onKeyEvent(int keyCode, int action, KeyEvent event) {
        // This program has no casting screen of its own, so there is never a casting UI to take keys.
        return false;
    }
}
