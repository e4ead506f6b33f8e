/*
 * Holds hero info and hero items, with a linear lookup by id.
 */
package com.taldavik.trbuilder.data;

public class JsonInventory {

	public HeroInfo      hero = new HeroInfo();
	public HeroItem[]    data = new HeroItem[0];// hero items

	/**
	 * Returns the first item whose id matches, or null if none does, as with the empty default
	 * array.
	 */
	public HeroItem findItemById(int id) {
		for (HeroItem item : data) {
			if (item.id == id)
				return item;
		}
		return null;
	}
}
