/*
 * Hosts game contents and answers the platform screens they ask for: the feed overlay,
 * leaderboard, user flow, feedback and invite screens. At game over it writes each nonzero score
 * to the player, the preferences and the local "leaderboard_scores" table, then submits the scores
 * to the web service. Web replies come back through receivedResponse and receivedError. A reply to
 * a request held in mRequestQueue is wrapped as JSON and written to the stream stored with that
 * request. The score reply refreshes the leaderboard cache and the player's ranks, and it can
 * start a nickname profile update.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGLocalContactsScraper;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.FacebookPostObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own WSRequest callback, so every request it creates reports to
 * receivedResponse or receivedError below.
 */
public class YGAIRGameActivity extends YGAIRAppActivity implements WSRequest.IWSRequestCallback {
	/**
	 * Combined into the log tags "game.start", "game.end" and "game.appload".
	 */
	public static final String	LOG_TAG_PREFIX				= "game";
	public static final String	CONTENTS_NAME				= "game";

	/**
	 * These layout ids are protected fields that are not final, so a subclass can assign its own
	 * before showFeedOverlay or openLeaderboard reads them.
	 */
	protected int 				mID_LAYOUT_FEED_SCREEN 		= R.layout.feed_overlay_screen;
	protected int 				mID_LAYOUT_FEED_ITEM   		= R.layout.feed_item_in_slide;
	protected int 				mID_LAYOUT_LEADERBOARD_SCREEN 	= R.layout.leaderboard_screen;

	/**
	 * This is null whenever no overlay is shown, because mlistenerOnDismiss clears it on every
	 * dismissal.
	 */
	private FeedOverlay 		mFeedOverlay 			= null;
	
	/**
	 * Keeps openLeaderboard from starting a second leaderboard activity; only the ACT_LEADERBOARD
	 * result clears it.
	 */
	private boolean 			mShownLeaderboard 		= false;
	
	/**
	 * Maps each Facebook post request to the stream its reply must be written to. The callbacks
	 * look a request up here before the score and profile checks, and they remove the entry once
	 * the reply has been sent back.
	 */
	HashMap<WSRequest, DataOutputStream> 	mRequestQueue 	= new HashMap<WSRequest, DataOutputStream>();

