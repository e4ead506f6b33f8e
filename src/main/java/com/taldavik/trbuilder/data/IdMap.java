/*
 * Pairs a map id with a village id.
 */
package com.taldavik.trbuilder.data;

public class IdMap {
	public int mapId;
	public int villageId;
}
