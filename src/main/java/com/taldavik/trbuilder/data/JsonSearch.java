/*
 * Wraps a search response: an error flag and message, and data holding JsonSearchConvertItem
 * tiles.
 */
package com.taldavik.trbuilder.data;

public class JsonSearch {
	public class JsonSearchResponse {
		public boolean error;
		public String errorMsg;
		public JsonSearchData data;
	}
	public class JsonSearchData {
		public JsonSearchConvertItem[] tiles;
	}
	public JsonSearchResponse response;
}
