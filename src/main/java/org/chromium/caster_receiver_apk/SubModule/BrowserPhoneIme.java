package org.chromium.caster_receiver_apk.SubModule;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

/**
 * Phone input for the page's text fields: when a field takes the focus, the phone (if one is
 * attached) edits its text, and the text goes into the field on the phone's action.
 */
public class BrowserPhoneIme implements ContentViewProxy.CoreChangedListener {
    private static final String TAG = "BrowserPhoneIme";

    private TvMainActivity mActivity;
    // the text of the running phone session, null when none of ours runs
    private Editable mEditable = null;

    public BrowserPhoneIme(TvMainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onContentViewCoreChanged(View new_content_view) {
        // the field being edited belongs to the page that was left
        stopPhoneIme();
    }

    @Override
    public void onFocusedNodeEditabilityChanged(boolean editable) {
        Log.i(TAG, "onFocusedNodeEditabilityChanged(): editable=" + editable);
        if (editable) {
            // A fresh Editable for each focus. The phone edits it and onAction reads it, so no
            // text carries over from one field to the next.
            final Editable text = new SpannableStringBuilder();
            // Recorded as ours only when the session starts. On false, for example with no phone
            // attached, mEditable is left unchanged.
            if (ImeReceiverPin.getInstance(mActivity).startRemoteJavaIme(text, new ImeReceiverPin.JavaImeCallback() {
                @Override
                public void onAction(int action) {
                    // Sends the whole text on each action, replacing the field's value rather than
                    // appending to it.
                    sendTextToPage(text.toString());
                }
            })) {
                mEditable = text;
            }
        } else {
            stopPhoneIme();
        }
    }

    private void sendTextToPage(String text) {
        Log.i(TAG, "sendTextToPage(): text=" + text);
        // JSONObject.quote turns the text into a JS string literal, so quotes and newlines cannot
        // end the script. The input event lets page scripts watching the field see the change. A
        // null activeElement is skipped.
        QuickGetter.getContentViewProxy(mActivity).evaluateJavaScript(
                "(function(e){if(e){e.value=" + JSONObject.quote(text)
                + ";e.dispatchEvent(new Event('input',{bubbles:true}));}})(document.activeElement)");
    }

    // Only a session of ours is stopped: the menu's address bar runs its own.
    private void stopPhoneIme() {
        if (mEditable != null) {
            // Cleared first, so a second stop does nothing.
            mEditable = null;
            ImeReceiverPin.getInstance(mActivity).stopRemoteIme();
        }
    }
}