	@Override
	public void onDestroy() {
		// Dismisses the overlay and cancels the score and profile requests before the superclass
		// teardown; entries in mRequestQueue are not cancelled here.
		if (mFeedOverlay != null)
			mFeedOverlay.dismiss();	
		
		if (mrequestSubmitScore != null)
			mrequestSubmitScore.cancel();
		
		if (mrequestUpdateProfile != null)
			mrequestUpdateProfile.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// An overlay that survived the pause gets switchFeedRotator again, as it does after the
		// user flow and main menu return.
		if (mFeedOverlay != null) {
			mFeedOverlay.switchFeedRotator();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Uses mContentsName from the superclass and the time in milliseconds; onStop writes the
		// matching ".end" entry.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
		
		YGApplication app = (YGApplication)getApplication();
		YGBaseActivity activity = app.getBaseActivity();
		// When the application holds no base activity, resetBaseActivity is asked to restore one,
		// since later code calls through app.getBaseActivity().
		if (activity == null) {
			app.resetBaseActivity();
		}
	}
	
	@Override
	public void onStop() {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
		// The ".end" entry is queued before postLogs, so it goes out in the same post.
		YGLogManager.getInstance().postLogs();
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Of these request codes, only ACT_LEADERBOARD is started from this class.
		switch (requestCode) {
		case YGBaseActivity.ACT_USER_FLOW:
			// Only a user flow that finished with RESULT_OK starts a YGLocalContactsScraper; the
			// overlay is switched in either case.
			if (resultCode == RESULT_OK) {
				YGLocalContactsScraper scraper = new YGLocalContactsScraper((YGApplication)getApplication());
				scraper.start();
			}
			if (mFeedOverlay != null)
				mFeedOverlay.switchFeedRotator();
			break;
		case YGBaseActivity.ACT_LEADERBOARD:	// leaderboard screen closed
			// Clearing the flag lets openLeaderboard start the leaderboard again.
			mShownLeaderboard = false;
			break;
		case YGBaseActivity.ACT_MAIN_MENU:
			if (mFeedOverlay != null)
				mFeedOverlay.switchFeedRotator();		
			break;
		}
	}

	protected void showFeedOverlay() {
		// The first call builds, configures and shows the overlay. A call while one exists only
		// calls switchFeedRotator instead of creating a second overlay.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			// The listener nulls mFeedOverlay on dismissal, so the next call takes the creation
			// branch.
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
		else {
			mFeedOverlay.switchFeedRotator();
		}
	}
	
	protected void hideFeedOverlay() {
		if (mFeedOverlay != null)
			mFeedOverlay.dismiss();
	}
	
	protected void confirmExitGame() {
		// Yes finishes the activity; no only dismisses the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.game_exit_confirm_title));
		dialog.setMessage(getText(R.string.game_exit_confirm_text));
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
		    }
		});
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
		    }
		});
		dialog.create();
		// Builder.show() builds and shows the dialog itself.
		dialog.show();
	}
	
	@Override
	protected void onContentsLoaded(ContentsStatusEvent event) {
		super.onContentsLoaded(event);
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload", mContentsName, System.currentTimeMillis());
	}
	
	@Override
	protected void onShowPlatformScreen(int typeScreen, boolean bOpened, Object param) {
		// typeScreen picks the screen and bOpened says whether to open it. Only the feed overlay
		// acts on a close request; for the other screens a false bOpened does nothing.
		switch (typeScreen) {
		case ContentsStatusEvent.PF_FEEDS:	// feed
			if (bOpened) {
				showFeedOverlay();
			}
			else {
				hideFeedOverlay();
			}
			break;
		case ContentsStatusEvent.PF_LEADERBOARD:	// leaderboard
			if (bOpened) {
				// A value of 0 means no type was chosen, and openLeaderboard then adds no
				// LeaderboardType extra.
				int lbType = 0;
				
				boolean noBackground = false;
				
				if (param != null) {
					MethodParamArray jsonParams = (MethodParamArray)param;
					try {
						// A missing or unreadable value is swallowed by the catch and leaves
						// noBackground false; only a case-insensitive "true" turns it on.
						String s =jsonParams.get("noBackground");
						if (s.equalsIgnoreCase("true"))
							noBackground = true;

					} catch (Exception e) {
					}
					
					// The "type" param is matched, ignoring case, against each type's string
					// resource; the first match gives its LB_TYPE number. For example, with rows
					// named "score" and "time", "TIME" picks the second row; with no match, lbType
					// stays 0.
					String lbName = jsonParams.get("type");
					
					if (lbName != null) {
						YGApplication app = (YGApplication)getApplication();
						int nLeaderboardTypes = app.getNumLeaderboardType();
						// Each metadata row holds a string resource id at LB_TYPE_STRING and a
						// type number at LB_TYPE; only the first nLeaderboardTypes rows are read.
						int[][] lbTypes = app.getLeaderboardTypeMetaData();

						Resources resources = getResources();
						for (int i = 0; i < nLeaderboardTypes; i++) {
							String name = resources.getString(lbTypes[i][YGApplication.LB_TYPE_STRING]);
							if (lbName.equalsIgnoreCase(name)) {
								lbType = lbTypes[i][YGApplication.LB_TYPE];
								break;
							}
						}
					}
				}
				
				openLeaderboard(lbType, noBackground);
			}
			break;
			
		case ContentsStatusEvent.PF_NEW_USER_FLOW:	// user flow
			if (bOpened) {
				YGApplication app = (YGApplication)getApplication();
				if (param != null) {
					MethodParamArray jsonParams = (MethodParamArray)param;
					// A named flow opens directly, whatever the registration status is.
					String nufName = jsonParams.get("name");
					if (nufName != null)
						app.getBaseActivity().openUserFlow(this, nufName);
				}
				else {
					// A status of REG_NONE or less opens the prompt flow and REG_EMAIL alone opens
					// the Facebook flow; any other status opens nothing.
					int status = app.isRegisteredPlayer();
					if (status <= 0)
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_PROMPT);
					else if (status == YGApplication.REG_EMAIL)
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_FB);
				}
			}
			break;
			
		case ContentsStatusEvent.PF_FEEDBACK:	// feedback
			if (bOpened) {
				Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
				startActivity(intent);
			}
			break;

		case ContentsStatusEvent.PF_INVITE:	// invite
			if (bOpened) {
				Intent intent = new Intent(this, YGInviteActivity.class);
				
				if (param != null) {
					MethodParamArray jsonParams = (MethodParamArray)param;
					// A "type" that parses as an integer becomes the TASK extra. Empty or
					// non-numeric values are ignored, and the invite screen starts without the
					// extra.
					String inviteType = jsonParams.get("type");
					if (inviteType != null && inviteType.length() > 0) {
						try {
							int task = Integer.parseInt(inviteType);
							intent.putExtra("TASK", task);
						}
						catch (Exception e) {}
					}
				}

				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Clears the field on dismissal, so a dismissed overlay is never reused.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			mFeedOverlay = null;
		}		
	};
	
	@Override
	protected void onGameover(ContentsStatusEvent event) {
		YGApplication app = (YGApplication)getApplication();
		// The review prompt runs first, so it also runs when the game data below is empty or not
		// valid JSON.
		if (app.getBaseActivity() != null)
			app.getBaseActivity().promptAppReview(this);	
		
		// Empty data, or data that ContentResultObject cannot parse, ends the method before any
		// score is stored or submitted.
		String gameData = (String)event.getData();
		
		if (gameData == null || gameData.length() == 0)
			return;
		
		ContentResultObject result = null;
		try {
			result = new ContentResultObject(gameData);
		} catch (JSONException e) {
			return;
		}
						
		Preferences prefs = app.getPreferences();
		SQLiteDatabase db = app.getWritableDatabase();
		Player me = app.getPlayer();
		// Game-over time in seconds. The same value stamps the Score objects and the cache rows,
		// and it is cast to int for the submission.
		long timeGameOver = System.currentTimeMillis() / 1000;
		
		// Maps each leaderboard type to its new score, one entry per type with a nonzero score;
		// this map is what gets submitted.
		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();

		int leaderboard_type = 0;
		long newScore = 0;
		String scoreName = "score";
		int nLeaderboardTypes = app.getNumLeaderboardType();
		int[][] lbTypes = app.getLeaderboardTypeMetaData();
		for (int i = 0; i < nLeaderboardTypes; i++) {
			scoreName = getResources().getString(lbTypes[i][YGApplication.LB_TYPE_STRING]);
			// A score of 0 counts as not played and skips the type. For example, a result with
			// 1200 for type A and nothing for B updates only A and yields the map {A: 1200}.
			newScore = result.getGameScore(scoreName);
			if (newScore == 0)
				continue;
			leaderboard_type = lbTypes[i][YGApplication.LB_TYPE];
			// The player's Score is overwritten even when the new score is lower; only the cache
			// row below keeps the higher value.
			Score curScore = me.getScore(leaderboard_type);
			if (curScore != null) {
				curScore.setScore(newScore);
				curScore.setCreatedTime(timeGameOver);
			}
			else {
				curScore = new Score();
				curScore.setYoinkId(me.getYoinkId());
				curScore.setScoreType(leaderboard_type);
				curScore.setScore(newScore);
				curScore.setCreatedTime(timeGameOver);
				me.setScore(curScore);
			}
			
			scores.put(leaderboard_type, newScore);
			// When several types score, the last of them in metadata order stays as the
			// last-played type.
			prefs.setGameTypePlayedLast(leaderboard_type);
			
			/*	update local leaderboard cache
			 */
			ContentValues values = new ContentValues();
				
			String where = "leaderboard_type=" + leaderboard_type + " AND yoink_id=" + me.getYoinkId();
			Cursor cur = db.query("leaderboard_scores", new String[]{"score"}, where, null, null, null, null);
			if (cur != null) {
				// An existing row changes only on a higher score: a stored 1500 with a new 1200 is
				// left as it is. When there is no row, a full one is inserted from the player's
				// profile and the Score.
				if (cur.moveToFirst()) {
					long existingScore = cur.getLong(cur.getColumnIndex("score"));
					if (newScore > existingScore) {
						values.put("score", newScore);
						values.put("modifieded_time", timeGameOver);
						db.update("leaderboard_scores", values, where, null);
					}
				}
				else {
					values.put("leaderboard_type", curScore.getScoreType());
					values.put("yoink_id", curScore.getYoinkId());
					values.put("play_id", "");
					values.put("nick_name", me.getNickname());
					values.put("first_name", me.getFirstName());
					values.put("last_name", me.getLastName());
					values.put("score", curScore.getScore());
					values.put("global_rank", curScore.getGlobalRank());
					values.put("friend_rank", curScore.getFriendRank());
					values.put("photo_1", me.getPhotoUrl1());
					values.put("photo_2", me.getPhotoUrl2());
					values.put("created_time", timeGameOver);
					values.put("modifieded_time", timeGameOver);
					values.put("server_time", timeGameOver);
					db.insert("leaderboard_scores", null, values);
				}
				
				cur.close();
				
				// recompute friend ranks for this leaderboard type by score order
				int rank = 1;
				where = "leaderboard_type=" + leaderboard_type;
				// Friend ranks are reassigned 1, 2, 3 down the rows of this type sorted by score
				// descending. Tied scores get consecutive ranks in query order, so 900, 700, 700
				// become 1, 2, 3.
				cur = db.query("leaderboard_scores", null, where, null, null, null, "score DESC");
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							values.clear();
							values.put("friend_rank", rank);
							
							long recId = cur.getLong(cur.getColumnIndex("_id"));
							where = "_id=" + recId;
							db.update("leaderboard_scores", values, where, null);
							rank++;
						}
						while (cur.moveToNext());
					}
					cur.close();
				}
			}
		}
		
		// The player is saved once after all types, even when no score was nonzero.
		prefs.savePlayer(me);
		
		WSRequestFactory factory = app.getRequestFactory();
		int appId = app.getAppId();
		// The map is submitted even when empty. Its reply reaches receivedResponse, which
		// refreshes the cache and ranks.
		mrequestSubmitScore = factory.createRequestSubmitScores(this, appId, scores, (int)timeGameOver);
		if (mrequestSubmitScore != null)
			mrequestSubmitScore.submit();
	}

	/**
	 * This is non-null while the nickname dialog is open; its dismiss listener clears it, so
	 * checkNickname shows at most one dialog at a time.
	 */
	private YGNicknameDialog 		mdlgNickname = null;
	
	private void checkNickname() {
		if (mdlgNickname != null)
			return;
		
		YGApplication app = (YGApplication)getApplication();
		Player me = app.getPlayer();
		String nickname = me.getNickname();
		// Prompts only when the nickname is null or empty.
		if (nickname == null || nickname.length() <= 0) {
			mdlgNickname = new YGNicknameDialog(this);
			mdlgNickname.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mdlgNickname = null;
				}
			});
			mdlgNickname.setNicknameListener(new YGNicknameDialog.OnNicknameListener() {
				@Override
				public void onConfirmed(String nickname) {
					YGApplication app = (YGApplication)getApplication();
					Player me = app.getPlayer();
					String currentNickname = me.getNickname();
					// Only a changed nickname is saved, and the comparison ignores case: "Ace" to
					// "ACE" is not saved, while any name replaces a null nickname.
					if (!nickname.equalsIgnoreCase(currentNickname)) {
						me.setNickname(nickname);
						
						app.getPreferences().savePlayer(me);
					}
				} 
				
			});
			mdlgNickname.show();
			
			YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
		}
	}
	
	@Override
	protected void onPostOnFacebook(ContentsStatusEvent event) {
		// The event source is the stream back to the contents, and the event data is the JSON
		// array of method params.
		DataOutputStream os = (DataOutputStream)event.getSource();
		MethodParamArray methodParams = new MethodParamArray((JSONArray)event.getData());
		if (methodParams == null)
			return;

		// a typed post builds its message from structured params
		String message = null;
		// With a "type" param, FacebookPostObject builds the message from type and params;
		// otherwise the "message" param is used. With neither, nothing is posted.
		String type = methodParams.get("type");
		String params = methodParams.get("params");
		if (type != null) {
			FacebookPostObject fbPostObject = new FacebookPostObject(type, params);
			message = fbPostObject.toMessageToSubmit();
		}
		else
			message = methodParams.get("message");
		
		if (message != null) {
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory factory = app.getRequestFactory();
			WSRequest request = factory.createRequestPostMessageOnFacebook(this, app.getAppId(), message);
			if (request != null) {
				// The request is stored before submit, so the stream is already in the map when a
				// callback looks it up.
				mRequestQueue.put(request, os);
				request.submit();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////

	protected void openLeaderboard(int lbType, boolean noBackground) {
		if (!mShownLeaderboard) {
			Intent lbIntent = new Intent(YGAIRGameActivity.this, LeaderboardActivity.class);
			// A type of 0 or below sends no LeaderboardType extra, which leaves the choice to
			// LeaderboardActivity.
			if (lbType > 0)
				lbIntent.putExtra("LeaderboardType", lbType);
			if (noBackground)
				lbIntent.putExtra("NoBackground", true);
			lbIntent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);
			// The flag is set after starting the activity and cleared in onActivityResult for
			// ACT_LEADERBOARD.
			startActivityForResult(lbIntent, YGBaseActivity.ACT_LEADERBOARD);
			
			mShownLeaderboard = true;
		}
	}

	protected void openLeaderboard(int lbType) {
		openLeaderboard(lbType, false);
	}

	///////////////////////////////////////////////////////////////////////////

	private WSRequest 	mrequestSubmitScore 	= null;
	/**
	 * Each of these is non-null only while its request is pending. The callbacks compare against
	 * them to tell which reply arrived, then null them.
	 */
	private WSRequest 	mrequestUpdateProfile = null;

	ArrayList<Player>	mLeaders	= new ArrayList<Player>();

	/**
	 * Reads the score reply as a JSON array of leaderboard scores. It copies each entry's global
	 * rank, friend rank and earned time onto the player's Score for that type, and builds a Score
	 * from the server score when the player has none.
	 */
	private void onGotLatestRanks(WSRequest request) {
		Object result = request.getResult();
		if (result != null) {
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
			if (leaderboardResult != null) {
				int numPlayers = leaderboardResult.length();
				
				YGApplication app = (YGApplication)getApplication();
				Player me = app.getPlayer();
		
				boolean noNickname = true;
				
				for (int i = 0; i < numPlayers; i++) {
					LeaderboardScoreObject leaderScore = leaderboardResult.get(i);
					if (leaderScore == null)
						continue;
					
					int scoreType = leaderScore.getScoreType();
					Score curMyScore = me.getScore(scoreType);
					if (curMyScore == null) {
						curMyScore = new Score();
						curMyScore.setYoinkId(me.getYoinkId());
						curMyScore.setScoreType(scoreType);
						curMyScore.setScore(leaderScore.getScore());
					}
					
					// save live ranks
					curMyScore.setGlobalRank(leaderScore.getGlobalRank());
					curMyScore.setFriendRank(leaderScore.getFriendRank());

					// The server's earned time replaces the local game-over time.
					curMyScore.setCreatedTime(leaderScore.getTimeEarned());
	
					me.setScore(curMyScore);
					
					// Only when no entry has a nickname is the local nickname pushed to the
					// server. For example, two entries that both lack a nickname trigger
					// updateNicknameOnServer.
					if (leaderScore.getNickName() != null)
						noNickname = false;
				}
				
				if (noNickname)
					updateNicknameOnServer(me.getNickname());
			}
		}	
	}
	
	/**
	 * Delegates to the base activity, and does nothing when there is none.
	 */
	private void updateLocalLeaderboardCache() {
		YGApplication app = (YGApplication)getApplication();
		YGBaseActivity activity = app.getBaseActivity();
		if (activity != null)
			activity.updateLocalLeaderboardCache();
	}

	private void updateNicknameOnServer(String nickname) {
		if (nickname == null || nickname.length() == 0)
			return;
		
		// Skips an empty nickname, and skips while an earlier profile update is still pending.
		if (mrequestUpdateProfile != null)
			return;
		
		String userProfile = "";
		YGApplication app = (YGApplication)getApplication();
		try {
			JSONObject jsonProfile = new JSONObject();
			// The profile is sent as the string {"display_name": nickname}.
			jsonProfile.put("display_name", nickname);
			
			userProfile = jsonProfile.toString();
		} catch (JSONException e) {
			return;
		}
		
		WSRequestFactory factory = app.getRequestFactory();
		int appId = app.getAppId();
		mrequestUpdateProfile = factory.createRequestSetUserProfile(this, appId, userProfile);
		if (mrequestUpdateProfile != null)
			mrequestUpdateProfile.submit();
	}

	@Override
	public void receivedResponse(WSRequest request) {
		// A request found in the map is handled as a Facebook post; the score and profile branches
		// only see requests that are not in the map.
		DataOutputStream os = mRequestQueue.get(request);
		if (os != null) {
			JSONObject jsonResult = null;
			
			try {
				jsonResult = (JSONObject)request.getResult();
				// Marks the result with the success status before it is wrapped.
				jsonResult.put("statusCode", WSRequestDispatcher.HTTP_STATUS_SUCCESSFUL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String 		sData = "{}";
			JSONObject 	jsonData = new JSONObject();
			try {
				// The result goes back as a string nested under "return_data", as in
				// {"return_data":"{...}"}; sData stays "{}" if wrapping fails.
				jsonData.put("return_data", jsonResult.toString());
				sData = jsonData.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(os, sData);
			
			mRequestQueue.remove(request);			
		}
		else if (request == mrequestSubmitScore) {
			// Refreshes the local cache before copying ranks from the reply, then clears the field
			// so onDestroy has nothing to cancel.
			updateLocalLeaderboardCache();
			
			onGotLatestRanks(request);

			mrequestSubmitScore = null;
		}
		else if (request == mrequestUpdateProfile) {
			mrequestUpdateProfile = null;
		}
	}

	@Override
	public void receivedError(WSRequest request) {
		DataOutputStream os = mRequestQueue.get(request);
		if (os != null) {
			JSONObject jsonError = null;
			
			int statusCode = request.getResultStatusCode();
			String sError = null;
			
			// For service errors the body is parsed, and the "code" of its "error" object is
			// replaced by statusCode = code + YG_SERVICE_ERROR. With no error object, statusCode
			// is 19999. An error object without an integer code makes getInt throw, and the catch
			// keeps that object unchanged.
			if (statusCode == WSRequestDispatcher.HTTP_STATUS_YG_SERVICE_ERROR) {
				try {
					sError = (String)request.getResult();
					JSONObject jsonResult = new JSONObject(sError);

					jsonError = jsonResult.optJSONObject("error");	// build the error object ourselves when the response has none
					if (jsonError == null) {
						jsonError = new JSONObject();
						jsonError.put("statusCode", 19999);
					}
					else {
						int errorCode = jsonError.getInt("code");
						errorCode += WSRequestDispatcher.YG_SERVICE_ERROR;
						jsonError.put("statusCode", errorCode);
						jsonError.remove("code");						
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON has no error object either: 19999 as well.
					if (jsonError == null) {
						jsonError = new JSONObject();
						try {
							jsonError.put("statusCode", 19999);
						} catch (JSONException e1) {
						}
					}
				}
			}
			else {
				// Any other status reports the HTTP status code with the message "Server error".
				jsonError = new JSONObject();
				try {
					jsonError.put("statusCode", statusCode);
					jsonError.put("message", "Server error");
				} catch (JSONException e) {
				}
			}

			String 		sData = "{}";
			JSONObject 	jsonData = new JSONObject();
			try {
				// Wrapped under "return_data" as in receivedResponse, so the contents read success
				// and failure the same way.
				jsonData.put("return_data", jsonError.toString());
				sData = jsonData.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(os, sData);
			
			mRequestQueue.remove(request);			
		}		
		else if (request == mrequestSubmitScore) {
			// On error the score request is dropped without refreshing the cache or ranks.
			mrequestSubmitScore = null;
		}
		else if (request == mrequestUpdateProfile) {
			mrequestUpdateProfile = null;
		}
	}
}
