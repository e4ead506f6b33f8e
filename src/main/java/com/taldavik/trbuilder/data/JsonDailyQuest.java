/*
 * Holds the reward text and points, with reward and step lists that start empty rather than null.
 */
package com.taldavik.trbuilder.data;

import java.util.ArrayList;

public class JsonDailyQuest {
	public String  avaibleReward;
	public int     points = 0;
	public ArrayList<JsonDailyQuestReward> rewards = new ArrayList<JsonDailyQuestReward>();
	public ArrayList<JsonDailyQuestStep>   steps   = new ArrayList<JsonDailyQuestStep>();
}
