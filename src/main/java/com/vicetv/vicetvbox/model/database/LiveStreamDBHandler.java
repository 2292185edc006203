/*
 * Keeps the EPG data in a SQLite database with two tables: epg_sources, one URL per row, and epg,
 * one programme per row tagged with the id of its source. SQLiteOpenHelper opens the file lazily,
 * calls onCreate on first open and onUpgrade when DATABASE_VERSION rises. getEpgSources reads the
 * sources in id order, and addProgrammes writes a whole batch in one transaction.
 */
package com.vicetv.vicetvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vicetv.vicetvbox.model.pojo.XMLTVProgrammePojo;

import java.util.ArrayList;

/**
 * The EPG database: one table of EPG sources and one of the programmes parsed from them.
 */
public class LiveStreamDBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "iptv_live_streams.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops both
     * tables and so loses every stored source and programme.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EPG_SOURCES = "epg_sources";
    private static final String TABLE_EPG = "epg";

    public LiveStreamDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EPG_SOURCES
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
        // source_id is TEXT with no foreign key to epg_sources.id, so it holds the source id as a
        // string; the parser test compares it with String.valueOf of the inserted row id.
        db.execSQL("CREATE TABLE " + TABLE_EPG + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT, description TEXT, start TEXT, stop TEXT, channel TEXT, source_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPG_SOURCES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPG);
        onCreate(db);
    }

    /**
     * Every stored EPG source, oldest first.
     */
    public ArrayList<EPGSourcesModel> getEpgSources() {
        ArrayList<EPGSourcesModel> sources = new ArrayList<>();
        // Ordering by the autoincrement id gives insertion order, and try-with-resources closes
        // the cursor even if a read throws; an empty table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE_EPG_SOURCES,
                new String[]{"id", "url"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                sources.add(new EPGSourcesModel(cursor.getInt(0), cursor.getString(1)));
            }
        }
        return sources;
    }

    /**
     * Inserts all programmes in one transaction. Returns false, with nothing written, on failure.
     */
    public boolean addProgrammes(ArrayList<XMLTVProgrammePojo> programmes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused, and each pass overwrites all six keys, so no value
            // carries over from the previous programme; a null field is stored as SQL NULL.
            ContentValues values = new ContentValues();
            for (XMLTVProgrammePojo programme : programmes) {
                values.put("title", programme.getTitle());
                values.put("description", programme.getDesc());
                values.put("start", programme.getStart());
                values.put("stop", programme.getStop());
                values.put("channel", programme.getChannel());
                values.put("source_id", programme.getSourceId());
                // Unlike insert, insertOrThrow throws when a row fails, so the catch below sees it
                // and the batch is rolled back.
                db.insertOrThrow(TABLE_EPG, null, values);
            }
            // Without this mark, endTransaction rolls back every row inserted above.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e("LiveStreamDBHandler", "addProgrammes: " + e.getMessage());
            return false;
        } finally {
            // Runs on both paths and commits only if setTransactionSuccessful was reached; an
            // empty list commits nothing and still returns true.
            db.endTransaction();
        }
    }
}
