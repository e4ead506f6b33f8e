/*
 * Holds one hero item with ids, name, placement, slot and attributes; the constructor sets amount
 * to 0.
 */
package com.taldavik.trbuilder.data;

public class HeroItem {
	public int id;
	public int amount;
	public int typeId;
	public String name;
	public int placeId;
	public String place;
	public String slot;
	public String[] attributes;
	public boolean instant;
	public boolean isUsableIfDead;
	public HeroItem() {
		amount = 0;
	}
}
