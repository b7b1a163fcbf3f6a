/*
 * Fetches one leaderboard from a web service on its own looper thread and replaces the cached rows
 * of one leaderboard type in a local SQLite table. run prepares a looper, then builds and submits
 * a request chosen by table name, then loops until a response or error callback quits the looper.
 * A response is parsed into Player objects and merged with the local player's own score. For the
 * default table the list may also be extended and reordered, then updateCache writes it inside one
 * transaction. The outcome goes to the caller's Handler as CACHE_UPDATE_SUCCESS or
 * CACHE_UPDATE_FAIL. mrequestLeaderboard holds the one outstanding request that callbacks are
 * matched against.
 */
package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;

public class LeaderboardCacheUpdateService extends Thread implements WSRequest.IWSRequestCallback {

	private YGApplication mApplication = null;
	private SQLiteDatabase mDatabase = null;
	private Handler mHandlerOnListnerThread = null;
	/**
	 * Target table; it selects which web request loadLeaderboardFromServer builds and which table
	 * updateCache rewrites.
	 */
	private String mTableName = LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME;
	private int mAppId = 0;
	private int mType = 0;
	/**
	 * Rebuilt from each server response and read by addCache, which stores only the entries whose
	 * Player holds a score of mType.
	 */
	private ArrayList<Player> mLeaderboards = null;
	
	private WSRequest mrequestLeaderboard = null;

	/**
	 * Values of Message.what sent to the handler given at construction.
	 */
	public final static int CACHE_UPDATE_SUCCESS 	= 0;
	public final static int CACHE_UPDATE_FAIL		= -1;
	
	public LeaderboardCacheUpdateService(YGApplication app, int type, Handler handler) {
		this(app, null, type, handler);
	}
	
	/**
	 * A null tableName falls back to the default table. The writable database and app id are read
	 * once here, while the player is read later when the request is built.
	 */
	public LeaderboardCacheUpdateService(YGApplication app, String tableName, int type, Handler handler) {
		
		super();
		
		if (app == null) {
			throw new IllegalArgumentException("'application' must not null.");
		}
		
		mApplication = app;
		
		if (tableName == null) {
			mTableName = LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME;
		}
		else {
			mTableName = tableName;
		}
		
		mType = type;
		mLeaderboards = new ArrayList<Player>();

		mAppId = mApplication.getAppId();
		
		mDatabase = mApplication.getWritableDatabase();
		
		mHandlerOnListnerThread = handler;
	}
	
	@Override
	public void run() {
		
		// The looper must exist before the request is submitted. Looper.loop blocks until a
		// callback quits it, which keeps the thread alive while the request is pending.
		Looper.prepare();
		loadLeaderboardFromServer();
		Looper.loop();
	}
	
	private void loadLeaderboardFromServer() {
		
		// Cancels any earlier request so that only one response can match mrequestLeaderboard.
		if (mrequestLeaderboard != null) {
			mrequestLeaderboard.cancel();
			mrequestLeaderboard = null;
		}
		
		WSRequestFactory requestFactory = mApplication.getRequestFactory();
		int yoinkId = mApplication.getPlayer().getYoinkId();
		
		// Matching ignores case. TABLE_NAME_FRIENDS is the same string as TABLE_NAME, so it takes
		// this branch. A name matching no branch leaves mrequestLeaderboard null, and nothing is
		// submitted.
		if (mTableName.equalsIgnoreCase(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME)) {
		
			mrequestLeaderboard = requestFactory.createRequestGetLeaderboard(
					this,
					mType,
					mAppId,
					yoinkId,
					1,
					20
					);
		}
		else if (mTableName.equalsIgnoreCase(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME_GLOBAL)) {
			
			Player player = mApplication.getPlayer();
			Score score = player.getScore(mType);
			
			// Starts ten ranks above the player's global rank, clamped to 1: rank 35 gives 25, and
			// rank 4 gives -6, which is raised to 1. Without a stored score of this type the start
			// stays 1.
			int start = 1;
			
			if (score != null) {
				start = (int)(score.getGlobalRank() - 10); 
				if (start < 1) start = 1;
			}
			
			mrequestLeaderboard = requestFactory.createRequestGetGlobalLeaderboard(
					this,
					mType,
					mAppId,
					yoinkId,
					start,
					20
					);
		}
		else if (mTableName.equalsIgnoreCase(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME_TOP10)) {
			
			mrequestLeaderboard = requestFactory.createRequestGetGlobalLeaderboard(
					this,
					mType,
					mAppId,
					yoinkId,
					1,
					10
					);
		}
		
		if (mrequestLeaderboard != null) {
			mrequestLeaderboard.submit();
		}
	}
	
