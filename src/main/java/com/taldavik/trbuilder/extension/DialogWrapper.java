/*
 * Custom dialog built from the dialog_custom layout: DialogBuilder collects a title, button texts
 * with their listeners and an optional content view, and create() fills the layout, hides any
 * button without text and swaps the content area for the given view. The dialog itself hides the
 * soft keyboard before it is cancelled or dismissed.
 */
package com.taldavik.trbuilder.extension;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;

public class DialogWrapper extends Dialog {
    public DialogWrapper(Context context) {
        super(context);
    }

    // 隐藏键盘
    private void hideKeyboard() {
        // The focused view supplies the window token; with nothing focused the keyboard is left
        // alone.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) AppContext
                    .getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The keyboard is hidden first, while the focused view still belongs to the showing window;
     * dismiss below does the same.
     */
    @Override
    public void cancel() {
        hideKeyboard();
        super.cancel();
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        super.dismiss();
    }

    /**
     * Fluent builder; each setter returns the builder, and a later call for the same part replaces
     * the earlier value.
     */
    public static class DialogBuilder {
        private final Context context;

        private String title, positiveText, negativeText;

        private android.content.DialogInterface.OnClickListener positiveListener;
        private android.content.DialogInterface.OnClickListener negativeListener;

        private View contentView;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * The cast needs plain resource text; styled text comes back as a non-String CharSequence
         * and the cast throws ClassCastException.
         */
        public DialogBuilder setTitle(int titleId) {
            this.title = (String) context.getText(titleId);
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * OnClickListener here is DialogInterface.OnClickListener, inherited through Dialog,
         * matching the listener fields.
         */
        public DialogBuilder setPositiveButton(int textId,
                                               OnClickListener listener) {
            this.positiveText = (String) context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(String text,
                                               OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int textId,
                                               OnClickListener listener) {
            this.negativeText = (String) context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(String text,
                                               OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Builds a new dialog on each call from the current builder values; a null title is passed
         * straight to setText.
         */
        public DialogWrapper create() {
            final DialogWrapper dialog = new DialogWrapper(context);

            final View layout = View.inflate(context, R.layout.dialog_custom, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.title))
                    .setText(title);
            // A button without text is hidden; with text but no listener it shows without a click
            // handler.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                if (positiveListener != null) {
                    (layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                // The listener gets the dialog and BUTTON_POSITIVE; the dialog is
                                // not dismissed here, so the listener must do that if wanted.
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.negativeButton)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Same as the positive button, with BUTTON_NEGATIVE.
                                            negativeListener
                                                    .onClick(
                                                            dialog,
                                                            DialogInterface.BUTTON_NEGATIVE);
                                        }
                                    });
                }
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }

            // Replaces whatever the layout's content area held with the given view at full width
            // and wrapped height; without a view the layout's own content stays.
            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Makes layout the dialog's content view after it was attached through addContentView
            // above.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
