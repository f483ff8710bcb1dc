/*
 * Builds a two-button confirmation dialog. Callers set text and listeners on the Builder, then
 * call create(), which inflates the layout, fills the title and message, and wires each button
 * through bind(). The dialog is returned unshown; the caller calls show().
 */
package cn.com.alnevex.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.R;

/** A question with a title and two buttons. */
public class ConfirmDialog extends Dialog {
    /**
     * The constructor is private, so dialogs only come from Builder.create(), which fills the
     * views right after the layout is set here.
     */
    private ConfirmDialog(Context context) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.confirm_dialog);
    }

    public static class Builder {
        private final Context context;
        /**
         * Any of these may stay null. A null button text hides that button in bind(), and a null
         * listener makes that button close the dialog.
         */
        private String title, message, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** A button's listener hears (dialog, BUTTON_POSITIVE or BUTTON_NEGATIVE); without one the button closes the dialog. */
        public ConfirmDialog create() {
            // All fields are read once, at this point, so Builder calls made after create() do not
            // affect a dialog that already exists.
            final ConfirmDialog dialog = new ConfirmDialog(context);
            ((TextView) dialog.findViewById(R.id.tv_confirm_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.tv_confirm_message)).setText(message);
            // The BUTTON_POSITIVE and BUTTON_NEGATIVE constants are passed through unchanged as
            // the "which" argument, so one listener can serve both buttons and tell them apart.
            bind(dialog, R.id.btn_confirm_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.btn_confirm_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void bind(final ConfirmDialog dialog, int id, String text,
                                 final DialogInterface.OnClickListener listener, final int which) {
            TextView button = (TextView) dialog.findViewById(id);
            button.setText(text);
            // The button is hidden only when its text is null. An empty string leaves it visible
            // but blank.
            button.setVisibility(text == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that is set replaces the dismiss, so it must close the dialog
                    // itself if it wants the dialog closed.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
