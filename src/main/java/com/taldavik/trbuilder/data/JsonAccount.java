/*
 * Holds account speed, gold, silver, user id, tribe, alliance and its villages.
 */
package com.taldavik.trbuilder.data;

public class JsonAccount {
	public int speed;
	public int gold;
	public int silver;
	public int uid;
	public int tribe;
	public String alliance;

	public JsonVillage[] vi;
}
