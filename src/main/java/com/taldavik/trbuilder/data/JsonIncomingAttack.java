/*
 * Holds a page of incoming attacks, each with a target village and a time, plus paging state. An
 * attack can be enriched from a map search item and then rendered as two lines of text using the
 * cached labels.
 */
package com.taldavik.trbuilder.data;

import com.taldavik.trbuilder.account2.AppManager;

import java.util.Date;

public class JsonIncomingAttack {
	public class JsonAttackInfo {
		public String villageName;
		public int    villageId;
		public Date   time;
		public boolean bAttackOasis;
		
		int    tribe;
		String allianceName;
		String playerName;
		int    population;
		int    targetX, targetY;
		/**
		 * Copies the coordinates, tribe, player, alliance and population from the search item; a
		 * null item leaves every field unchanged.
		 */
		public void applySearchItem(JsonSearchConvertItem item) {
			if (item != null) {
				targetX = item.x;
				targetY = item.y;
				tribe = item.tribe;
				playerName = item.player;
				allianceName = item.alliance;
				population = item.population;
			}
		}
		/**
		 * With tribe still 0, only the village line is produced. Otherwise it gives player and
		 * alliance (the none label if null), a newline, then village, population and tribe name,
		 * where tribe 2 reads tribes[1].
		 */
		public CharSequence describe() {
			AppManager appM = AppManager.getInstance();
			if (tribe == 0) {
				return appM.cache.village + ":" + villageName;
			}
			String sRet = appM.cache.player + ":" + playerName;
			if (allianceName != null)
				sRet += (" " + appM.cache.alliance + ":" + allianceName);
			else
				sRet += (" " + appM.cache.alliance + ":" + appM.cache.none);
			
			sRet += ("\n" + appM.cache.village + ":" + villageName);
			sRet += (" " + appM.cache.population + ":" + population);
			sRet += (" " + appM.cache.tribe + ":" + appM.cache.tribes[tribe-1]);
			return sRet;
		}
	}
	public JsonAttackInfo[] attacks;
	public boolean          hasMore;
	public int              curPage;
}
