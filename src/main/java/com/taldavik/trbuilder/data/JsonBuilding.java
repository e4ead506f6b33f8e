/*
 * Holds a building's stufe, gid, aid and remain date.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonBuilding {
public JsonBuilding(int level, int gid, int aid, Date remainDate) {
		this.stufe = level;
		this.gid = gid;
		this.aid = aid;
		this.remain = remainDate;
		// A null date becomes the current time, so remain is non-null after construction.
		if (this.remain == null) {
			this.remain = new Date();
		}
	}

public int stufe;
public int gid;
public int aid;
public Date remain;
}
