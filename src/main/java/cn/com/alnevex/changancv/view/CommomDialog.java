/*
 * Holds the texts given to the constructor and to setTitle, and applies them to the dialog_commom
 * layout in onCreate when the dialog first shows. Both buttons route to onClick. onClick tells the
 * listener whether the positive button was tapped and leaves dismissing the dialog to the
 * listener.
 */
package cn.com.alnevex.changancv.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.R;

/**
 * A confirm dialog: a title, the text, and a negative and a positive button. Either button tells
 * the listener (confirm is true for the positive one); the listener closes the dialog.
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private String content;
    private String negativeName;
    private String positiveName;
    private String title;
    private OnCloseListener listener;

    public CommomDialog(Context context, int themeResId, String content, String negativeName,
            String positiveName, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.negativeName = negativeName;
        this.positiveName = positiveName;
        this.listener = listener;
    }

    /**
     * Call this before show, since the title is read only in onCreate.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Touches outside do not close the dialog. The back key still cancels it without telling
        // the listener.
        setCanceledOnTouchOutside(false);
        TextView titleTv = (TextView) findViewById(R.id.dialog_title);
        TextView contentTv = (TextView) findViewById(R.id.dialog_content);
        TextView cancelTv = (TextView) findViewById(R.id.dialog_cancel);
        TextView submitTv = (TextView) findViewById(R.id.dialog_submit);
        contentTv.setText(content);
        // A null or empty title or button text keeps what the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTv.setText(negativeName);
        }
        if (!TextUtils.isEmpty(positiveName)) {
            submitTv.setText(positiveName);
        }
        cancelTv.setOnClickListener(this);
        submitTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Any view other than dialog_submit counts as the negative choice.
            listener.onClick(this, v.getId() == R.id.dialog_submit);
        }
    }
}
