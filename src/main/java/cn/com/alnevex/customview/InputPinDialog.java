/*
 * Builds a PIN entry dialog with one text field and two buttons. The Builder stores each button's
 * text and listener; create() wires the buttons so that each one reads the field at click time and
 * passes the text to its listener. Listeners take the dialog itself, so they can close it.
 */
package cn.com.alnevex.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.R;

/**
 * Asks for the car's control PIN. The confirm button hands the typed PIN to its listener (which
 * closes the dialog); the cancel button tells its listener and closes the dialog.
 */
public class InputPinDialog extends Dialog {
    private InputPinDialog(Context context) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.dialog_input_pin);
        // Asks for the soft keyboard to show as soon as the dialog's window gets focus, so the
        // user can type the PIN without tapping the field first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Both buttons use this one callback. The content is the PIN field's current text, which may
     * be empty.
     */
    public interface OnButtonClickListener {
        void onButtonClick(Dialog dialog, String content);
    }

    public static class Builder {
        private final Context context;
        private String positiveText, negativeText;
        private OnButtonClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButton(String text, OnButtonClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnButtonClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public InputPinDialog create() {
            final InputPinDialog dialog = new InputPinDialog(context);
            // Only the view is captured here; its text is read inside each click handler, so the
            // listener gets what was typed up to the click.
            final EditText pin = (EditText) dialog.findViewById(R.id.et_pin);
            TextView ok = (TextView) dialog.findViewById(R.id.btn_pin_confirm);
            TextView cancel = (TextView) dialog.findViewById(R.id.btn_pin_cancel);
            // A null text leaves the button blank but still visible and clickable.
            ok.setText(positiveText);
            cancel.setText(negativeText);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no positive listener the confirm button does nothing and the dialog
                    // stays open.
                    if (positiveListener != null) {
                        positiveListener.onButtonClick(dialog, pin.getText().toString());
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onButtonClick(dialog, pin.getText().toString());
                    }
                    // The dismiss runs after the listener returns, so the listener still sees the
                    // open dialog and its text. The dialog closes even when no listener is set.
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }
}
