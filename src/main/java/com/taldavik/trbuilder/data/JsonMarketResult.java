/*
 * Holds a market result in private fields, with getters for carry, free, time, error and error
 * description, and no setters.
 */
package com.taldavik.trbuilder.data;

public class JsonMarketResult {
	private int step;
	private int free;
	private int timeCount;
	private int carry;
	private String time;
	private String error;
	private String errorDesc;

	public int getCarry() {
		return carry;
	}
	public int getFree() {
		return free;
	}
	public String getTime() {
		return time;
	}
	public String getError() {
		return error;
	}
	public String getErrorDesc() {
		return errorDesc;
	}
}
