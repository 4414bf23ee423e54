package app.creator;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A dialog with a title, one input field and cancel / submit buttons. On submit the field's text
 * is kept in inputStr (null when the field is empty) before the listener runs.
 */
public class CommomDialog extends Dialog {
    public static String inputStr;
    public static EditText contentTxt;
    private final String hint;
    private final OnCloseListener listener;
    private String title;

    public CommomDialog(Context context, int themeResId, String hint, OnCloseListener listener) {
        super(context, themeResId);
        this.hint = hint;
        this.listener = listener;
    }

    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commom_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        contentTxt = findViewById(R.id.dialog_content);
        contentTxt.setHint(hint);
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> listener.onClickCancel(this));
        findViewById(R.id.dialog_submit).setOnClickListener(v -> {
            String text = contentTxt.getText().toString();
            inputStr = text.isEmpty() ? null : text;
            listener.onClickSubmit(this);
        });
    }

    public interface OnCloseListener {
        void onClickCancel(Dialog dialog);

        void onClickSubmit(Dialog dialog);
    }
}
