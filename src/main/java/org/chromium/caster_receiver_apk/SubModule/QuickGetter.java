package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.ShellManager;

/**
 * Static shortcuts to the modules that the helpers put by name; a module that is not put (yet)
 * reads as null.
 */
public class QuickGetter {

    public static ContentViewProxy getContentViewProxy(TvMainActivity activity) {
        // Each cast throws ClassCastException if the module put under that name has another type.
        return (ContentViewProxy) get(activity, "BrowserHelper", "ContentViewProxy");
    }

    public static ShellManager getShellManager(TvMainActivity activity) {
        return (ShellManager) get(activity, "BrowserHelper", "ShellManager");
    }

    public static BrowserExtension getBrowserExtension(TvMainActivity activity) {
        return (BrowserExtension) get(activity, "BrowserHelper", "BrowserExtension");
    }

    public static BrowserNavigationDelegate getBrowserNavigationDelegate(TvMainActivity activity) {
        return (BrowserNavigationDelegate) get(activity, "BrowserHelper", "BrowserNavigationDelegate");
    }

    public static TabSwitchingCover2 getTabSwitchingCover2(TvMainActivity activity) {
        return (TabSwitchingCover2) get(activity, "UiHelper", "TabSwitchingCover2");
    }

    public static KeyboardDispatcher getKeyboardDispatcher(TvMainActivity activity) {
        return (KeyboardDispatcher) get(activity, "InputHelper", "KeyboardDispatcher");
    }

    public static SystemJsDelegate getSystemJsDelegate(TvMainActivity activity) {
        return (SystemJsDelegate) get(activity, "UtilsHelper", "SystemJsDelegate");
    }

    public static RemoteGuestureReceiver getRemoteGuestureReceiver(TvMainActivity activity) {
        return (RemoteGuestureReceiver) get(activity, "CastLinkerHelper", "RemoteGuestureReceiver");
    }

    public static PaymentHelper getPaymentHelper(TvMainActivity activity) {
        return (PaymentHelper) get(activity, "ThirdPartyHelper", "PaymentHelper");
    }

    public static KeyboardDispatcher.KeyProcessor getCastingUiKeyDispatcher(TvMainActivity activity) {
        return (KeyboardDispatcher.KeyProcessor) get(activity, "CastLinkerHelper", "CastingUiKeyDispatcher");
    }

    /**
     * The module is read only after hasModule, so a module that is not put yet gives null, not
     * whatever getModule would do with a missing name. Callers that call a method on the result
     * need the module to be put first.
     */
    private static Object get(TvMainActivity activity, String helper_name, String module_name) {
        return activity.hasModule(helper_name, module_name) ? activity.getModule(helper_name, module_name) : null;
    }
}
