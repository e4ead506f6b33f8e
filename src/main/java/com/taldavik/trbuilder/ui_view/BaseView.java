/*
 * Base layout for screen views. On construction it takes the current AccountController and
 * registers a listener with ViewUpdateDispatcher under the concrete class name; that listener
 * forwards each flag batch to the subclass's onUpdate. setActive passes the shown state on to the
 * same listener. Small helpers write ": "-prefixed labels.
 */
package com.taldavik.trbuilder.ui_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.UpdateListener;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;

import java.util.ArrayList;
import java.util.Locale;

abstract public class BaseView  extends LinearLayout {

	AccountController account = null;
	
	private final UpdateListener updateListener = new UpdateListener() {

		@Override
		public void onUpdate(ArrayList<ClientFlag> flags) {
			BaseView.this.onUpdate(flags);
		}
	};

	protected abstract void onUpdate(ArrayList<ClientFlag> flags);
	
	public BaseView(Context context) {
		super(context);
		init();
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		account = AppManager.getCurrentController();
		
		// The key is the runtime subclass's class string, so every instance of one subclass
		// registers under the same key.
		ViewUpdateDispatcher.register(this.getClass().toString(),
				updateListener);

	}

	void setLabelText(int id, String text) {
		TextView labelTextView = (TextView) findViewById(id);
		// English locale keeps formatting independent of the device language; "Gold" becomes ":
		// Gold" and 42 becomes ": 42".
		labelTextView.setText(String.format(Locale.ENGLISH, ": %s", text));
	}
	
	void setLabelNumber(int id, int number) {
		TextView labelTextView = (TextView) findViewById(id);
		labelTextView.setText(String.format(Locale.ENGLISH, ": %d", number));
	}
	
	public void setActive(boolean bShown) {
		updateListener.setShown(bShown);
	}
}
