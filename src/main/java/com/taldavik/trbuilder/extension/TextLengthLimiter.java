/*
 * A TextWatcher that keeps an EditText no longer than maxLength by cutting the text back whenever
 * an edit makes it longer.
 */
package com.taldavik.trbuilder.extension;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextLengthLimiter implements TextWatcher{
    private final EditText editText;
    private final int maxLength;

    public TextLengthLimiter(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the first maxLength characters, so with maxLength 5, "abcdef" becomes "abcde"
        // wherever the extra character was typed. setText re-enters this method, but the length
        // then equals maxLength, so it stops there.
        if (editText.getText().length() > maxLength) {
            editText.setText(editText.getText().subSequence(0, maxLength));
            editText.setSelection(maxLength, maxLength);
        }
    }
}
