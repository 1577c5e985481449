// Stand-in for the wrapper of the billing SDK (not served by any registry): billing answers
// unpaid, so no payment screen is ever open and the BACK key is never consumed here.
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.view.KeyEvent;

public class PaymentHelper {

    public PaymentHelper(Context context) {
    }

    /**
     * @return true when a payment screen took the key; there never is one.
     */
    public boolean processBackKey(KeyEvent event) {
        return false;
    }
}
