/*
 * Builds the whole dialog once in the constructor: a title, a prompt text and one input field,
 * with the finished dialog kept for show(). On OK the input is trimmed and passed to the callback
 * only when something is left, and the dialog is then dismissed. Cancel calls cancel on the dialog
 * and never reaches the callback.
 */
package com.taldavik.trbuilder.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavik.tbot.R;
import com.taldavik.trbuilder.extension.DialogWrapper;

/**
 * One-line text input with a title and a prompt; OK hands the trimmed text to the callback.
 */
public class CommonEditDialog {
    /**
     * Assigned once, at the end of the constructor, so show() can be called as soon as the object
     * exists.
     */
    private DialogWrapper dialog = null;

    public interface ResultCallback {
        void onResult(String result);
    }

    public CommonEditDialog(Context context, int titleResId, int promptResId, final ResultCallback callback) {
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(context);
        builder.setTitle(context.getResources().getString(titleResId));
        View v = View.inflate(context, R.layout.dialog_common_edit, null);
        ((TextView) v.findViewById(R.id.TextView_Prompt)).setText(promptResId);
        // Final so the OK listener can read the field; it reads the text when the button is
        // pressed, not when the dialog is built.
        final EditText input = (EditText) v.findViewById(R.id.EditText_Name);
        builder.setContentView(v);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Like ListPickerDialog, an empty input skips the callback, but the dialog closes.
                String text = input.getText().toString().trim();
                // The check runs after trimming, so input made only of spaces counts as empty and
                // the callback is not called.
                if (text.length() > 0) {
                    callback.onResult(text);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
