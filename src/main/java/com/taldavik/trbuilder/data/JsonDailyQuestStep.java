/*
 * Holds a step's points, current and total step counts and name; the only constructor copies all
 * four from another step.
 */
package com.taldavik.trbuilder.data;

public class JsonDailyQuestStep {
	public int		points;
	public int  	curStep;
	public int		totalStep;
	public String	name;
	public JsonDailyQuestStep(JsonDailyQuestStep source) {
		points = source.points;
		curStep = source.curStep;
		totalStep = source.totalStep;
		name = source.name;
	}
}
