/*
 * Reads and writes the mapinfo table in a per-server, per-account SQLite file. Its name is the
 * server with dots turned into underscores, then "_", the account name and ".db". Every public
 * method is synchronized, so calls on one instance run one at a time, and each closes the database
 * it used before returning. Rows hold 16 columns in a fixed order: coordinates, type, map index,
 * tribe, population, u, d, a, four resource bonuses and three names. saveAll writes that order,
 * and queryMapInfo and loadNearby read it back by index.
 */
package com.taldavik.trbuilder.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldavik.trbuilder.command_ui.CustUISearchCmd;
import com.taldavik.trbuilder.command_ui.CustUISearchCropCmd;
import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.db.DatabaseHelper;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MapInfoDao extends DatabaseHelper {
	public MapInfoDao(String server, Account currentAccount) {
		super(server.replace('.', '_') + "_" + currentAccount.name + ".db", false);
	}

	public synchronized ArrayList<JsonSearchConvertItem> findCropSpots(CustUISearchCropCmd data, int need) {
		AppUtils.logMessage(null, "MapInfoDao -- getCrop");
		ArrayList<JsonSearchConvertItem> cellCrops = new ArrayList<>();

		// Sorts by squared distance from the search centre; with centre (10, 20), a spot at (13,
		// 24) scores 9 + 16 = 25.
		String orderFormat = " order by (xpos - %d) * (xpos - %d) + (ypos - %d) * (ypos - %d)";
		String order = String.format(Locale.ENGLISH, orderFormat, data.centerX, data.centerX, data.centerY, data.centerY);

		String spotSelect = null;
		// Type 1 selects valleyType 1, type 2 selects 6 and type 3 selects either. Any other value
		// leaves spotSelect null.
		switch (data.searchFarmType) {
			case CustUISearchCmd.SEARCH_FARM_9T:
				spotSelect = "select xpos, ypos, valleyType, crop from mapinfo where valleyType = 1" + order;
				break;
			case CustUISearchCmd.SEARCH_FARM_15T:
				spotSelect = "select xpos, ypos, valleyType, crop from mapinfo where valleyType = 6" + order;
				break;
			case CustUISearchCmd.SEARCH_FARM_BOTH:
				spotSelect = "select xpos, ypos, valleyType, crop from mapinfo where valleyType = 1 or valleyType = 6" + order;
				break;
			default:
				break;
		}
		SQLiteDatabase db = helper.getWritableDatabase();

		Cursor cursor = db.rawQuery(spotSelect, null);
		while (cursor.moveToNext()) {
			int x = (int) cursor.getLong(0);
			int y = (int) cursor.getLong(1);
			int valleyType = (int) cursor.getLong(2);
			// The crop bonus starts at 0 and is filled in by the oasis pass below.
			cellCrops.add(new JsonSearchConvertItem(x, y, valleyType, 0));
		}
		cursor.close();

		// keep only spots whose best three nearby oases give at least the needed crop bonus
		for (int i = cellCrops.size() - 1; i >= 0; i--) {
			JsonSearchConvertItem item = cellCrops.get(i);
			// Searches the 7 by 7 square around the spot (offsets -3 to 3 on each axis) for rows
			// with crop from 20 to 60 and keeps the three highest.
			String oasisFormat = "select xpos, ypos, crop from mapinfo where (xpos - %d between -3 and 3) and (ypos - %d between -3 and 3) and (crop between 20 and 60) order by crop desc limit 3";
			String oasisSelect = String.format(Locale.ENGLISH, oasisFormat, item.x, item.y);
			cursor = db.rawQuery(oasisSelect, null);
			int totalCrop = 0;
			while (cursor.moveToNext()) {
				totalCrop += (int) cursor.getLong(2);
			}
			// Nearby crops of 50, 25, 25 and 20 keep the top three for a total of 100. With need
			// 75 the spot stays and its fourth bonus becomes 100; with need 125 it is dropped.
			if (totalCrop >= need) {
				item.resBonus[3] = totalCrop;
			} else {
				cellCrops.remove(i);
			}
			cursor.close();
		}
		db.close();
		return cellCrops;
	}

	/**
	 * condition is a complete SQL statement, run as given; its result columns must follow the
	 * 16-column order used by saveAll.
	 */
	public synchronized JsonSearchConvertItem[] queryMapInfo(String condition) {
		AppUtils.logMessage(null, "MapInfoDao -- filter");
		AppUtils.logMessage(null, condition);
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		int count = 0;
		Cursor cursor = sqLiteDatabase.rawQuery(condition, null);
		// The array is sized from the row count first, so count fills it exactly.
		JsonSearchConvertItem[] items = new JsonSearchConvertItem[cursor.getCount()];
		while (cursor.moveToNext()) {
			JsonSearchConvertItem item = new JsonSearchConvertItem();
			item.x = (int) cursor.getLong(0);
			item.y = (int) cursor.getLong(1);
			item.type = (int) cursor.getLong(2);
			item.dorf1MapIndex = (int) cursor.getLong(3);
			item.tribe = (int) cursor.getLong(4);
			item.population = (int) cursor.getLong(5);
			item.u = (int) cursor.getLong(6);
			item.d = (int) cursor.getLong(7);
			item.a = (int) cursor.getLong(8);
			item.resBonus[0] = (int) cursor.getLong(9);
			item.resBonus[1] = (int) cursor.getLong(10);
			item.resBonus[2] = (int) cursor.getLong(11);
			item.resBonus[3] = (int) cursor.getLong(12);
			item.villageName = cursor.getString(13);
			item.player = cursor.getString(14);
			item.alliance = cursor.getString(15);
			items[count] = item;
			count++;
		}
		cursor.close();
		sqLiteDatabase.close();
		return items;
	}

	public synchronized void clearAll() {
		AppUtils.logMessage(null, "MapInfoDao -- clear");
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		// Removes every row but keeps the table; a failure is logged and the database is still
		// closed.
		String sql = "delete from mapinfo";
		AppUtils.logMessage(null, "Sql:" + sql);
		try {
			sqLiteDatabase.execSQL(sql);
		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			sqLiteDatabase.close();
		}
	}

	public synchronized void saveAll(JsonSearchConvertItem[] searchData) {
		AppUtils.logMessage(null, "MapInfoDao -- saveSearchData");
		// beginTransaction can return null, and then nothing is saved.
		SQLiteDatabase db = beginTransaction();
		if(db != null) {
			for (JsonSearchConvertItem item : searchData) {
				String insert = "insert into mapinfo values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// String.valueOf turns a null name into the text "null" rather than binding SQL
				// NULL.
				Object[] values = new Object[]{item.x,
						item.y, item.type, item.dorf1MapIndex, item.tribe, item.population, item.u, item.d,
						item.a, item.resBonus[0], item.resBonus[1], item.resBonus[2], item.resBonus[3],
						String.valueOf(item.villageName), String.valueOf(item.player), String.valueOf(item.alliance)};
				// A failed row is logged and skipped, so the rest of the batch is still inserted.
				try {
					db.execSQL(insert, values);
				} catch (Exception e) {
					AppUtils.logException(e);
				}
			}
			endTransaction(db);
			db.close();
			AppUtils.logMessage(null, "save DB end.");
		}
	}

	public synchronized void loadNearby(ArrayList<JsonSearchConvertItem> result, int centerX, int centerY) {
		// Reads every row, nearest to (centerX, centerY) first, and relies on select * returning
		// columns in the order saveAll inserts them.
		String select = "select * from mapinfo order by (xpos - %d) * (xpos - %d) + (ypos - %d) * (ypos - %d)";
		String strSelect = String.format(Locale.US, select, centerX, centerX, centerY, centerY);
		AppUtils.logMessage(null, "MapInfoDao -- saveSearchData");
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(strSelect, null);
		while (cursor.moveToNext()) {
			JsonSearchConvertItem item = new JsonSearchConvertItem();
			item.x = cursor.getInt(0);
			item.y = cursor.getInt(1);
			item.type = cursor.getInt(2);
			item.dorf1MapIndex = cursor.getInt(3);
			item.tribe = cursor.getInt(4);
			item.population = cursor.getInt(5);
			item.u = cursor.getInt(6);
			item.d = cursor.getInt(7);
			item.a = cursor.getInt(8);
			item.resBonus[0] = cursor.getInt(9);
			item.resBonus[1] = cursor.getInt(10);
			item.resBonus[2] = cursor.getInt(11);
			item.resBonus[3] = cursor.getInt(12);
			item.villageName = cursor.getString(13);
			item.player = cursor.getString(14);
			item.alliance = cursor.getString(15);
			// Rows are appended, and the list is not cleared first.
			result.add(item);
		}
		cursor.close();
		db.close();
	}
}
