package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

// ~ Used for the structure: _id created_time modifieded_time tag value type
public class AppDataMetaData {
	/**
	 * Must match the authority the provider for this table is registered under, or CONTENT_URI
	 * will not resolve.
	 */
	public static final String AUTHORITY = "com.telsatia.provider.AppDataProvider";

	private AppDataMetaData() {
		// make this utility class unable to instance
	}

	public static final class AppDataTableMetaData implements BaseColumns {
		public static final String TABLE_NAME = "app_data";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		// The MIME type of {@link #CONTENT_URI} providing a directory.
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-data";

		// The MIME type of a {@link #CONTENT_URI} sub-directory, single entry.
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-data";

		/**
		 * The misspelled column name is the real name in the schema, so renaming the constant
		 * alone breaks existing databases.
		 */
		public static final String DEFAULT_SORT_ORDER = "modifieded_time DESC";

		public static final String CREATED_TIME = "created_time";
		public static final String MODIFIED_TIME = "modifieded_time";
		public static final String TAG = "tag";
		public static final String VALUE = "value";
		public static final String TYPE = "type";

		/**
		 * Times are stored as epoch milliseconds; changing this schema needs a drop and recreate,
		 * since there is no migration here.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID
				+ " INTEGER PRIMARY KEY," + CREATED_TIME + " LONG," + MODIFIED_TIME + " LONG," + TAG
				+ " TEXT," + VALUE + " TEXT," + TYPE + " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

		private AppDataTableMetaData() {
			// make this inner class unable to instance
		}
	}
}
