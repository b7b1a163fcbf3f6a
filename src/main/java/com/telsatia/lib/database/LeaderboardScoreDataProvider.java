/*
 * Exposes the leaderboard_scores table through a ContentProvider that accepts two URI shapes: the
 * whole table, and one row addressed by its _id. Every operation gets the database from the
 * application object on each call instead of keeping one from onCreate. Changes notify observers
 * of the affected URI, so cursors returned by query can refresh. Only the default table is
 * reachable; the global and top-10 tables share its columns but have no URIs here.
 */
package com.telsatia.lib.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.telsatia.lib.app.YGApplication;

public class LeaderboardScoreDataProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher;
    
    private static final int INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR = 1;

    private static final int INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR = 2;
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        
        sUriMatcher.addURI(LeaderboardScoreMetaData.AUTHORITY, LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME, INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR);
        
        sUriMatcher.addURI(LeaderboardScoreMetaData.AUTHORITY, LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME + "/#", INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR);
    }

	@Override
	public boolean onCreate() {
		// Nothing to set up, because the database is fetched on each call.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Returns CONTENT_TYPE for the collection URI and CONTENT_ITEM_TYPE for a single-row URI.
		switch (sUriMatcher.match(uri)) {
        
			case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
	            return LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_TYPE;
			
			case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
	            return LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_ITEM_TYPE;
			
			default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// The application context is cast to YGApplication, so the provider must run in a process
		// whose application is YGApplication; otherwise a ClassCastException is thrown.
		YGApplication appl = (YGApplication)getContext().getApplicationContext();
	    SQLiteDatabase db = appl.getWritableDatabase();
	    int count;
	    switch (sUriMatcher.match(uri)) {
	    
	    case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
	        count = db.delete(
	        		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME,
	        		where,
	        		whereArgs
	        		);
	        break;

	    case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
	        // Path segment 0 is the table name and segment 1 is the row id, which the matcher has
	        // already required to be numeric.
	        String rowId = uri.getPathSegments().get(1);

	        // The caller's where clause is wrapped in parentheses and ANDed with the id. For
	        // example, .../leaderboard_scores/7 with "score > 10" becomes "_id=7 AND (score >
	        // 10)". whereArgs bind only the placeholders inside that clause.
	        count = db.delete(
	        		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME,
	        		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData._ID + "=" + rowId
	                        + (!TextUtils.isEmpty(where) ? (" AND (" + where + ')') : ""),
	                whereArgs
	                );
	        break;

	    default:
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // Notifies even when no row was deleted.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Validate the requested uri
	    if (sUriMatcher.match(uri) != INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR) {
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // Make sure that the time fields are set
	    if (!values.containsKey(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME)) {
	    	long time = System.currentTimeMillis();
	    	
	        values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME, time);
	        values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.MODIFIED_TIME, time);
	    }
	    else {
	    	Long time = values.getAsLong(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME);
	    	
	    	values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.MODIFIED_TIME, time);
	    }
	    
	    YGApplication appl = (YGApplication)getContext().getApplicationContext();
	    SQLiteDatabase db = appl.getWritableDatabase();

	    long rowId = db.insert(
	    		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME,
	            null,
	            values
	            );
	    if (rowId > 0) {
	        Uri insertedLocationUri = ContentUris.withAppendedId(
	        		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CONTENT_URI,
	                rowId
	                );
	        
	        getContext().getContentResolver().notifyChange(insertedLocationUri, null);
	        
	        return insertedLocationUri;
	    }
	    throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		    switch (sUriMatcher.match(uri)) {
		        case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
		            qb.setTables(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME);
		            // A null projection map passes the requested column names through unchanged.
		            qb.setProjectionMap(null);
		            break;

		        case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
		        	qb.setTables(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME);
		            qb.setProjectionMap(null);
		            // The builder combines this id condition with any caller selection, so a row
		            // must satisfy both.
		            qb.appendWhere(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData._ID + "=" + uri.getPathSegments().get(1));
		            break;

		        default:
		            throw new IllegalArgumentException("Unknown URI " + uri);
		    }

		    // If no sort order is specified use the default
		    String orderBy;
		    // Both null and "" fall back to DEFAULT_SORT_ORDER, which puts the highest score
		    // first.
		    if (TextUtils.isEmpty(sortOrder)) {
		        orderBy = LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.DEFAULT_SORT_ORDER;
		    } else {
		        orderBy = sortOrder;
		    }

		    YGApplication appl = (YGApplication)getContext().getApplicationContext();
		    // Queries use the readable database, while delete, insert and update use the writable
		    // one.
		    SQLiteDatabase db = appl.getReadableDatabase();

		    Cursor c = qb.query(
		            db,            	// The database to query
		            projection,    	// The columns to return from the query
		            selection,     	// The columns for the where clause
		            selectionArgs,    	// The values for the where clause
		            null,         	// don't group the rows
		            null,          	// don't filter by row groups
		            orderBy        	// The sort order
		    );
		    
		    // Tell the cursor what uri to watch, so it knows when its source data changes
		    c.setNotificationUri(getContext().getContentResolver(), uri);
		    return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Works like delete: the collection URI updates every row matching where, and a single-row
		// URI limits the update to that _id. Notification fires even when no row changed.
		YGApplication appl = (YGApplication)getContext().getApplicationContext();
	    SQLiteDatabase db = appl.getWritableDatabase();
	    int count;
	    switch (sUriMatcher.match(uri)) {
	        case INCOMING_LEADERBOARD_SCORE_COLLECTION_URI_INDICATOR:
	            count = db.update(
	            		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME,
	                    values,
	                    where,
	                    whereArgs
	                    );
	            break;
	            
	        case INCOMING_SINGLE_LEADERBOARD_SCORE_URI_INDICATOR:
	            String rowId = uri.getPathSegments().get(1);
	        
	            count = db.update(
	            		LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME,
	                    values,
	                    LeaderboardScoreMetaData.LeaderboardScoreTableMetaData._ID + "=" + rowId
	                            + (!TextUtils.isEmpty(where) ? (" AND (" + where + ')') : ""),
	                    whereArgs
	                    );
	            break;

	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}
}
