/*
 * Routes each key event through a fixed chain of handlers and stops at the first one that claims
 * it. The chain runs a key-down/key-up pairing check, an Enter/centre repeat filter, payment and
 * tab-cover back handling, the native web loader, a keyboard lock, fullscreen video, remote IME
 * closing, the JS key catcher, other dispatchers, the casting UI and the keyboard mouse mover, and
 * ends with browser back navigation or an exit dialog. The pairing and repeat filters share the
 * last key-down code and time, so their order matters. Key events can also be injected back into
 * the system on a background thread.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.SubModule.BrowserNavigationDelegate;
import org.chromium.caster_receiver_apk.SubModule.FullScreenVideo;
import org.chromium.caster_receiver_apk.SubModule.NativeAppWebLoader;
import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.caster_receiver_apk.SubModule.RemoteGuestureReceiver;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Builds three sub-dispatchers in the constructor; every other handler is fetched from the
 * activity by group and module name when a key arrives.
 */
public class KeyboardDispatcher extends TvMainActivity.ModulesHelper {

    /**
     * Handlers in the chain use this shape: returning true means the key was taken and dispatching
     * stops.
     */
    public interface KeyProcessor {
        public boolean onKeyEvent(int keyCode, int action, KeyEvent event);
    }

    private static final String TAG = "KeyboardDispatcher";

    private TvMainActivity mActivity;
    private JsCatchedKey mJsCatchedKey;
    /**
     * -1 matches no key code, so any key-up that arrives before the first key-down is dropped by
     * isKeyActionMatched.
     */
    private int mLastKeyDownCode = -1;
    /**
     * Start time of the current run of Enter/centre key-downs; 0 means no run is in progress.
     */
    private long mLastKeyDownTime = 0;
    /**
     * When set, only the handlers ahead of the lock check in dispatchKeyEvent still see keys.
     */
    private boolean mKeyboardLocked = false;

    private KeyboardMouseMover mKeyboardMouseMover = null;
    private MoreTvKeyDispatcher mMoreTvKeyDispatcher = null;
    private MenuLayoutKeyDispatcher mMenuLayoutKeyDispatcher = null;

    /**
     * Key injection runs on this thread because Instrumentation.sendKeySync may not be called on
     * the main thread.
     */
    private HandlerThread mInstrumentationThread = null;
    private Handler mInstrumentationHandler = null;
    private Instrumentation mInstrumentation;
    private Dialog dialog_exit = null;

    /**
     * Out-parameter that starts as consumed; a handler clears it when the event should be passed
     * on to the caller's default handling.
     */
    public static class InputProcessResult {
        public boolean input_consumed_ = true;
    }

    public KeyboardDispatcher(TvMainActivity activity) {
        super(activity);
        mActivity = activity;
        mKeyboardMouseMover = new KeyboardMouseMover(activity);
        mMoreTvKeyDispatcher = new MoreTvKeyDispatcher(activity, this);
        mMenuLayoutKeyDispatcher = new MenuLayoutKeyDispatcher(activity);

        mInstrumentationThread = new HandlerThread("Instrumentation_working");
        mInstrumentationThread.start();
        mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
        mInstrumentation = new Instrumentation();
    }

    /**
     * Returns false only when no handler takes the event; every early exit returns true and
     * reports through output_result instead.
     */
    public boolean dispatchKeyEvent(KeyEvent event, InputProcessResult output_result) {
        // A key-up whose code differs from the last key-down is marked not consumed, yet true is
        // returned so no handler ever sees it.
        if (!isKeyActionMatched(event)) {
            output_result.input_consumed_ = false;
            return true;  // ignore key-up not matching key-down
        }

        // check if dithering
        if (isKeyDownDither(event)) {
            // output_result.input_consumed_ = true; // no need to set one more time
            return true;
        }

        // process back key
        if (QuickGetter.getPaymentHelper(mActivity) != null && QuickGetter.getPaymentHelper(mActivity).processBackKey(event)) {
            return true;
        }

        // If consumed by NativeAppWebLoader, stop further dispatching.
        if (keyConsumedByNativeWebLoader(event)) {
            // output_result.input_consumed_ = true; // no need to set one more time
            return true;
        }

       // process back key
       if (QuickGetter.getTabSwitchingCover2(mActivity) != null && QuickGetter.getTabSwitchingCover2(mActivity).processBackKey(event)) {
           return true;
       }

        // If keyboard is locked, eat all keys below
        if (mKeyboardLocked) {
            output_result.input_consumed_ = false;
            return true;
        }

        // While a fullscreen video is active it is the only handler that sees the key; if it
        // declines, the key is reported as not consumed.
        if (FullScreenVideo.getActiveInstance() != null) {
            // process in fullscreen video directly. Do not pass to js at all.
            if (!FullScreenVideo.getActiveInstance().onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
                output_result.input_consumed_ = false;
            }
            return true;
        }
        // closing Remote Ime
        if (keyConsumedByClosingRemoteIme(event)) {
            return true;
        }

        // JsCatchedKey take inputs first
        if (getJsCatchedKey().onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
            return true;
        }

        return dispatchKeyEventAfterJsCatched(event, output_result);
    }

