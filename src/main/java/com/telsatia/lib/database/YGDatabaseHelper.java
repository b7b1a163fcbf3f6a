/*
 * Creates and upgrades the SQLite database named yg_app at schema version 2 through
 * SQLiteOpenHelper. The helper calls onCreate for a new database file and onUpgrade when the
 * stored version is lower. onCreate builds the three leaderboard tables from the shared meta data,
 * plus the feeds, app_data, app_log and app_log_cached tables defined inline.
 */
package com.telsatia.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;

public class YGDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, passing the stored old
	 * version and this value.
	 */
	public static final int DATABASE_VERSION = 2;
	
	public static final String DATABASE_NAME = "yg_app";
	
	protected Context mContext = null;

	public YGDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public YGDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
        db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE);
        db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE_GLOBAL);
        db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE_TOP10);
        
        db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY,created_time LONG,modifieded_time LONG,server_time LONG,feed_id TEXT,type TEXT,photo_url TEXT,message TEXT,params TEXT);");
        
        db.execSQL("CREATE TABLE app_data (_id INTEGER PRIMARY KEY,created_time LONG,modifieded_time LONG,tag TEXT,value TEXT,type TEXT);");
        
        db.execSQL("CREATE TABLE app_log (_id INTEGER PRIMARY KEY,created_time LONG,tag TEXT,value TEXT);");
        
        db.execSQL("CREATE TABLE app_log_cached (_id INTEGER PRIMARY KEY,created_time LONG,status INTEGER,json TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
		
		// The drop-and-recreate path runs only when the target version is 1. It drops the default
		// leaderboard table and the four inline tables, then calls onCreate.
		if (newVersion == 1) {
		
			db.execSQL(LeaderboardScoreTableMetaData.SQL_DROP_TABLE);
			db.execSQL("DROP TABLE IF EXISTS feeds");
			db.execSQL("DROP TABLE IF EXISTS app_data");
			db.execSQL("DROP TABLE IF EXISTS app_log");
			
			db.execSQL("DROP TABLE IF EXISTS app_log_cached");
			
			
			onCreate(db);
		}
		
		// Moving from version 1 to a later version keeps the existing tables and their data, and
		// only adds the global and top-10 tables.
		if (oldVersion == 1 && newVersion > 1) {
			
	        db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE_GLOBAL);
	        db.execSQL(LeaderboardScoreTableMetaData.SQL_CREATE_TABLE_TOP10);
		}
	}

}
