/*
 * Same pattern as the report helper for the x_world and pop_count tables: created if missing,
 * dropped and recreated empty on a version change.
 */
package com.taldavik.trbuilder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldavik.wxlib.FileLogger;

public class WorldDatabaseHelper extends SQLiteOpenHelper{
    private String sql;

    WorldDatabaseHelper(Context context, String name)
    {
        // Stored under the logger's directory at schema version 2.
        super(context, (new FileLogger(context)).getDirPath() + "/" + name, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // x_world has no primary key, so duplicate rows are accepted.
        sql = "create table if not exists x_world (id integer, x integer,y integer, tribe integer," +
                "village_id integer, village_name char(48), " +
                "account_id integer, account_name char(48), " +
                "alliance_Id integer , alliance_name char(48), " +
                "population integer, time integer)";
        db.execSQL(sql);
        // pop_count holds account_id, population and time rows, also without a key.
        sql = "create table if not exists pop_count (account_id integer, population integer, time integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every stored row is lost on upgrade.
        sql = "drop table if exists x_world";
        db.execSQL(sql);
        sql = "drop table if exists pop_count";
        db.execSQL(sql);
        onCreate(db);

    }
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);

    }
}
