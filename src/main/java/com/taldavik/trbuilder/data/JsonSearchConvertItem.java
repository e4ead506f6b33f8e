/*
 * Turns one map tile from a search response into a title, a description and an icon id. Each of
 * the three methods switches on type, a kind ranging from wilderness (0) to valley (4). Villages
 * and occupied oases also use tribe, player and alliance, oases use resBonus, and valleys use
 * dorf1MapIndex.
 */
package com.taldavik.trbuilder.data;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.building.ItemTables;

import java.util.Locale;

public class JsonSearchConvertItem {
	public int type = 0;
	public int x = 0;
	public int y = 0;
	public int dorf1MapIndex = -1;
	public int population = 0;
	public int a;
	public int d;
	public int u;

	private final static int TYPE_WILDERNESS = 0;
	private final static int TYPE_VILLAGE    = 1;
	private final static int TYPE_OASIS_OCCUPIED = 2;
	public  final static int TYPE_OASIS_FREE     = 3;
	private final static int TYPE_VALLEY  = 4;
	/**
	 * tribe defaults to 4, so an item left at the default reads tribes[3] and map_town1 + 3.
	 */
	public  int tribe = 4;
	public int[] resBonus = new int[] { 0, 0, 0, 0 };
	public int[] animals = new int[10];
	public String villageName;
	public String player;
	public String alliance;

	/**
	 * Marked transient, so serializers that honor the modifier leave these two fields out.
	 */
	public transient boolean bChecked = false;
	public transient long distance = 0;

	/**
	 * Loaded on the first getTitle call and shared by all instances; both are set together
	 * whenever titleFormat is null.
	 */
	private static String titleFormat = null;
	private static String[] itemNames = null;
	public CharSequence getTitle() {
		if (titleFormat == null) {
			titleFormat = AppContext.getContext().getResources().getString(R.string.Search_Title);
			itemNames = AppContext.getContext().getResources().getStringArray(R.array.Map_Item);
		}
		// Villages show their own name, while other types use itemNames[type], so the Map_Item
		// array needs an entry for each type in use.
		if (type == TYPE_VILLAGE)
			return String.format(titleFormat, x, y, villageName);
		else
			return String.format(titleFormat, x, y, itemNames[type]);
	}
	public JsonSearchConvertItem() {
	}
	/**
	 * Sets the coordinates, dorf1MapIndex and the fourth resource bonus; type stays 0, wilderness,
	 * until assigned.
	 */
	public JsonSearchConvertItem(int x, int y, int index, int oasisRes) {
		this.x = x;
		this.y = y;
		dorf1MapIndex = index;
		resBonus[3] = oasisRes;
	}

	public CharSequence getDescription() {
		String sRet = "";
		AppManager appM = AppManager.getInstance();
		switch (type) {
		case TYPE_VILLAGE:
			// Village: player, alliance (the none label when null), population and tribe name,
			// where tribe 1 reads tribes[0]; wilderness and unknown types return "".
			sRet = appM.cache.player + ":" + player;
			if (alliance != null)
			    sRet += (" " + appM.cache.alliance + ":" + alliance);
			else
				sRet += (" " + appM.cache.alliance + ":" + appM.cache.none);
			sRet += (" " + appM.cache.population + ":" + population);
			sRet += (" " + appM.cache.tribe + ":" + appM.cache.tribes[tribe-1]);
			break;
		case TYPE_OASIS_OCCUPIED:
			// Occupied oasis: four bonuses such as 25%,0%,0%,25% (%% prints a percent sign), then
			// player, alliance and tribe, without population.
			sRet  = appM.cache.bonus + ":" + String.format(Locale.ENGLISH, "%d%%,%d%%,%d%%,%d%%", 
					resBonus[0], resBonus[1], 
					resBonus[2], resBonus[3]);
			sRet += (" " + appM.cache.player + ":" + player);
			if (alliance != null)
				sRet += (" " + appM.cache.alliance + ":" + alliance);
			else
				sRet += (" " + appM.cache.alliance + ":" + appM.cache.none);
			sRet += (" " + appM.cache.tribe + ":" + appM.cache.tribes[tribe-1]);
			break;
			
		case TYPE_OASIS_FREE:
			sRet = appM.cache.bonus + ":" +  
					String.format(Locale.ENGLISH, "%d%%,%d%%,%d%%,%d%%",
						resBonus[0], resBonus[1], resBonus[2], resBonus[3]);
			break;
			
		case TYPE_WILDERNESS:
			break;
			
		case TYPE_VALLEY:
			// Valley: four counts from ItemTables.fieldCounts row dorf1MapIndex - 1, e.g. index 3
			// reads row 2, so the index must be 1 or more.
			sRet = String.format(Locale.ENGLISH, "%d,%d,%d,%d",
					ItemTables.fieldCounts[dorf1MapIndex-1][0],
					ItemTables.fieldCounts[dorf1MapIndex-1][1],
					ItemTables.fieldCounts[dorf1MapIndex-1][2],
					ItemTables.fieldCounts[dorf1MapIndex-1][3]);
			break;
		}
		return sRet;
	}

	public int getIconResId() {
		int resId = R.drawable.map_wilderness;
		switch (this.type) {
		case TYPE_WILDERNESS:
			break;
			
		case TYPE_VILLAGE:
			// Relies on consecutive drawable ids from map_town1, so tribe 3 gives map_town1 + 2;
			// valleys offset from map_div1 the same way.
			resId = (R.drawable.map_town1 + tribe - 1);
			break;
			
		case TYPE_OASIS_OCCUPIED:
			resId = R.drawable.map_oasis_occupied;
			break;
			
		case TYPE_OASIS_FREE:
			resId = R.drawable.map_oasis_free;
			break;
			
		case TYPE_VALLEY:
			resId = R.drawable.map_div1 + dorf1MapIndex - 1;
			break;
		}
		return resId;
	}
}
