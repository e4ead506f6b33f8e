/*
 * Holds building entries and a village map of SiteInfo objects.
 */
package com.taldavik.trbuilder.data;

public class JsonDorf2 {
	public JsonBuilding[] building_contract;
	public SiteInfo[] village_map;
}
