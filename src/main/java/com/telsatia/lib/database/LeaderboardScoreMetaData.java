/*
 * Holds the provider authority, table names, column names, MIME types and SQL statements shared by
 * the provider, the cache update service and the database helper. One column list is reused for
 * the default, global and top-10 tables. All three therefore have identical schemas, and rows can
 * be written to any of them with the same keys.
 */
package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class LeaderboardScoreMetaData {
	
	/**
	 * Host part of CONTENT_URI and of every URI the provider's matcher accepts.
	 */
	public static final String AUTHORITY = "com.telsatia.provider.LeaderboardScoreDataProvider";
	
	private LeaderboardScoreMetaData() {}
	
	
    /**
     * Implements BaseColumns for the _ID column name that the provider's single-row URIs use.
     */
    public static final class LeaderboardScoreTableMetaData implements BaseColumns {
    	private LeaderboardScoreTableMetaData() {};
    	
    	public static final String TABLE_NAME = "leaderboard_scores";

    	/**
    	 * Same string as TABLE_NAME, so the friends and default leaderboards address one table.
    	 */
    	public static final String TABLE_NAME_FRIENDS = "leaderboard_scores";
    	public static final String TABLE_NAME_GLOBAL = "leaderboard_scores_global";
    	public static final String TABLE_NAME_TOP10 = "leaderboard_scores_top10";

    	/**
    	 * Only the default table has a content URI; appending a row id gives the single-row form.
    	 */
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    	
    	public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-leaderboard-score";
    	public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-leaderboard-score";
    	
    	/**
    	 * Used by the provider's query when no sort order is given.
    	 */
    	public static final String DEFAULT_SORT_ORDER = LeaderboardScoreTableMetaData.SCORE + " DESC";
    	
    	
    	public static final String CREATED_TIME 	= "created_time";
    	public static final String MODIFIED_TIME 	= "modifieded_time";
    	public static final String SERVER_TIME		= "server_time";
    	public static final String YOINK_ID 		= "yoink_id";
    	public static final String PLAY_ID 			= "play_id";
    	public static final String NICK_NAME 		= "nick_name";
    	public static final String LAST_NAME 		= "last_name";
    	public static final String FIRST_NAME 		= "first_name";
    	public static final String SCORE 			= "score";
    	public static final String APP_ID 			= "app_id";
    	public static final String LEADERBOARD_TYPE	= "leaderboard_type";
    	public static final String GLOBAL_RANK 		= "global_rank";
    	public static final String FRIEND_RANK 		= "friend_rank";
    	public static final String PHOTO_1 			= "photo_1";
    	public static final String PHOTO_2 			= "photo_2";
    	
    	/**
    	 * Begins with a space and an opening parenthesis so it can follow "CREATE TABLE name". For
    	 * example, SQL_CREATE_TABLE reads "CREATE TABLE leaderboard_scores (_id INTEGER PRIMARY
    	 * KEY,created_time LONG,...);".
    	 */
    	private static final String LEADERBOARD_TABLE_COLUMNS = 
    			" (_id INTEGER PRIMARY KEY," + 
    			CREATED_TIME + " LONG," +
    			MODIFIED_TIME + " LONG," +
    			SERVER_TIME + " LONG," +
    			YOINK_ID + " INTEGER," +
    			PLAY_ID + " TEXT," +
    			NICK_NAME + " TEXT," +
    			LAST_NAME + " TEXT," +
    			FIRST_NAME + " TEXT," +
    			SCORE + " LONG," +
    			APP_ID + " INTEGER," +
    			LEADERBOARD_TYPE + " INTEGER," +
    			GLOBAL_RANK + " LONG," +
    			FRIEND_RANK + " LONG," +
    			PHOTO_1 + " TEXT,"+
    			PHOTO_2 + " TEXT)";
        
        /**
         * Each table gets its own CREATE and DROP pair built from the same column list.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + LEADERBOARD_TABLE_COLUMNS + ";";
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        
        public static final String SQL_CREATE_TABLE_GLOBAL = "CREATE TABLE " + TABLE_NAME_GLOBAL + LEADERBOARD_TABLE_COLUMNS + ";";
        public static final String SQL_DROP_TABLE_GLOBAL = "DROP TABLE IF EXISTS " + TABLE_NAME_GLOBAL;
        
        public static final String SQL_CREATE_TABLE_TOP10 = "CREATE TABLE " + TABLE_NAME_TOP10 + LEADERBOARD_TABLE_COLUMNS + ";";
        public static final String SQL_DROP_TABLE_TOP10 = "DROP TABLE IF EXISTS " + TABLE_NAME_TOP10;
    }
}
