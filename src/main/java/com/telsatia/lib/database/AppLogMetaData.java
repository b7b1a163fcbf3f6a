package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for tag and value log rows, kept apart from the cached JSON log table.
 */
public class AppLogMetaData {
	public static final String AUTHORITY = "com.telsatia.provider.AppLogProvider";

	public static final class AppLogTableMetaData implements BaseColumns {

		public static final String TABLE_NAME = "app_log";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		// The MIME type of {@link #CONTENT_URI} providing a directory.
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-log";

		// The MIME type of a {@link #CONTENT_URI} sub-directory, single entry.
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-log";

		/**
		 * No direction is given, so SQLite sorts ascending, oldest first.
		 */
		public static final String DEFAULT_SORT_ORDER = "created_time";

		public static final String CREATED_TIME = "created_time";
		public static final String TAG = "tag";
		public static final String VALUE = "value";

		public static final String SQL_CREATE_TABLE = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ CREATED_TIME + " LONG," + TAG + " TEXT," + VALUE + " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		private AppLogTableMetaData() {
			// make this inner class unable to instance
		}
	}

	private AppLogMetaData() {
		// make this utility class unable to instance
	}
}
