/*
 * Creates the report and mapinfo tables of a per-name SQLite file and, on any version change,
 * recreates them empty.
 */
package com.taldavik.trbuilder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldavik.wxlib.FileLogger;

public class ReportDatabaseHelper extends SQLiteOpenHelper{
    /**
     * Scratch holder for the statement being run.
     */
    private String sql;

    ReportDatabaseHelper(Context context, String name)
    {
        // The file sits under the logger's directory; schema version 2 means a file with a lower
        // stored version goes through onUpgrade.
        super(context, (new FileLogger(context)).getDirPath() + "/" + name, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // If-not-exists leaves existing tables untouched; report is keyed on id and has t1 to t10
        // plus t_hero, a matching l set, and resource columns.
        sql = "create table if not exists report (id int PRIMARY KEY NOT NULL, title char(128),time integer, timestamp char(32)," +
                "att_vid integer, att_uid integer, def_vid integer, def_uid integer, def_x integer, def_y integer," +
                "t1 integer, t2 integer, t3 integer, t4 integer, t5 integer, t6 integer, t7 integer, t8 integer, t9 integer, t10 integer, t_hero integer," +
                "l1 integer, l2 integer, l3 integer, l4 integer, l5 integer, l6 integer, l7 integer, l8 integer, l9 integer, l10 integer, l_hero integer," +
                "wood integer, clay integer, iron integer, crop integer, get integer, carry integer)";
        db.execSQL(sql);
        sql = "create table  if not exists mapinfo (xpos integer, ypos integer,unitStyle integer, valleyType integer, tribe integer, population integer," +
                "userId integer, villageId integer, allianceId integer," +
                "wood integer, clay integer, iron integer, crop integer," +
                "villageName char(32), playerName char(32), allianceName char(32))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops both tables, losing every row, and rebuilds them through onCreate; oldVersion and
        // newVersion are not consulted.
        sql = "drop table if exists report";
        db.execSQL(sql);
        sql = "drop table if exists mapinfo";
        db.execSQL(sql);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }
}
