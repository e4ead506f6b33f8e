/*
 * Builds per-village attack summaries from the report table in the same per-server, per-account
 * database file as MapInfoDao. refreshAttacks first fills in defender coordinates that are still
 * 0,0 by looking up the village in x_world. It then sums troop losses and resources for each
 * attacker and defender village pair twice: over all reports and over the last hour. Each result
 * replaces the contents of one of the two lists in the controller's account data.
 */
package com.taldavik.trbuilder.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.AttackInfo;
import com.taldavik.trbuilder.datahandler.Account;
import com.taldavik.trbuilder.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

public class ReportDao extends DatabaseHelper {
	Account account;

	public ReportDao(String server, Account currentAccount) {
		super(server.replace('.', '_') + "_" + currentAccount.name + ".db", false);
		this.account = currentAccount;
	}

	private void fillMissingCoords() {
		// Column 0 is read as the report id and column 6 as the defender village id.
		String select = "select * from report where def_x = 0 and def_y = 0";
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<ReportRef> results = new ArrayList();
		Cursor cursor = db.rawQuery(select, null);
		while (cursor.moveToNext()) {
			int reportId = cursor.getInt(0);
			int villageId = cursor.getInt(6);
			results.add(new ReportRef(reportId, villageId));
		}
		cursor.close();
		if(results.size() > 0) {
			XWorldDao worldDao = new XWorldDao(account.server);
			// One ContentValues serves every update, which works because each pass puts both keys
			// again.
			ContentValues values = new ContentValues();
			for (ReportRef ref : results) {
				String worldSql = "select * from x_world where id = " + ref.villageId;
				ArrayList<VillageRecord> world = worldDao.getItems(worldSql);
				// A village missing from x_world leaves its report at 0,0, and loadAttacks then
				// skips that pair.
				if(world.size() > 0) {
					int x = world.get(0).x;
					int y = world.get(0).y;
					values.put("def_x", x);
					values.put("def_y", y);
					db.update("report", values, "id = ?", new String[]{ref.reportId + ""});
				}
			}
		}
		db.close();
	}

	public synchronized void refreshAttacks(AccountController controller) {
		// Runs first so the sums below see the filled coordinates.
		fillMissingCoords();
		loadAttacks(0, controller.getAccountData().totalAttackInfos);
		// The start time is the current time in seconds minus 3600; at 7200 seconds, only reports
		// with time above 3600 are summed.
		loadAttacks((int) (System.currentTimeMillis() / 1000L - 3600L), controller.getAccountData().timedAttackInfos);
	}

	private void loadAttacks(int start_time, ArrayList<AttackInfo> attackInfos) {
		String select = "select att_vid,def_vid, def_x, def_y, sum(l1),sum(l2),sum(l3),sum(l4),sum(l5),sum(l6),sum(l7),sum(l8),sum(l9),sum(l10),sum(wood), sum(clay),sum(iron),sum(crop) from report where time > %d group by att_vid,def_vid";
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = String.format(Locale.ENGLISH, select, start_time);
		Cursor cursor = db.rawQuery(sql, null);
		attackInfos.clear();
		while (cursor.moveToNext()) {
			AttackInfo attackInfo = new AttackInfo();
			attackInfo.att_vid = cursor.getInt(0);
			attackInfo.def_vid = cursor.getInt(1);
			attackInfo.x = cursor.getInt(2);
			attackInfo.y = cursor.getInt(3);
			if(attackInfo.x == 0 && attackInfo.y == 0) {
				continue;
			}
			// Columns 4 to 13 hold the ten troop-loss sums and 14 to 17 the wood, clay, iron and
			// crop sums.
			for(int i = 0; i < 10; i++) {
				attackInfo.lose_troop[i] = cursor.getLong(i + 4);
			}
			for(int i = 0; i < 4; i++) {
				attackInfo.get_res[i] = cursor.getLong(i + 14);
			}
			attackInfos.add(attackInfo);
		}
		cursor.close();
		db.close();
	}

	class ReportRef {
		int reportId;
		int villageId;

		ReportRef(int reportId, int villageId) {
			this.reportId = reportId;
			this.villageId = villageId;
		}
	}
}
