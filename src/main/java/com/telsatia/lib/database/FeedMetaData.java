package com.telsatia.lib.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the feeds table served by FeedDataProvider.
 */
public class FeedMetaData {
	public static final String AUTHORITY = "com.telsatia.provider.FeedDataProvider";

	private FeedMetaData() {
		// make this utility class unable to instance
	}

	public static final class FeedTableMetaData implements BaseColumns {
		public static final String TABLE_NAME = "feeds";

		/**
		 * The path is TABLE_NAME, "feeds", as the provider's UriMatcher patterns expect.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/feeds");

		// The MIME type of {@link #CONTENT_URI} providing a directory.
		public static final String CONTENT_TYPE = "vnd.yoinkgames.cursor.dir/vnd.yoinkgames.yg-feed";

		// The MIME type of a {@link #CONTENT_URI} sub-directory, single entry.
		public static final String CONTENT_ITEM_TYPE = "vnd.yoinkgames.cursor.item/vnd.yoinkgames.yg-feed";

		/**
		 * Newest server time first.
		 */
		public static final String DEFAULT_SORT_ORDER = "server_time DESC";

		public static final String CREATED_TIME = "created_time";
		/**
		 * Keeps the same misspelled column name as the other tables.
		 */
		public static final String MODIFIED_TIME = "modifieded_time";
		public static final String SERVER_TIME = "server_time";
		public static final String FEED_ID = "feed_id";
		public static final String TYPE = "type";
		public static final String PHOTO_URL = "photo_url";
		public static final String MESSAGE = "message";
		public static final String PARAMS = "params";

		/**
		 * FEED_ID is plain text with no uniqueness rule, so the same feed may appear more than
		 * once.
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
				+ CREATED_TIME + " LONG," + MODIFIED_TIME + " LONG,"
				+ SERVER_TIME + " LONG," + FEED_ID + " TEXT," + TYPE
				+ " TEXT," + PHOTO_URL + " TEXT," + MESSAGE + " TEXT,"
				+ PARAMS + " TEXT);";

		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		private FeedTableMetaData() {
			// make this inner class unable to instance
		}
	}
}
