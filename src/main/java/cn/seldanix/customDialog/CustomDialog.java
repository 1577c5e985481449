package cn.seldanix.customDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's confirm dialogs. After show(), getButton(BUTTON_POSITIVE / BUTTON_NEGATIVE) gives the
 * buttons so a caller can move the focus.
 */
public class CustomDialog extends AlertDialog {
    protected CustomDialog(Context context) {
        super(context);
    }

    /** A null title shows none; a null button text leaves that button out. */
    public static Dialog CreateDialog(Context context, String title, String message,
            String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        // The buttons are real views only after show(), so move the focus after that call, not
        // here.
        CustomDialog dialog = new CustomDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        if (positive_text != null) {
            // A null listener is allowed; the button then only dismisses the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive_text, positive_listener);
        }
        if (negative_text != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative_text, negative_listener);
        }
        return dialog;
    }

    /** The update dialog: title, the new version's notes (none when detail is null) and two buttons. */
    public static Dialog CreateUpdateDialog(Context context, String title, String detail,
            String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        // Only a wrapper: the notes become the dialog message.
        return CreateDialog(context, title, detail, positive_text, negative_text,
                positive_listener, negative_listener);
    }
}
