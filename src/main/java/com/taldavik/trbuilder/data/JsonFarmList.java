/*
 * Holds raid lists, each with did, lid, name, send number, add button text, a refresh flag and its
 * slots.
 */
package com.taldavik.trbuilder.data;

public class JsonFarmList {
	public class JsonRaid {
		public int    did;
		public int    lid;
		public String name;
		public int    send_number;
		public String addButton;
		public boolean refreshSlots;
		public JsonSlot[] slots;
	}
	public JsonRaid[] raidlist;
}
