/*
 * Stand-in for the ColorDialog library's PromptDialog, which no reachable registry serves: a
 * ColorDialog whose title colour follows the dialog type, with one positive button
 * (android.R.id.button1). Only the members this app calls.
 */
package cn.refactor.lib.colordialog;

import android.content.Context;

public class PromptDialog extends ColorDialog {
    public static final int DIALOG_TYPE_INFO = 0;
    public static final int DIALOG_TYPE_WRONG = 2;

    public PromptDialog(Context context) {
        super(context);
    }

    public PromptDialog setDialogType(int type) {
        setColor(type == DIALOG_TYPE_WRONG ? "#E53935" : "#1E88E5");
        return this;
    }

    // Kept for the callers; this stand-in shows no animation.
    public PromptDialog setAnimationEnable(boolean enable) {
        return this;
    }

    public PromptDialog setTitleText(CharSequence title) {
        setTitle(title);
        return this;
    }
}
