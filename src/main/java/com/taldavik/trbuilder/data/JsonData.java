/*
 * Gathers hero counters, nested section objects such as account, market, troops, quests and
 * inventory, and the current resources, token and warning state into one object, preceded by a row
 * of boolean flags. The section references stay null until assigned.
 */
package com.taldavik.trbuilder.data;

import java.util.ArrayList;

public class JsonData {
	public boolean bSpieler      = false;
	public boolean bCarry        = false;
	public boolean bTroop        = false;
	public boolean bDemolish	   = false;
	public boolean bCef          = false;
	public boolean bCelebration  = false;
	public boolean bMerchant     = false;
	public boolean bBuild		   = false;
	public boolean bAccountInfo = false;
	public boolean bArmoury      = false;
	public boolean bTroopData    = false;
	public boolean bAcademy      = false;
	public boolean bTrain        = false;
	public boolean bCategories   = false;
	public boolean bDorf1        = false;
	public boolean bDorf2        = false;
	public boolean bIncomingAttacck = false;

	public boolean bQuest         = false;
	public boolean bTutorial      = false;
	public boolean bHasTutorial   = false;
	public boolean bHasQuest      = false;

	public boolean bDailyQuest    = false;
	public boolean bFarmList      = false;
	public boolean bInventory     = false;
	
	public boolean bAdventure     = false;
	
	public boolean bInternal      = false;
	/**
	 * bAbnormal is the only flag that starts true, so an instance nobody updates keeps it set.
	 */
	public boolean bAbnormal      = true;

	public boolean hasHero;
	public int     experience = 0;
	public int     health = 0;
	public int     advens = 0;
	public int	   heroStatus = 0;
	/**
	 * canAdventure also starts true, unlike the hero counters above it, which start at 0.
	 */
	public boolean canAdventure = true;

	public JsonSpieler                spieler;
	public JsonMerchants              merchants;
	public int                        carry;
	public int[]					  culture;
	public JsonFarmList               farmlist;
	public JsonDemolish               demolish;
	public JsonEnableBuild[]          build;
	public Tutorial                   t;
	public JsonCelebration           celebration;
	public JsonDailyQuest			  dailyQuest;
	public JsonInventory		      inventory;
	public JsonTroop[]		      troops;  
	public JsonArmoury		      armoury;
	public JsonAdventure		      adventure;
	public JsonAcademy		      academy;
	public JsonTrain    		      train;
	/**
	 * categories and quests are declared as lists but left null, unlike the lists in
	 * JsonDailyQuest.
	 */
	public ArrayList<Category>          categories;
	public JsonDorf1                  dorf1;
	public JsonDorf2                  dorf2;
	public JsonTroopData              troopData;
	public ArrayList<Quest>           quests;     // quest line data
	public JsonAccount                account;
	public JsonIncomingAttack         in_attack;  // incoming attack
	
	public ResInfo          curRes;    // current res values
	public int              curV;
	public String           ajaxToken;
	/**
	 * curHref and curTab start null explicitly, while hasWarning, levelup, canExtendBeginner and
	 * notNeedParse start false.
	 */
	public String           curHref    = null;
	public String           curTab     = null;
	public boolean          hasWarning = false;
	public String           warningInfo;
	public boolean          levelup             = false;
	public boolean          canExtendBeginner   = false;
	public boolean          notNeedParse        = false;
	public String			heroState;
}
