/*
 * Shows a translucent, untitled dialog with a loading layout and a caller-supplied message; the
 * caller shows and dismisses it.
 */
package cn.com.alnevex.customview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.R;

/** A spinner with a message. */
public class LoadingDialog extends Dialog {
    /**
     * The message is set once here; a null message leaves the text view empty.
     */
    public LoadingDialog(Context context, String message) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.loading_dialog);
        ((TextView) findViewById(R.id.tv_loading_msg)).setText(message);
    }
}