    /**
     * Second half of the chain; it is public, so it can also be called on its own to resume
     * dispatching after the JS stage.
     */
    public boolean dispatchKeyEventAfterJsCatched(KeyEvent event, InputProcessResult output_result) {
        // MoreTvKeyDispatcher takes inputs second
        if (mMoreTvKeyDispatcher.onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
            return true;
        }

        //MenuLayoutKeyDispatcher take out inputs third
        if (mMenuLayoutKeyDispatcher.onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
            return true;
        }

        // casting ui process key
        if (QuickGetter.getCastingUiKeyDispatcher(mActivity).onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
            return true;
        }

        // KeyboardMouseMover take inputs at last
        ContentViewProxy content_view_proxy = QuickGetter.getContentViewProxy(mActivity);
        // The mouse mover gets keys only when mouse mode is on and either no content view proxy
        // exists or the content view holds focus. In every other case a MOUSE_OFF message stamped
        // with the current time is sent. If the mover declines, the key still falls through to
        // browser navigation.
        if (mInMouseMode && (content_view_proxy == null || mActivity.getWindow().getDecorView().findFocus() == content_view_proxy.getContentView())) {
            if (mKeyboardMouseMover.onKeyEvent(event.getKeyCode(), event.getAction(), event))
                return true;
        } else {
            RemoteGuestureReceiver remote_gesture_receiver = (RemoteGuestureReceiver) mActivity.getModule("CastLinkerHelper", "RemoteGuestureReceiver");
            remote_gesture_receiver.deliverRemoteControlInfo("{\"type\":\"MOUSE_OFF\",\"timeMs\":" + System.currentTimeMillis() + "}");
        }

        return keyConsumedByBrowserNavigation(event);
    }

    public void lockKeyboard(boolean lock) {
        mKeyboardLocked = lock;
    }

    private boolean mInMouseMode = false;

    public void setMouseMode(boolean is_mouse_mode_on) {
        Log.d(TAG, "setMouseMode(): is_mouse_mode_on=" + is_mouse_mode_on);
        mInMouseMode = is_mouse_mode_on;
    }

    /**
     * Both events go to the same handler thread, so the down is always injected before the up.
     */
    public void simulateBackKey() {
        // simulate back key event
        KeyEvent key_event_back_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        simulateKeyEvent(key_event_back_down);
        KeyEvent key_event_back_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        simulateKeyEvent(key_event_back_up);
    }

