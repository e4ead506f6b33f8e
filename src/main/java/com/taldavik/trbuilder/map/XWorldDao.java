package com.taldavik.trbuilder.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldavik.trbuilder.data.JsonSearchConvertItem;
import com.taldavik.trbuilder.db.DatabaseHelper;
import com.taldavik.trbuilder.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The public map of one server, kept in <server_with_underscores>.db: table x_world holds the
 * last downloaded map and pop_count the population of every account at each download.
 */
public class XWorldDao extends DatabaseHelper {
	public XWorldDao(String server) {
		super(server.replace('.', '_') + ".db", true);
	}

	/**
	 * Loads the INSERT rows of a downloaded map.sql into x_world, replacing the old map, and adds
	 * each account's population to pop_count. Returns false when the file holds no row.
	 */
	public synchronized boolean saveWorldData(String path) {
		AppUtils.logMessage(null, "XWorldDao -- saveWorldData " + path);
		long time = System.currentTimeMillis() / 1000L;
		ArrayList<Object[]> rows = new ArrayList<>();
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Object[] values = parseRow(line, time);
				if (values != null) {
					rows.add(values);
				}
			}
		} catch (IOException e) {
			AppUtils.logException(e);
			return false;
		}
		if (rows.size() == 0) {
			return false;
		}
		SQLiteDatabase db = beginTransaction();
		if (db == null) {
			return false;
		}
		db.execSQL("delete from x_world");
		for (Object[] values : rows) {
			db.execSQL("insert into x_world values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
		}
		db.execSQL("insert into pop_count select account_id, sum(population), ? from x_world group by account_id", new Object[]{time});
		endTransaction(db);
		AppUtils.logMessage(null, "XWorldDao -- rows " + rows.size());
		return true;
	}

	/**
	 * Reads "INSERT INTO `x_world` VALUES (id,x,y,tribe,vid,'village',uid,'player',aid,'alliance',population...);"
	 * into the twelve x_world columns, the last being time. Values after the eleventh are left out.
	 */
	private static Object[] parseRow(String line, long time) {
		String upper = line.toUpperCase(Locale.ENGLISH);
		int start = upper.indexOf("VALUES");
		if (!upper.trim().startsWith("INSERT") || start < 0 || (start = line.indexOf('(', start)) < 0) {
			return null;
		}
		ArrayList<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		boolean closed = false;
		for (int i = start + 1; i < line.length() && !closed; i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '\\' && i + 1 < line.length()) {
					field.append(line.charAt(++i));
				} else if (c == '\'' && i + 1 < line.length() && line.charAt(i + 1) == '\'') {
					field.append(c);
					i++;
				} else if (c == '\'') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '\'') {
				quoted = true;
				wasQuoted = true;
			} else if (c == ',' || c == ')') {
				String value = field.toString().trim();
				fields.add(!wasQuoted && value.equalsIgnoreCase("NULL") ? null : value);
				field.setLength(0);
				wasQuoted = false;
				closed = c == ')';
			} else {
				field.append(c);
			}
		}
		if (!closed || fields.size() < 11) {
			return null;
		}
		try {
			return new Object[]{toInt(fields.get(0)), toInt(fields.get(1)), toInt(fields.get(2)), toInt(fields.get(3)),
					toInt(fields.get(4)), fields.get(5), toInt(fields.get(6)), fields.get(7),
					toInt(fields.get(8)), fields.get(9), toInt(fields.get(10)), time};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int toInt(String value) {
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * Returns null when the village is not on the map.
	 */
	public synchronized JsonSearchConvertItem getItemByVillageId(int villageId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select x, y, tribe, population, village_name, account_name, alliance_name from x_world where village_id = ?",
				new String[]{String.valueOf(villageId)});
		JsonSearchConvertItem item = null;
		if (cursor.moveToNext()) {
			item = new JsonSearchConvertItem();
			item.type = 1;
			item.x = cursor.getInt(0);
			item.y = cursor.getInt(1);
			item.tribe = cursor.getInt(2);
			item.population = cursor.getInt(3);
			item.villageName = cursor.getString(4);
			item.player = cursor.getString(5);
			item.alliance = cursor.getString(6);
		}
		cursor.close();
		db.close();
		return item;
	}

	/**
	 * sql must select the x and y columns of x_world.
	 */
	public synchronized ArrayList<VillageRecord> getItems(String sql) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<VillageRecord> items = new ArrayList<>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			items.add(new VillageRecord(cursor.getInt(cursor.getColumnIndex("x")), cursor.getInt(cursor.getColumnIndex("y"))));
		}
		cursor.close();
		db.close();
		return items;
	}

	/**
	 * id is the number of downloads kept in pop_count; start and end are the first and last of
	 * them, in seconds. All three are 0 before the first download.
	 */
	public synchronized Span getMapCacheInfo() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(distinct time), min(time), max(time) from pop_count", null);
		Span span = new Span(0, 0, 0);
		if (cursor.moveToNext()) {
			span = new Span(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
		}
		cursor.close();
		db.close();
		return span;
	}

	/**
	 * sql selects total_pop, change and the x_world columns, one row per village.
	 */
	public synchronized ArrayList<InactiveInfo> getInactiveInfo(String sql) {
		AppUtils.logMessage(null, "XWorldDao -- getInactiveInfo");
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<InactiveInfo> infos = new ArrayList<>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			InactiveInfo info = new InactiveInfo();
			info.totalPop = cursor.getInt(cursor.getColumnIndex("total_pop"));
			info.popChange = cursor.getInt(cursor.getColumnIndex("change"));
			info.accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
			info.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
			info.allianceName = cursor.getString(cursor.getColumnIndex("alliance_name"));
			info.tribe = cursor.getInt(cursor.getColumnIndex("tribe"));
			info.villageName = cursor.getString(cursor.getColumnIndex("village_name"));
			info.x = cursor.getInt(cursor.getColumnIndex("x"));
			info.y = cursor.getInt(cursor.getColumnIndex("y"));
			info.population = cursor.getInt(cursor.getColumnIndex("population"));
			infos.add(info);
		}
		cursor.close();
		db.close();
		return infos;
	}
}
