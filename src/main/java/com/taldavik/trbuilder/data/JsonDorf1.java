/*
 * Holds the map type, a village map of ints, building entries and movements.
 */
package com.taldavik.trbuilder.data;

public class JsonDorf1 {
	public int mapType;
	public int[] village_map;
	public JsonBuilding[] building_contract;
	public JsonMovements movements;
}
