/*
 * Opens a world or report SQLite database by name and brackets work in a transaction:
 * beginTransaction hands out the writable database, and endTransaction commits that same object
 * and closes it once no transaction remains.
 */
package com.taldavik.trbuilder.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldavik.common.AppContext;
import com.taldavik.trbuilder.util.AppUtils;

public class DatabaseHelper {
    protected SQLiteOpenHelper helper = null;

    protected DatabaseHelper(String mapName, boolean world) {
        helper = world ? new WorldDatabaseHelper(AppContext.getContext(), mapName) : new ReportDatabaseHelper(AppContext.getContext(), mapName);
    }

    /**
     * Polls every 10 ms while another thread holds the lock, swallowing interrupts, then begins;
     * returns null if that fails, so callers must check.
     */
    protected SQLiteDatabase beginTransaction() {
        AppUtils.logMessage(null, "BaseDao -- beginTransaction");
        SQLiteDatabase db = helper.getWritableDatabase();
        while (db.isDbLockedByOtherThreads()) {
            AppUtils.logMessage(null, "db is locked by other or current threads! beginTransaction");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            db.beginTransaction();
            return db;
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Commits unconditionally; a null or closed database is ignored and exceptions are only
     * printed.
     */
    protected void endTransaction(SQLiteDatabase db) {
        AppUtils.logMessage(null, "BaseDao -- endTransaction");
        try {
            if (db != null && db.isOpen()) {
                db.setTransactionSuccessful();
                db.endTransaction();
                // A transaction nested in another leaves the database open for the outer one.
                if (!db.inTransaction())
                    db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
