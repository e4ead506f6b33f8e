/*
 * Selects all of an EditText's text when the listener is built and again each time the field gains
 * focus, so typing replaces the old value.
 */
package com.taldavik.trbuilder.extension;

import android.text.Selection;
import android.view.View;
import android.widget.EditText;

public class FocusSelectListener implements View.OnFocusChangeListener {
	private EditText editText = null;
	public FocusSelectListener(EditText editText) {
		this.editText = editText;
		editText.selectAll();
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			editText.selectAll();
		    Selection.selectAll(editText.getText());
		}
	}
}
