/*
 * Holds hero stats, bonus points and texts, production and resource type, state and experience;
 * heroStatus starts at 0 and isHide at false.
 */
package com.taldavik.trbuilder.data;

public class HeroInfo {
	public int power_point;
	public int offBonus_point;
	public int defBonus_point;
	public int resBonus_point;
	public int health;
	public int speed;
	public int availablePoints;
	public int production;
	public int res_type;
	public String offBonus;
	public String defBonus;
	public String resBonus;
	public String heroState;

	public String power;
	public int experience;
	public int heroStatus = 0;
	public boolean isHide = false;
}
