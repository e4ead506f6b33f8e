/*
 * Holds armoury upgrade entries, each with button id, cost, name, level, id and time, plus an
 * underProgress record.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonArmoury {
	public class JsonUpgrade {
        public String btnId;
        public ResInt res;
        public String name;
        public int level;
        public int id;
        public Date time;
	}
	public JsonUpgrade[] upgrade; 
	public JsonUnderUpgrade underProgress;
}
