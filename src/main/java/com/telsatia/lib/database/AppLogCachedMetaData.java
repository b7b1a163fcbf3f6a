package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for a queue of JSON log records whose status tracks submission to the server.
 */
public class AppLogCachedMetaData {
	public static final String AUTHORITY = "com.telsatia.provider.AppLogCachedProvider";

	public static final class AppLogCachedTableMetaData implements BaseColumns {

		public static final String TABLE_NAME = "app_log_cached";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		// The MIME type of {@link #CONTENT_URI} providing a directory.
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-app-log-cached";

		// The MIME type of a {@link #CONTENT_URI} sub-directory, single entry.
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-app-log-cached";

		/**
		 * Oldest first, so cached records are handled in the order they were logged.
		 */
		public static final String DEFAULT_SORT_ORDER = "created_time ASC";

		public static final String CREATED_TIME = "created_time";
		public static final String STATUS = "status";
		public static final String JSON = "json";

		/**
		 * Status values stored in the STATUS column; new rows start at STATUS_NONE.
		 */
		public static final int STATUS_NONE = 0;
		public static final int STATUS_SUBMITTED = 1;
		public static final int STATUS_FAILED = -1;

		public static final String SQL_CREATE_TABLE = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ CREATED_TIME + " LONG," + STATUS + " INTEGER," + JSON
				+ " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		private AppLogCachedTableMetaData() {
			// make this inner class unable to instance
		}
	}

	private AppLogCachedMetaData() {
		// make this utility class unable to instance
	}
}
