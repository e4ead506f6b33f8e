/*
 * Holds one action's title, click listener and icon. The icon field is never assigned in this
 * class, so getIcon() returns null and QuickActionBar hides the icon view.
 */
package com.taldavik.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 一个QuickAction图标对象。封装它的title、icon和相应动作。
 */
public class ActionItem {
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public ActionItem(String title,View.OnClickListener listener) {
		this.title=title;
		this.listener=listener;
	}
	
	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
	
	public View.OnClickListener getListener(){
		return listener;
	}
}
