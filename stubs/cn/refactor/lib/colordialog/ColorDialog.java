/*
 * Stand-in for the ColorDialog library's ColorDialog, which no reachable registry serves: a plain
 * Android dialog with a coloured title bar, a content text and up to two buttons, holding only the
 * members this app calls. The positive button has the id android.R.id.button1, the negative one
 * android.R.id.button2.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a plain dialog in onCreate from what the setters stored beforehand: a title bar on the
 * chosen colour (dark grey by default), the content text, and a row with a button for each
 * listener that was set, negative (android.R.id.button2) left of positive (android.R.id.button1),
 * each given an equal share of the width. Setters called after the dialog is first shown change
 * nothing on screen.
 */
public class ColorDialog extends Dialog {
    private CharSequence title, content, positiveText, negativeText;
    private int color = Color.parseColor("#212121");
    private OnPositiveListener positiveListener;
    private OnNegativeListener negativeListener;

    public ColorDialog(Context context) {
        super(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public ColorDialog setContentText(CharSequence content) {
        this.content = content;
        return this;
    }

    public ColorDialog setColor(String color) {
        this.color = Color.parseColor(color);
        return this;
    }

    public ColorDialog setPositiveListener(CharSequence text, OnPositiveListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public ColorDialog setNegativeListener(CharSequence text, OnNegativeListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(color);
        titleView.setPadding(32, 32, 32, 32);
        body.addView(titleView);
        TextView contentView = new TextView(getContext());
        contentView.setText(content);
        contentView.setPadding(32, 32, 32, 32);
        body.addView(contentView);
        LinearLayout buttons = new LinearLayout(getContext());
        if (negativeListener != null) {
            buttons.addView(button(android.R.id.button2, negativeText, () -> negativeListener.onClick(this)));
        }
        if (positiveListener != null) {
            buttons.addView(button(android.R.id.button1, positiveText, () -> positiveListener.onClick(this)));
        }
        body.addView(buttons);
        setContentView(body);
    }

    private Button button(int id, CharSequence text, Runnable action) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public interface OnPositiveListener {
        void onClick(ColorDialog dialog);
    }

    public interface OnNegativeListener {
        void onClick(ColorDialog dialog);
    }
}