	private void onLeaderboardLoadedFromServer(final WSRequest request) {
		
		// A null result leaves both the cache and the handler untouched.
		JSONArray result = (JSONArray)request.getResult();
		
		
		if (result != null) {
			LeaderboardScoreArray leaderboardScoreArray = new LeaderboardScoreArray(result);
			
			if (leaderboardScoreArray != null) {
				
				int length = leaderboardScoreArray.length();
				
				Player myself = mApplication.getPlayer();
				
				
				String myNickName = null;
				boolean hasMyScoreOnboard = false;
				// Overwritten by every parsed entry, so it ends as the type of the last one. It
				// stays 0 when no entry was parsed, which disables the append and reorder steps
				// below.
				int scoreType = 0;
				
				int myPosition = -1;
				
				mLeaderboards.clear();
				
				for (int i = 0; i < length; i++) {
					LeaderboardScoreObject scoreObject = leaderboardScoreArray.get(i);
					
					if (scoreObject != null) {
						
						Player player = new Player();
						
						
						player.setYoinkId(scoreObject.getYoinkId());
						player.setNickname(scoreObject.getNickName());
						player.setFirstName(scoreObject.getFirstName());
						player.setLastName(scoreObject.getLastName());
						player.setPhotoUrl1(scoreObject.getPhotoUrl1());
						player.setPhotoUrl2(scoreObject.getPhotoUrl2());
						player.setGender(scoreObject.getGender());
						
						scoreType = scoreObject.getScoreType();
						
						Score score = new Score();
						
						score.setYoinkId(scoreObject.getYoinkId());
						score.setScoreType(scoreType);
						score.setScore(scoreObject.getScore());
						score.setGlobalRank(scoreObject.getGlobalRank());
						score.setFriendRank(scoreObject.getFriendRank());
						score.setCreatedTime(scoreObject.getTimeEarned());
						
						player.setScore(score);
						
						mLeaderboards.add(player);
						
						// Ids of 0 or below never count as the local player.
						if ((player.getYoinkId() > 0) &&
								(myself.getYoinkId() == player.getYoinkId())) {
							
							hasMyScoreOnboard = true;
							
							myNickName = player.getNickname();
							
							Score mySocre = myself.getScore(scoreType);
							
							if (mySocre != null) {
								
								// Keeps the higher of the local and the server score in the cached
								// entry, copies the server's ranks into the local score and saves
								// the player. Because the entry may now outscore its neighbours,
								// its index is kept for the reorder step.
								if (mySocre.getScore() > score.getScore()) {
									score.setScore(mySocre.getScore());
								}
								
								mySocre.setGlobalRank(score.getGlobalRank());
								mySocre.setFriendRank(score.getFriendRank());
								
								myPosition = i;
								
								mApplication.getPreferences().savePlayer(myself);
							}
						}
					}
				}
				
				// Adopts a non-empty nickname from the server when it differs from the local one,
				// ignoring case.
				if ((myNickName != null) && (myNickName.length() > 0)) {
					
					String curNickName = myself.getNickname();
					
					if (!myNickName.equalsIgnoreCase(curNickName)) {
						
						myself.setNickname(myNickName);
					}
				}
				
				
				if (mTableName.equalsIgnoreCase(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.TABLE_NAME)) {
					// if don't have my own score on leaderboards, append myself
					
					if (!hasMyScoreOnboard && (scoreType > 0) && (myself.getScore(scoreType) != null)) {
						
						Player newPlayer = new Player();
						
						newPlayer.setYoinkId(myself.getYoinkId());
						newPlayer.setNickname(myself.getNickname());
						newPlayer.setFirstName(myself.getFirstName());
						newPlayer.setLastName(myself.getLastName());
						
						Score score = myself.getScore(scoreType);
						
						if (score != null) {
							newPlayer.setScore(score);
						}
						
						mLeaderboards.add(newPlayer);
					}
					
					
					// reorder
					if ((myPosition > -1) && (scoreType > 0)) {
						Player me = mLeaderboards.get(myPosition);
						long myScore = me.getScore(scoreType).getScore();
						
						int newPosition = myPosition;
						
						for (int i = myPosition - 1; i >= 0; i--) {
							Player player = mLeaderboards.get(i);
							
							if (myScore > player.getScore(scoreType).getScore()) {
								mLeaderboards.set(i + 1, player);
								
								newPosition = i;
							}
							else {
								break;
							}
						}
						
						if (newPosition != myPosition) {
							mLeaderboards.set(newPosition, me);
						}
					}
				}
				
				
				updateCache();
			}
		}
	}
	
