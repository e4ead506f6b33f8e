/*
 * Pairs a display text with a slot string, both set by the constructor.
 */
package com.taldavik.trbuilder.data;

public class Category {
	public String text; // text to show
	public String slot;
	public Category(String text, String slot) {
		this.text = text;
		this.slot = slot;
	}
}
