package com.taldavik.trbuilder.data;

public class JsonMapInfo {
	public class JsonMapResponse {
		public boolean error;
		public String errorMsg;
		public JsonMapData data;
	}
	public class JsonMapData {
		public JsonMapTile[] tiles;
	}
	// field names are the keys of the map response
	public class JsonMapTile {
		public String t;
		public int a;
		public String c;
		public int x;
		public int y;
		public int u;
		public int d;
	}
	public JsonMapResponse response;
}
