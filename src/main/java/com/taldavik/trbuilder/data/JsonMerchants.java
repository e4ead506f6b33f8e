/*
 * Holds free and total merchant counts, both starting at 0.
 */
package com.taldavik.trbuilder.data;

public class JsonMerchants {
	public int free = 0;
	public int total = 0;
}
