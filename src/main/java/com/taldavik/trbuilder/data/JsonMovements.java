/*
 * Holds an attack count, starting at 0, and a latest time with a fixed initial Date.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonMovements {
    	public int attacktimes = 0;
    	public Date latesttime = new Date(-268435457);
}
