/*
 * Holds whether demolish is enabled, a per-building enable array and an end time.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonDemolish {
	public boolean enable;
	public boolean[] bid_enable; 
	public Date   endTime;
}
