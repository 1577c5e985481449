// Stand-in for the phone-input receiver of the SeldaNix TV bridge service client (not served by any
// registry): while a phone's input is attached, a TV text field can be edited from the phone.
// A run plays the phone with attachPhone, receivePhoneText and receivePhoneAction.
package com.seldanix.service_client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;

public class ImeReceiverPin {

    private static final String TAG = "ImeReceiverPin";

    public interface ImeViewControl {
        void showView();

        void hideView();

        boolean isShowing();
    }

    public interface JavaImeCallback {
        void onAction(int action);
    }

    private static ImeReceiverPin sInstance;

    private Handler mMainThreadHandler;
    private ImeViewControl mImeViewControl;
    private volatile boolean mPhoneAttached = false;

    // The input session: the field's text and who is told of the phone's action.
    private boolean mRemoteImeWorking = false;
    private Editable mEditable;
    private JavaImeCallback mJavaImeCallback;

    private ImeReceiverPin() {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ImeReceiverPin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImeReceiverPin();
        }
        return sInstance;
    }

    public void setImeViewControl(ImeViewControl control) {
        mImeViewControl = control;
    }

    /**
     * Starts a session only while a phone's input is attached: shows the hint view and keeps the
     * text and callback.
     */
    public boolean startRemoteJavaIme(Editable text, JavaImeCallback callback) {
        if (!mPhoneAttached) {
            Log.i(TAG, "startRemoteJavaIme(): no phone input attached");
            return false;
        }
        Log.i(TAG, "startRemoteJavaIme()");
        mRemoteImeWorking = true;
        mEditable = text;
        mJavaImeCallback = callback;
        if (mImeViewControl != null) {
            mImeViewControl.showView();
        }
        return true;
    }

    public void stopRemoteIme() {
        if (!mRemoteImeWorking) {
            return;
        }
        Log.i(TAG, "stopRemoteIme()");
        mRemoteImeWorking = false;
        mEditable = null;
        mJavaImeCallback = null;
        if (mImeViewControl != null) {
            mImeViewControl.hideView();
        }
    }

    public boolean isRemoteImeWorking() {
        return mRemoteImeWorking;
    }

    /**
     * Played by a run: a phone's input attaches or goes away (which ends a running session).
     */
    public void attachPhone(boolean attached) {
        Log.i(TAG, "attachPhone(): " + attached);
        mPhoneAttached = attached;
        if (!attached) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopRemoteIme();
                }
            });
        }
    }

    /**
     * Played by a run: the phone's text replaces the field's whole text, on the main thread.
     */
    public void receivePhoneText(final String text) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRemoteImeWorking && mEditable != null) {
                    mEditable.replace(0, mEditable.length(), text);
                } else {
                    Log.i(TAG, "receivePhoneText(): no session, dropped");
                }
            }
        });
    }

    /**
     * Played by a run: the phone's editor action goes to the JavaImeCallback on the main thread.
     */
    public void receivePhoneAction(final int action) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRemoteImeWorking && mJavaImeCallback != null) {
                    mJavaImeCallback.onAction(action);
                } else {
                    Log.i(TAG, "receivePhoneAction(): no session, dropped");
                }
            }
        });
    }
}
