/*
 * Holds a report's id, title, time, back and forward strings, and a static nested attacker record
 * of ids and texts, all in private fields.
 */
package com.taldavik.trbuilder.data;

public class JsonReport {
	private String reportId;
	private String title;
	private long time;
	private AttackerBean attacker;
	private String back;
	private String forward;

	public static class AttackerBean {
		private int att_uid;
		private int att_vid;
		private int def_uid;
		private int def_vid;
		private String troop_send;
		private String troop_lose;
		private String res;
	}
}
