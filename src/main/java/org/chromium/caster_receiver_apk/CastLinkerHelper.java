/*
 * Registers the bridge client, the remote gesture receiver and the casting key dispatcher as
 * modules. Once the browser is ready, it connects the bridge. On connection it points the phone
 * IME at UiHelper's ImeView and tells UiHelper that the bridge is up.
 */
package org.chromium.caster_receiver_apk;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.InputModule.CastingUiKeyDispatcher;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;

public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
    private SeldaNixTvBridgeClient mBridgeClient;

    public CastLinkerHelper(TvMainActivity main_activity) {
        super(main_activity);

        // This one client is both registered as a module and handed to RemoteGuestureReceiver, so
        // both share the same connection.
        mBridgeClient = new SeldaNixTvBridgeClient(main_activity);
        putModule("SeldaNixTvBridgeClient", mBridgeClient);
        putModule("RemoteGuestureReceiver", new RemoteGuestureReceiver(main_activity, mBridgeClient));
        putModule("CastingUiKeyDispatcher", new CastingUiKeyDispatcher());
    }

    @Override
    public void onBrowserReady() {
        // Connecting starts only here, so the callback's lookups of UiHelper and its ImeView run
        // after the browser is ready.
        mBridgeClient.connect(new SeldaNixTvBridgeClient.ConnectListener() {
            @Override
            public void onConnected() {
                // The phone's input shows its hint in the ImeView
                ImeReceiverPin.getInstance(tv_main_activity_).setImeViewControl(
                        (ImeView) tv_main_activity_.getModule("UiHelper", "ImeView"));
                ((UiHelper) tv_main_activity_.getHelper("UiHelper")).onSeldaNixClientBridgeInited();
            }
        });
    }

    public void indicateSwitchToGameActivity() {
        // This forwards to the client created in the constructor.
        mBridgeClient.indicateSwitchToGameActivity();
    }
}
