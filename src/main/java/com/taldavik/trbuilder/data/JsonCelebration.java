/*
 * Holds an end time and the celebration options, each a button id with its cost.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonCelebration {
	public class JsonCelebrationItem {
        public String btn_id;
        public ResInt res;
	}
	public Date endtime;
	public JsonCelebrationItem[] celebrations;
}
