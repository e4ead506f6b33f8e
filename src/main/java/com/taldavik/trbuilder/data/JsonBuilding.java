package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonBuilding {
public JsonBuilding(int id, int gid, int aid, Date remainDate) {
		this.stufe = id;
		this.gid = gid;
		this.aid = aid;
		this.remain = remainDate;
		if (this.remain == null) {
			this.remain = new Date();
		}
	}

public int stufe;
public int gid;
public int aid;
public Date remain;
}
