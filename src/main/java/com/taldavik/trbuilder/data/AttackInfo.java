/*
 * Holds attack village ids, coordinates, ten loss counts and four resource amounts.
 */
package com.taldavik.trbuilder.data;

public class AttackInfo {
	public int att_vid = 0;
	public int def_vid = 0;
	public long[] lose_troop = new long[10];
	public int x;
	public int y;
	public long[] get_res = new long[4];
}
