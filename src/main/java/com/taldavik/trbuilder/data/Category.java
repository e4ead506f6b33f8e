package com.taldavik.trbuilder.data;

public class Category {
	public String text; // text to show
	public String slot;
	public Category(String t, String s) {
		text = t;
		slot = s;
	}
}
