/*
 * Holds adventure locations and id mappings; heroIn starts at 0.
 */
package com.taldavik.trbuilder.data;

public class JsonAdventure {
	public int heroIn = 0;
	public AdventureLocation[] location;
	public IdMap[] idMap;
}
