/*
 * Replaces every cached feed row with a given list of feeds on a background thread, then reports
 * the outcome to an optional handler. The caller builds the thread with the application, a handler
 * and the list, then starts it. run() deletes the whole feeds table and inserts each feed inside
 * one transaction, so the table ends up holding either the new list or the old rows. The handler
 * receives a message whose what field is CACHE_UPDATE_SUCCESS or CACHE_UPDATE_FAIL.
 */
package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;
import com.telsatia.lib.model.Feed;

import java.util.ArrayList;

public class FeedCacheUpdateService extends Thread {
	public static final int CACHE_UPDATE_SUCCESS = 0;
	public static final int CACHE_UPDATE_FAIL = -1;

	private SQLiteDatabase mDatabase = null;
	private Handler mHandlerOnListnerThread = null;
	private ArrayList<Feed> mFeeds = null;

	/**
	 * The database handle is fetched here, on the constructing thread; a null feed list is not
	 * rejected here, but it makes addCache throw inside run, which is then reported as a failure.
	 */
	public FeedCacheUpdateService(YGApplication application,
			Handler handlerOnListnerThread, ArrayList<Feed> feeds) {
		if (application == null) {
			throw new IllegalArgumentException("'application' must not null.");
		}

		mFeeds = feeds;
		mDatabase = application.getWritableDatabase();
		mHandlerOnListnerThread = handlerOnListnerThread;
	}

	@Override
	public void run() {
		int result = 0;
		mDatabase.beginTransaction();

		try {
			// delete feeds exist
			deleteCache();

			// add feeds as cache
			result = addCache();
			// addCache returns -1 when an insert fails; the transaction is then left unmarked, so
			// it rolls back.

			if (result >= 0) {
				mDatabase.setTransactionSuccessful();
			}
		} catch (Exception ie) {
			result = CACHE_UPDATE_FAIL;
		} finally {
			mDatabase.endTransaction();
		}

		// notify that update cache finished!
		if (result < 0) {
			onErrorUpdateCache();
		} else {
			onSuccessUpdateCache();
		}
	}

	private int deleteCache() {
		return mDatabase.delete(FeedTableMetaData.TABLE_NAME, null,
				null);
	}

	private int addCache() {
		long insertId = -1;
		int count = 0;
		ContentValues values = new ContentValues();
		
		// The one ContentValues object is reused for every feed; clearing it first keeps no column
		// from the previous feed.
		for (Feed item : mFeeds) {
			values.clear();
			values.put(FeedTableMetaData.FEED_ID, item.getId());
			values.put(FeedTableMetaData.TYPE, item.getFeedAction());
			values.put(FeedTableMetaData.MESSAGE, item.getMessage());
			values.put(FeedTableMetaData.PHOTO_URL, item.getPhotoUrl());
			values.put(FeedTableMetaData.CREATED_TIME, item.getCreatedTime());
			values.put(FeedTableMetaData.MODIFIED_TIME, item.getModifiedTime());
			values.put(FeedTableMetaData.SERVER_TIME, item.getFeededTime());
			values.put(FeedTableMetaData.PARAMS, item.getFeedActionParams());

			insertId = mDatabase.insert(FeedTableMetaData.TABLE_NAME, null,
					values);

			// insert returns -1 on failure, and row ids start at 1, so only a positive id counts
			// as a stored row.
			if ( insertId > 0 ) {
				count++;
			} else {
				count = -1;
				break;
			}
		}

		return count;
	}

	private void onSuccessUpdateCache() {
		// Exceptions while sending are swallowed, so a dead handler cannot break the thread; obj
		// is null, so the receiver learns only the what code.
		if (mHandlerOnListnerThread != null) {
			try {
				Message msg = new Message();
				msg.what = CACHE_UPDATE_SUCCESS;
				msg.obj = null;

				mHandlerOnListnerThread.sendMessage(msg);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private void onErrorUpdateCache() {
		if (mHandlerOnListnerThread != null) {
			try {
				Message msg = new Message();
				msg.what = CACHE_UPDATE_FAIL;
				msg.obj = null;

				mHandlerOnListnerThread.sendMessage(msg);
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
