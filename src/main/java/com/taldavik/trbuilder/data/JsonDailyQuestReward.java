/*
 * Holds one reward's points, canGet flag and info; the only constructor copies these three fields
 * from another reward.
 */
package com.taldavik.trbuilder.data;

public class JsonDailyQuestReward {
	public int points = 0;
	public boolean	canGet;
	public String info;
	public JsonDailyQuestReward(JsonDailyQuestReward source) {
		points = source.points;
		canGet = source.canGet;
		info   = source.info;
	}
}
