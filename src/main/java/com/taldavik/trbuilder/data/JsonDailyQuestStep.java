package com.taldavik.trbuilder.data;

public class JsonDailyQuestStep {
	public int		points;
	public int  	curStep;
	public int		totalStep;
	public String	name;
	public JsonDailyQuestStep(JsonDailyQuestStep _o) {
		points = _o.points;
		curStep = _o.curStep;
		totalStep = _o.totalStep;
		name = _o.name;
	}
}
