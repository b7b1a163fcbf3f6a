/*
 * Buffers app log entries in a local SQLite table and uploads them in batches through web-service
 * requests, keeping each uploaded batch in a cache table until the server answers. addLog writes
 * one row on a new thread. postLogs starts one thread that packs every app_log row into a JSON
 * array, copies it to app_log_cached and posts it, and a second thread that re-posts every cached
 * batch whose status is not 1. mRequestQueue maps each request to its cache row; the response
 * callbacks delete that row on success or mark it failed on error. All database work is serialized
 * on mLock.
 */
package com.telsatia.lib.manager;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.AppLogCachedMetaData.AppLogCachedTableMetaData;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGLogManager implements WSRequest.IWSRequestCallback {
	
	private static final int STAY_CHECK_INTERVAL = 30;
	/**
	 * Prefix for row-id where clauses; appending an id gives, for example, "_id=42".
	 */
	private static final String WHERE_COLUMN = "_id="; 
	
	/**
	 * Set by createInstance; getInstance returns null until then, and each later createInstance
	 * replaces it and starts another cached upload.
	 */
	private static YGLogManager mInstance = null;

	private YGApplication mApplication;
	/**
	 * Held around every database access so inserts, batch moves and status updates from the worker
	 * threads never interleave.
	 */
	private Object mLock = new Object();
	/**
	 * Callbacks find a request's cache row only through this map, so a request absent from it is
	 * ignored by them.
	 */
	private ConcurrentHashMap<WSRequest, Long> mRequestQueue = new ConcurrentHashMap<WSRequest, Long>();
	// Requests that the current post thread submitted and that have not been answered yet.
	private ThreadLocal<Integer> mPending = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};
	/**
	 * Stays null when the manifest meta-data lacks the key, and then no nom-market header is sent.
	 */
	private String mMarketPlace = null;
	
	public static void createInstance(YGApplication app) {
		mInstance = new YGLogManager(app);
	}
	
	public static YGLogManager getInstance() {
		return mInstance;
	}
	
	/**
	 * The status reset runs before the first PostCachedLogsTask, so batches an earlier run left at
	 * status 1 are sent by that upload.
	 */
	public YGLogManager(YGApplication app) {
		if (app == null) {
			throw new IllegalArgumentException("The argument 'context' cannot be null");
		}
		
		mApplication = app;
		
		// Setup marketplace
		PackageManager pkgMgr = mApplication.getPackageManager();
		try {
			ApplicationInfo appInfo = pkgMgr.getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				mMarketPlace = appInfo.metaData.getString("com.telsatia.pkginfo.market.type");
			}
		} catch(PackageManager.NameNotFoundException e) {
		}
		
		resetStatusInCaches();
		PostCachedLogsTask postCacheTask = new PostCachedLogsTask();
		postCacheTask.start();
		
		
	}
	
	/**
	 * Cancels every request still mapped, but leaves the map and the cache rows as they are; rows
	 * still at status 1 are reset by the next construction.
	 */
	public void cleanup() {
		if (mRequestQueue != null) {
			for (WSRequest request : mRequestQueue.keySet()) {
				if (request != null){
					request.cancel();
				}
			}
		}
	}
	
	/**
	 * Returns at once; the row is written on its own thread, so concurrent calls may land in any
	 * order, while uploads order rows by created_time.
	 */
	public void addLog(String tag, String value, long timestamp) {
		AddLogTask task = new AddLogTask(tag, value, timestamp);
		task.start();
	}
	
	/**
	 * Both threads run at the same time and take turns on mLock, so a fresh batch and the cached
	 * resend never touch the database at the same moment.
	 */
	public void postLogs() {
		PostLogsTask postTask = new PostLogsTask();
		postTask.start();
		
		PostCachedLogsTask postCacheTask = new PostCachedLogsTask();
		postCacheTask.start();		
	}
	
	/**
	 * Returns the row id from insert, or 0 when the insert throws.
	 */
	private long saveLog(String tag, String value, long timestamp) {
		long recId = 0;
		
		ContentValues cv = new ContentValues();
		cv.put("tag", tag);
		cv.put("value", value);
		cv.put("created_time", timestamp);
		
		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				
				recId = db.insert("app_log", null, cv);
			} catch (Exception ex) {
			}
		}
		
		return recId;
	}
	
	private long saveLog(String tag, String value) {
		long timestamp = System.currentTimeMillis();
		return saveLog(tag, value, timestamp);
	}
		
	
	/**
	 * Method to perform submission of logs to NOM server.
	 * This action should be done in separate thread.
	 * 
	 */
	private void submitLogs() {		
		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				// Each stored tag is sent as "nom." + app tag + ".platform." + tag.
				String tagPrefix = "nom." + mApplication.getAppTag() + ".platform.";
				
				JSONArray jsonLogs = new JSONArray();
				StringBuilder sbIds = null;
				HashMap<String, Boolean> tags = new HashMap<String, Boolean>();
				
				Cursor recordCursor = db.query("app_log", null, null, null, null, null, "created_time");
				if (recordCursor != null) {
					if (recordCursor.moveToFirst()) {
						do {
							long logId = recordCursor.getLong(recordCursor.getColumnIndex("_id"));
							String logTag = recordCursor.getString(recordCursor.getColumnIndex("tag"));
							String logValue = recordCursor.getString(recordCursor.getColumnIndex("value"));
							long logCreateTime = recordCursor.getLong(recordCursor.getColumnIndex("created_time"));						
													
							JSONObject jsonAppLog = new JSONObject();
							try {							
								jsonAppLog.put("tag", tagPrefix + logTag);
								jsonAppLog.put("value", logValue);
								// Sent in whole seconds: 1500000000123 ms becomes 1500000000.
								jsonAppLog.put("created_time", (int)(logCreateTime / 1000));
								jsonLogs.put(jsonAppLog);
							}
							catch(JSONException ex) {
								// A row that fails to encode is left out of the delete clause, so
								// it stays in app_log for a later batch.
								continue;
							}
	
							// Create where query for Id
							if (sbIds == null) {
								// Builds "_id=3 OR _id=7 ..." so exactly the rows packed into this
								// batch are deleted.
								sbIds = new StringBuilder(WHERE_COLUMN + logId);
							}
							else {
								sbIds.append(" OR " + WHERE_COLUMN + logId);
							}
						}while(recordCursor.moveToNext()); 
					}
					recordCursor.close();
					

					
					WSRequestFactory requestFactory = mApplication.getRequestFactory();
					int appId = mApplication.getAppId();
					
					int yoinkId = 0;
					
					yoinkId = mApplication.getPlayer().getYoinkId();
					
					
					
					// With no rows packed, nothing is cached, deleted or sent.
					if (jsonLogs.length() > 0) {
						WSRequest request = requestFactory.createPostLogsRequest(this, appId, yoinkId, jsonLogs.toString());
						if (request != null) {
							if(mMarketPlace != null) {
								request.addHeader("nom-market", mMarketPlace);
							}
							
							// The batch is copied into the cache table before the source rows are
							// deleted, and the cache row id is what ties the request back to that
							// copy.
							ContentValues cv = new ContentValues();
							long timestamp = System.currentTimeMillis();
							cv.put("json", jsonLogs.toString());
							cv.put("status", AppLogCachedTableMetaData.STATUS_SUBMITTED);
							cv.put("created_time", timestamp);
							
							long recId = db.insert("app_log_cached", null, cv);
							db.delete("app_log", sbIds.toString(), null);
							
							mRequestQueue.put(request, recId);
							request.submit();
							// Counts submissions made by this thread; PostLogsTask enters its loop
							// only when this is above zero.
							mPending.set(mPending.get() + 1);
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Method to perform submission of logs in caches to NOM server.
	 * This action should be done in separate thread.
	 * 
	 */
	private void submitCachedLogs() {
		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
								
				// Picks batches not marked 1, such as failed or reset ones, oldest first.
				String where = "status!=1";
				Cursor cursor = db.query("app_log_cached", null, where, null, null, null, "created_time");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						WSRequestFactory requestFactory = mApplication.getRequestFactory();
						int appId = mApplication.getAppId();
						
						int yoinkId = 0;
						// With no player, batches are posted with id 0.
						Player me = mApplication.getPlayer();
						if (me != null) {
							yoinkId = me.getYoinkId();
						}
						
						do {
							long recId = cursor.getLong(cursor.getColumnIndex("_id"));
							String json = cursor.getString(cursor.getColumnIndex("json"));
							
							WSRequest request = requestFactory.createPostLogsRequest(this, appId, yoinkId, json);
							if (request != null) {
								if (mMarketPlace != null) {
									request.addHeader("nom-market", mMarketPlace);
								}
								
								where = WHERE_COLUMN + recId;
								ContentValues cv = new ContentValues();
								cv.put("status", AppLogCachedTableMetaData.STATUS_SUBMITTED);
								db.update("app_log_cached", cv, where, null);
								
								mRequestQueue.put(request, recId);
								request.submit();
								mPending.set(mPending.get() + 1);
							}
						} while(cursor.moveToNext()); 
					}
					cursor.close();
				}
			} catch(Exception ex) {
			}
		}
	}
	
	/**
	 * No live request exists for rows an earlier process left at status 1; setting them to none
	 * makes submitCachedLogs send them again.
	 */
	private void resetStatusInCaches() {
		synchronized (mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
								
				String where = "status=1";
				ContentValues cv = new ContentValues();
				cv.put("status", AppLogCachedTableMetaData.STATUS_NONE);
				db.update("app_log_cached", cv, where, null);
		
			} catch(Exception ex) {
			}
		}
	}
	
	/**
	 * A confirmed batch is removed from the cache for good.
	 */
	private void onSuccessSubmitLogs(long recId) {
		synchronized(mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				
				String where = WHERE_COLUMN + recId;
				db.delete("app_log_cached", where, null);
			}
			catch(Exception ex) {				
			}
		}
	}
	
	/**
	 * The batch stays cached as failed, so the next submitCachedLogs, which skips only status 1,
	 * resends it.
	 */
	private void onErrorSubmitLogs(long recId) {
		synchronized(mLock) {
			try {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				
				String where = WHERE_COLUMN + recId;
				ContentValues cv = new ContentValues();
				cv.put("status", AppLogCachedTableMetaData.STATUS_FAILED);
				db.update("app_log_cached", cv, where, null);
				
			}
			catch(Exception ex) {				
			}
		}
	}
	
	@Override
	public void receivedResponse(WSRequest request) {
		Object objId = mRequestQueue.get(request);
		if (objId != null) {
			long recId = (Long)objId;
			// A row id of 0 or below keeps the request in the map and changes no row, but the
			// pending count still drops.
			if (recId > 0) {
				onSuccessSubmitLogs(recId);
				mRequestQueue.remove(request);
			}
			// Stops the loop of the worker thread that submitted the request once all its requests
			// are answered; this assumes the callback runs on that thread.
			mPending.set(mPending.get() - 1);
			if (mPending.get() <= 0) {
				Looper.myLooper().quit();
			}
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		Object objId = mRequestQueue.get(request);
		if (objId != null) {
			// Same lookup and row handling as receivedResponse, but the row is marked failed
			// rather than deleted.
			long recId = mRequestQueue.get(request).longValue();
			if (recId > 0) {
				onErrorSubmitLogs(recId);
				mRequestQueue.remove(request);
			}
			mPending.set(mPending.get() - 1);
			if (mPending.get() <= 0) {
				Looper.myLooper().quit();
			}
		}
	}
	
	/**
	 * Carries the arguments so saveLog runs off the caller's thread.
	 */
	private class AddLogTask extends Thread {
		private String mTag = null;
		private String mMessage = null;
		private long mTime = 0;
		
		public AddLogTask(String tag, String message, long time) {
			mTag = tag;
			mMessage = message;
			mTime = time;
		}
		
		public void run() {
			saveLog(mTag, mMessage, mTime);
		}		
	}
	
	/**
	 * Gives the thread a Looper for the request callbacks; loop() returns when the last callback
	 * calls quit(), and is not entered when nothing was submitted.
	 */
	private class PostCachedLogsTask extends Thread {
		public void run() {
			Looper.prepare();
			submitCachedLogs();
			if (mPending.get() > 0) Looper.loop();
		}
	}
	
	/**
	 * Same Looper pattern as PostCachedLogsTask, used for fresh rows from app_log.
	 */
	private class PostLogsTask extends Thread {
		public void run() {
			Looper.prepare();
			submitLogs();
			if (mPending.get() > 0) Looper.loop();
		}
	}
}
