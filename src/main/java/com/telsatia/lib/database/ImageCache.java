package com.telsatia.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

/**
 * A SQLite based image cache. There will be one table for each cache.
 * 
 * The metadata table is structured <br/>
 * <ul>
 * <li>
 * key:<i>The unique identifying key assigned.</i></li>
 * <li>
 * pinned:<i>Is this item pinned or can it be evicted. 1 means pinned, 0 means
 * it can be evicted</i></li>
 * <li>
 * last_use_time:<i>Last use time. Milis elapsed from the epoch.</li>
 * <li>
 * size:<i>Size of the data blob.</i></li>
 * <li>
 * data:<i>Blob holding the actual data</i></li>
 * </ul>
 * 
 */
public class ImageCache {

	private static final String DATABASE_NAME = "image_cache";
	private static final int DATABASE_VERSION = 1;

	private static final String KEY_COLUMN = "key";
	private static final String PINNED_COLUMN = "pinned";
	private static final String LAST_USE_TIME_COLUMN = "last_use_time";
	private static final String SIZE_COLUMN = "size";
	private static final String DATA_COLUMN = "data";

	// how much below the max cache size to go if the cache reaches/exceeds the
	// limit
	private static final double EVICTION_MULTIPLIER = 0.75;

	private Context mContext;
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	/**
	 * Max size allowed on the disk
	 */
	private int mMaxSizeOnDisk;

	/**
	 * Name of the table
	 */
	private String mTableName;

	/**
	 * Create a new Image Cache with the given name and size.
	 * 
	 * @param context
	 *            The context in which this object is used under.
	 * @param cacheName
	 *            Name of the cache. Name should be unique.
	 * @param maxSizeOnDisk
	 *            Maximum size of this cache on the disk in Bytes.
	 * @throws IllegalArgumentException
	 *             if the cacheName is null or empty
	 */
	public ImageCache(Context context, String cacheName, int maxSizeOnDisk)
			throws IllegalArgumentException {

		// The name is used directly as an SQL table name, so it must be a valid identifier.
		if ((null == cacheName) || ("".equals(cacheName))) {
			throw new IllegalArgumentException(
					"The argument 'cacheName' cannot be null");
		}

		mContext = context;
		mTableName = cacheName;
		mMaxSizeOnDisk = maxSizeOnDisk;
	}

	/**
	 * Must be called before any other method; until then mDatabase is null.
	 */
	public ImageCache open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(mContext, mTableName);

		mDatabase = mDatabaseHelper.getWritableDatabase();

		return this;
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public void addItem(byte[] item, String key, boolean pinned) {
		// if the key or item is null or the item is too large for the
		// cache return
		if ((null == key) || (null == item)
				|| (item.length > (mMaxSizeOnDisk * EVICTION_MULTIPLIER))) {
			return;
		}

		// first delete an existing entry if one exists
		removeItemForKey(key);

		Date currentTime = new Date();

		ContentValues newEntry = new ContentValues();
		newEntry.put(KEY_COLUMN, key);
		// The boolean is stored as 1 or 0, which the eviction query matches as "0".
		newEntry.put(PINNED_COLUMN, pinned);
		newEntry.put(LAST_USE_TIME_COLUMN, currentTime.getTime());
		newEntry.put(SIZE_COLUMN, item.length);
		newEntry.put(DATA_COLUMN, item);

		mDatabase.insert(mTableName, null, newEntry);

		// evict to size
		evictToSize();
	}

