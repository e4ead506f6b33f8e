package com.taldavik.trbuilder.data;

public class JsonDailyQuestReward {
	public int points = 0;
	public boolean	canGet;
	public String info;
	public JsonDailyQuestReward(JsonDailyQuestReward _o) {
		points = _o.points;
		canGet = _o.canGet;
		info   = _o.info;
	}
}