    /**
     * sendKeySync blocks until the event is delivered; events posted while the activity is paused
     * are dropped rather than queued for later.
     */
    public void simulateKeyEvent(final KeyEvent event) {
            mInstrumentationHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mActivity.isActivityPaused()) {
                        mInstrumentation.sendKeySync(event);
                    }
                }
            });

    }

    /**
     * Example: DOWN A then UP B returns false for UP B. Actions other than down and up always
     * pass.
     */
    private boolean isKeyActionMatched(KeyEvent event) {
        // Check if KEY_DOWN event corresponds with KEY_UP event
        int key_code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mLastKeyDownCode = key_code;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (key_code != mLastKeyDownCode) {
                return false;  // ignore key-up not matching key-down
            }
        }
        return true;
    }

    /**
     * Example: Enter down at t=1000 stores 1000; a repeat at 1300 is 300 ms later and is
     * swallowed; a repeat at 1600 passes. The start time is kept until a key-up or a different
     * key-down resets it to 0, so after the first 500 ms all further repeats pass.
     */
    private boolean isKeyDownDither(KeyEvent event) {
        // check if dithering
        int key_code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key_code == KeyEvent.KEYCODE_DPAD_CENTER || key_code == KeyEvent.KEYCODE_ENTER) {
                if (mLastKeyDownCode == key_code && mLastKeyDownTime != 0 && System.currentTimeMillis() - mLastKeyDownTime < 500) { // 500ms
                    return true;
                }
                if (mLastKeyDownTime == 0) {
                    mLastKeyDownTime = System.currentTimeMillis();
                }
            } else {
                mLastKeyDownTime = 0;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            mLastKeyDownTime = 0;
        }
        return false;
    }

    /**
     * Returns false when the activity has no NativeAppWebLoader module.
     */
    private boolean keyConsumedByNativeWebLoader(KeyEvent event) {
        // deliver event to webloader
        boolean key_consumed = false;
        NativeAppWebLoader native_web_loader = (NativeAppWebLoader) mActivity.getModule("UiHelper", "NativeAppWebLoader");
        if (native_web_loader != null) {
            key_consumed = native_web_loader.processKey(event);
        }
        return key_consumed;
    }

    /**
     * Only a BACK key-up is acted on; a BACK key-down is left unconsumed here.
     */
    private boolean keyConsumedByBrowserNavigation(KeyEvent event) {
        // back key
        boolean consumed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // back
            BrowserNavigationDelegate navigation_delegate = (BrowserNavigationDelegate) mActivity.getModule("BrowserHelper",
                                                                                                            "BrowserNavigationDelegate");
            boolean isNetworkStatusOK = ((NetworkStatusUi) mActivity.getModule("UiHelper",
                                                                               "NetworkStatusUi")).isNetworkOK();
            // Navigation needs both a good network status and history to go back to; otherwise the
            // exit confirmation is shown.
            if (isNetworkStatusOK && navigation_delegate.navCanGoBack()) {
                navigation_delegate.navGoBack();
            } else {
                DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.prepareToExit();
                    }
                };
                DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                // Dismissing the previous dialog keeps repeated back presses from stacking several
                // exit dialogs.
                if (dialog_exit != null) {
                    dialog_exit.dismiss();
                }

                PackageManager pm = mActivity.getPackageManager();
                // If the package label cannot be read, the message is built with an empty name.
                String app_name = "";
                try {
                    app_name = pm.getApplicationLabel(
                            pm.getApplicationInfo(mActivity.getPackageName(), 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (app_name == null) {
                    app_name = "";
                }

                // The message is the resource text, followed by the app label and a question mark.
                dialog_exit = CustomDialog.CreateDialog(mActivity, null, mActivity
                                                        .getResources()
                                                        .getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE)
                                    + app_name + '?', mActivity
                                                        .getResources()
                                                        .getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON), mActivity
                                                        .getResources()
                                                        .getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON),
                                                        pos_listener, neg_listener);
                dialog_exit.show();
                Button negativeButton = ((CustomDialog) dialog_exit)
                .getButton(DialogInterface.BUTTON_NEGATIVE);
                // Focus starts on the negative button, so pressing OK at once keeps the app
                // running.
                negativeButton.requestFocus();

                // !! back key event consumed here.
            }
            // Every BACK key-up that reaches here counts as consumed, whether it navigated back or
            // opened the dialog.
            consumed = true;
        }
        return consumed;
    }

    /**
     * While the remote IME is working, both the down and the up of BACK are consumed, but only the
     * up stops the IME, so the pair never leaks to later handlers.
     */
    private boolean keyConsumedByClosingRemoteIme(KeyEvent event) {
        final ImeReceiverPin ime_pin = ImeReceiverPin.getInstance(mActivity);
        boolean consumed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ime_pin != null
            && ime_pin.isRemoteImeWorking()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ime_pin.stopRemoteIme();
            }
            consumed = true;
        }
        // Hiding the native IME may also produce a BACK key; ignore a BACK key-up
        // that arrives shortly after the IME was hidden.
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                 && event.getAction() == KeyEvent.ACTION_UP
                 && (System.currentTimeMillis() - ((NativeImeVisibleSensor) mActivity.getModule("BaseHelper","NativeImeVisibleSensor")).getHidingTimeStamp() < 200 * 4)) {
            consumed = true;
        }
        return consumed;
    }

    /**
     * The module is looked up lazily and cached once a non-null value is found; a null result is
     * looked up again on the next call.
     */
    private JsCatchedKey getJsCatchedKey() {
        if (mJsCatchedKey == null) {
            mJsCatchedKey = (JsCatchedKey)mActivity.getModule("InputHelper", "JsCatchedKey");
        }
        return mJsCatchedKey;
    }
}
