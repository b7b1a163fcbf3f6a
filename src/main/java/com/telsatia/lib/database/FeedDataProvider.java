/*
 * Exposes the feeds table of the application's shared SQLite database as a content provider. Each
 * incoming URI is matched either to the whole table or to one row selected by its numeric _id, and
 * any other URI throws IllegalArgumentException. Every operation fetches the database from the
 * YGApplication instance when called rather than holding it. Writes notify the content resolver on
 * the affected URI, and query cursors register for those same notifications, so observers reload
 * after changes.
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
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;

public class FeedDataProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher;

	/**
	 * Codes returned by sUriMatcher: 1 for the table URI, 2 for a single-row URI.
	 */
	private static final int INCOMING_FEED_COLLECTION_URI_INDICATOR = 1;
	private static final int INCOMING_SINGLE_FEED_URI_INDICATOR = 2;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// The paths match "feeds", the table name, as FeedTableMetaData.CONTENT_URI does.
		sUriMatcher.addURI(FeedMetaData.AUTHORITY, FeedTableMetaData.TABLE_NAME,
				INCOMING_FEED_COLLECTION_URI_INDICATOR);
		// The "#" wildcard matches only a numeric segment, so the id later read from the path is
		// always digits.
		sUriMatcher.addURI(FeedMetaData.AUTHORITY, FeedTableMetaData.TABLE_NAME + "/#",
				INCOMING_SINGLE_FEED_URI_INDICATOR);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String ref = "";

		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			ref = FeedTableMetaData.CONTENT_TYPE;
			break;
		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			ref = FeedTableMetaData.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return ref;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Assumes the provider's application context is the YGApplication instance.
		SQLiteDatabase db = ((YGApplication) getContext().getApplicationContext()).getWritableDatabase();

		int count = -1;
		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			count = db.delete(FeedTableMetaData.TABLE_NAME, where, whereArgs);
			break;

		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			String rowId = uri.getPathSegments().get(1);

			count = db.delete(
					FeedTableMetaData.TABLE_NAME,
					FeedTableMetaData._ID
							+ "="
							+ rowId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Rows can be inserted only through the table URI, never through a single-row URI.
		if (sUriMatcher.match(uri) != INCOMING_FEED_COLLECTION_URI_INDICATOR) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Make sure that the time fields are set
		if (!initialValues.containsKey(FeedTableMetaData.CREATED_TIME)) {
			long now = System.currentTimeMillis();

			initialValues.put(FeedTableMetaData.CREATED_TIME, now);
			initialValues.put(FeedTableMetaData.MODIFIED_TIME, now);
		} else {
			initialValues.put(FeedTableMetaData.MODIFIED_TIME, initialValues.getAsLong(FeedTableMetaData.CREATED_TIME));
		}

		SQLiteDatabase db = ((YGApplication) getContext().getApplicationContext()).getWritableDatabase();
		long rowId = db.insert(FeedTableMetaData.TABLE_NAME, null, initialValues);

		// insert returns -1 on failure, which falls through to the SQLException; on success the
		// new row's URI is notified and returned.
		if (rowId > 0) {
			Uri insertedLocationUri = ContentUris.withAppendedId(
					FeedTableMetaData.CONTENT_URI, rowId);

			getContext().getContentResolver().notifyChange(
					insertedLocationUri, null);
			return insertedLocationUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			qb.setTables(FeedTableMetaData.TABLE_NAME);
			// A null projection map passes the requested column names through unchanged.
			qb.setProjectionMap(null);

			break;

		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			qb.setTables(FeedTableMetaData.TABLE_NAME);
			qb.setProjectionMap(null);
			// SQLiteQueryBuilder joins this id condition with the caller's selection using AND.
			qb.appendWhere(FeedTableMetaData._ID + "=" + uri.getPathSegments().get(1));

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// A null or empty sort order falls back to newest server_time first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = FeedTableMetaData.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = ((YGApplication) getContext().getApplicationContext()).getReadableDatabase();

		Cursor cur = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registering the request URI lets the cursor hear the notifyChange calls made by insert,
		// update and delete.
		cur.setNotificationUri(getContext().getContentResolver(), uri);

		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = ((YGApplication) getContext().getApplicationContext()).getWritableDatabase();

		int count = -1;
		switch (sUriMatcher.match(uri)) {
		case INCOMING_FEED_COLLECTION_URI_INDICATOR:
			count = db.update(FeedTableMetaData.TABLE_NAME, values,
					where, whereArgs);
			break;

		case INCOMING_SINGLE_FEED_URI_INDICATOR:
			String rowId = uri.getPathSegments().get(1);

			// The caller's where clause is wrapped in parentheses so its own OR terms cannot
			// escape the _id restriction.
			count = db.update(
					FeedTableMetaData.TABLE_NAME,
					values,
					FeedTableMetaData._ID
							+ "="
							+ rowId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As with delete, the notification is sent whatever the returned count is.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
