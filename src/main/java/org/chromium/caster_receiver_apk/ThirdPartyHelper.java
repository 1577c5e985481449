package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.SubModule.AdotHelper;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;

public class ThirdPartyHelper extends TvMainActivity.ModulesHelper {
    public ThirdPartyHelper(TvMainActivity main_activity) {
        super(main_activity);

        // QuickGetter looks up "PaymentHelper" under "ThirdPartyHelper" by this exact name, so
        // renaming it here breaks that lookup.
        putModule("AdotHelper", new AdotHelper(main_activity));
        putModule("PaymentHelper", new PaymentHelper(main_activity));
    }
}