	/**
	 * @param key
	 *            the key assigned while adding the item
	 * @return the item identified by key or null if the key dont map to any
	 *         item
	 */
	public byte[] getItemForKey(String key) {
		byte[] item = null;
		if (null != key) {
			// The lookup also refreshes the last use time, so a read counts as a use for LRU
			// eviction.
			Cursor cursor = mDatabase.query(false, mTableName,
					new String[] { DATA_COLUMN }, getWhereClause(KEY_COLUMN,
							key), null, null, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					item = cursor.getBlob(0);

					// update the last access time
					Date currentTime = new Date();
					ContentValues updatedValues = new ContentValues();
					updatedValues.put(LAST_USE_TIME_COLUMN, currentTime
							.getTime());
					mDatabase.update(mTableName, updatedValues, getWhereClause(
							KEY_COLUMN, key), null);
				}
			}
			if (null != cursor) {
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * Check if the assigned key is present in the cache.
	 * 
	 * @param key
	 *            The key
	 * @return true if the assigned cache has a entry with the given key, false
	 *         otherwise.
	 */
	public boolean hasKey(String key) {
		boolean hasKey = false;
		if (null != key) {
			Cursor cursor = mDatabase.query(false, mTableName,
					new String[] { DATA_COLUMN }, getWhereClause(KEY_COLUMN,
							key), null, null, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					hasKey = true;
				}
				cursor.close();
			}
		}

		return hasKey;
	}

	public void removeItemForKey(String key) {
		if (null != key) {
			mDatabase.delete(mTableName,
					getWhereClause(KEY_COLUMN, key), null);
		}
	}

	public void removeAll() {
		mDatabase.delete(mTableName, null, null);
	}

	/**
	 * Quotes are doubled so the value stays inside the SQL string literal.
	 */
	private String getWhereClause(String columnName, String value) {
		value = value.replace("'", "''");
		return columnName + "='" + value + "'";
	}

	/**
	 * Get total size of the cache
	 * 
	 * @return sum of the size of all the items in the cache
	 */
	private int getCurrentSize() {
		int totalSize = 0;
		Cursor cursor = mDatabase.query(false, mTableName,
				new String[] { SIZE_COLUMN }, null, null, null, null, null,
				null);
		if ((null != cursor) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();

			do {
				totalSize += cursor.getInt(0);
			} while (cursor.moveToNext());
		}

		if (null != cursor) {
			cursor.close();
		}

		return totalSize;
	}

	/**
	 * If the cache exceeds its max size, evict unpinned elements, least
	 * recently used first, until it is down to the eviction target.
	 */
	private void evictToSize() {
		Cursor sizesCursor = mDatabase.query(false, mTableName, new String[] {
				SIZE_COLUMN, LAST_USE_TIME_COLUMN }, getWhereClause(
				PINNED_COLUMN, "0"), null, null, null, LAST_USE_TIME_COLUMN
				+ " ASC", null);
		if ((null != sizesCursor) && (sizesCursor.getCount() > 0)) {
			int currentSize = getCurrentSize();
			// Eviction starts only once the size goes past the max, and then cuts down to 75
			// percent of it.
			if (currentSize > mMaxSizeOnDisk) {

				int targetSize = (int) (mMaxSizeOnDisk * EVICTION_MULTIPLIER);
				int newSize = currentSize;
				long timestampBeforeWhichToEvict = 0;

				sizesCursor.moveToFirst();
				do {
					// Summing sizes as an int can overflow when there are very many large blobs.
					newSize -= sizesCursor.getInt(0);
					timestampBeforeWhichToEvict = sizesCursor.getLong(1);
				} while ((newSize > targetSize) && sizesCursor.moveToNext());

				// evict
				mDatabase.delete(mTableName, LAST_USE_TIME_COLUMN + " <= "
						+ timestampBeforeWhichToEvict + " AND "
						+ getWhereClause(PINNED_COLUMN, "0"), null);
			}
		}

		if (null != sizesCursor) {
			sizesCursor.close();
		}
	}

	public void drop() {
		mDatabase.execSQL("DROP TABLE IF EXISTS " + mTableName);
	}

	public int getNumItems() {
		int result = 0;
		Cursor numCursor = mDatabase.query(false, mTableName,
				new String[] { KEY_COLUMN }, null, null, null, null, null, null);
		if (null != numCursor) {
			result = numCursor.getCount();
			numCursor.close();
		}

		return result;
	}

	/**
	 * Opens the shared database for a single cache's table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private String mTableName;

		DatabaseHelper(Context context, String tableName) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			mTableName = tableName;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			if (!db.isReadOnly()) {
				createTable(db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(ImageCache.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion
							+ ", which will destroy all old data");

			// Only this helper's table is dropped on upgrade; other caches' tables are left as
			// they are.
			dropTable(db);
			onCreate(db);
		}

		private void createTable(SQLiteDatabase db) {
			String createStmt = "CREATE TABLE IF NOT EXISTS " + mTableName
					+ " (" + KEY_COLUMN + " TEXT PRIMARY KEY, " + PINNED_COLUMN
					+ " INTEGER NOT NULL, " + LAST_USE_TIME_COLUMN
					+ " INTEGER NOT NULL, " + SIZE_COLUMN + " INTEGER NOT NULL, "
					+ DATA_COLUMN + " BLOB NOT NULL)";
			db.execSQL(createStmt);
		}

		private void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + mTableName);
		}
	}
}