	private void updateCache() {
		// Stays -1 unless addCache completes; an exception from the delete or from any insert also
		// leads to -1.
		int recordsAdded = -1;
		
		mDatabase.beginTransaction();
		
		try {
			// The delete and the inserts share one transaction, so on failure the old rows of this
			// type are kept. An empty list still commits, which leaves the table with no rows of
			// this type.
			deleteCache(mType);
			
			recordsAdded = addCache();
			
			if (recordsAdded >= 0) {
				mDatabase.setTransactionSuccessful();
			}
		}
		catch (Exception e) {
			recordsAdded = -1;
		}
		finally {
			mDatabase.endTransaction();
		}
		
		if (recordsAdded < 0) {
			onErrorUpdateCache();
		}
		else {
			onSuccessUpdateCache();
		}
	}
	
	/**
	 * Deletes only rows of the given leaderboard type from mTableName; rows of other types stay.
	 */
	private int deleteCache(int type) {
		String whereClause = LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.LEADERBOARD_TYPE +  "=" + type;
		
		return mDatabase.delete(mTableName, whereClause, null);
	}
	
	/**
	 * Returns the number of rows inserted, or -1 on the first failed insert. The -1 makes
	 * updateCache skip setTransactionSuccessful, so the delete and the inserts roll back.
	 */
	private int addCache() {
		int count = 0;
		
		// One ContentValues object is reused and cleared for each record.
		ContentValues values = new ContentValues();
		
		for (Player record : mLeaderboards) {
			values.clear();
			
			Score score = record.getScore(mType);
			
			// records without a score of this type are skipped
			if (score == null) {
				continue;
			}
			
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.APP_ID, mAppId);
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.LEADERBOARD_TYPE, mType);
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.YOINK_ID, record.getYoinkId());
			// play_id is always stored as an empty string.
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.PLAY_ID, "");
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.NICK_NAME, record.getNickname());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.FIRST_NAME, record.getFirstName());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.LAST_NAME, record.getLastName());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.PHOTO_1, record.getPhotoUrl1());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.PHOTO_2, record.getPhotoUrl2());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.CREATED_TIME, record.getCreatedTime());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.MODIFIED_TIME, record.getModifiedTime());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.SCORE, score.getScore());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.GLOBAL_RANK, score.getGlobalRank());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.FRIEND_RANK, score.getFriendRank());
			values.put(LeaderboardScoreMetaData.LeaderboardScoreTableMetaData.SERVER_TIME, score.getCreatedTime());
			
			long id = mDatabase.insert(mTableName, null, values);
			
			// Any non-positive id, including insert's -1 on failure, counts as a failed insert.
			if (id > 0) {
				count++;
			}
			else {
				count = -1;
				break;
			}
		}
		
		return count;
	}
	
	/**
	 * Sends CACHE_UPDATE_SUCCESS with no payload, and does nothing when no handler was given.
	 */
	private void onSuccessUpdateCache() {
		if (mHandlerOnListnerThread != null) {
			try {
				Message msg = new Message();
				
				msg.what = CACHE_UPDATE_SUCCESS;
				msg.obj = null;
				
				mHandlerOnListnerThread.sendMessage(msg);
			}
			catch (Exception e) {}
		}
	}
	
	private void onErrorUpdateCache() {
		if (mHandlerOnListnerThread != null) {
			try {
				Message msg = new Message();
				
				msg.what = CACHE_UPDATE_FAIL;
				msg.obj = null;
				
				mHandlerOnListnerThread.sendMessage(msg);
			}
			catch (Exception e) {}
		}
	}

	@Override
	public void receivedResponse(WSRequest request) {
		// Responses for any request other than the current one are ignored, but they still end the
		// loop.
		if (request == mrequestLeaderboard) {
			onLeaderboardLoadedFromServer(request);
			mrequestLeaderboard = null;
		}
		
		// Quits the current thread's looper, which lets run return when the callback runs on this
		// thread.
		Looper.myLooper().quit();
	}

	@Override
	public void receivedError(WSRequest request) {
		// Reports failure without touching the table, so the previously cached rows remain.
		if (request == mrequestLeaderboard) {
			onErrorUpdateCache();
			
			mrequestLeaderboard = null;
		}
		
		Looper.myLooper().quit();
	}
}
