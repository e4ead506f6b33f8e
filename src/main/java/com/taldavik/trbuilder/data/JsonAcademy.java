/*
 * Holds academy research entries, each with button id, name, cost, id, required building gid and
 * level pairs, and a time, plus an underProgress record.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonAcademy {
	public class JsonDependBuilding {
        public int gid;
        public int level;
    }
	
	public class JsonResearch {
		public String btnId;
        public String name;
        public ResInt res;
        public int id;
        public JsonDependBuilding[] dep;
        public Date time;
	}
	public JsonResearch[] research;
	public JsonUnderResearch underProgress;
}
