/*
 * Wraps a platform AlertDialog in a builder that holds one dialog created up front. Each setter
 * changes that dialog and returns the builder, and create or show return the same instance. Button
 * callbacks adapt the platform's DialogInterface listener to an NXClickListener by passing it the
 * button view.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;

/**
 * The SDK's alert: a message with up to two buttons, each of which runs its NXClickListener with
 * the button and then closes the alert.
 */
public class NXPAlertDialog extends AlertDialog {

    protected NXPAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * Created in the builder's constructor, so repeated create calls return the same dialog,
         * and setters called after show change the dialog already on screen.
         */
        private final NXPAlertDialog dialog;

        public Builder(Context context) {
            dialog = new NXPAlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, NXClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, NXClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public NXPAlertDialog create() {
            return dialog;
        }

        public NXPAlertDialog show() {
            dialog.show();
            return dialog;
        }

        /**
         * which is one of AlertDialog's button ids, and setting the same id again replaces that
         * button. The platform callback gets only the button id, so the view is looked up through
         * dialog.getButton before the listener is called.
         */
        private Builder setButton(int which, CharSequence text, final NXClickListener listener) {
            dialog.setButton(which, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    // Calls onClick, the listener's public entry point, with the clicked button
                    // view.
                    listener.onClick(dialog.getButton(button));
                }
            });
            return this;
        }
    }
}
