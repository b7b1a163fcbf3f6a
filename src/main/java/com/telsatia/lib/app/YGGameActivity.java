/*
 * Hosts the game contents in a local web view: init starts a 30-second load timeout and loads the
 * "game" contents, and if onContentsLoaded does not cancel that timeout, an exiting dialog is
 * shown and the activity finishes 1.5 seconds later. While running, the game asks for platform
 * screens through onShowPlatformScreen: the feed overlay, the leaderboard, the user flow or
 * feedback. At game over, the player's local scores per leaderboard type are raised where beaten
 * and this game's scores are sent to the server. The one pending submit request is held in a
 * field, so receivedResponse and receivedError act only on it, and ranks from its response are
 * merged back into the player's scores.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class YGGameActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback {
	public static final String CONTENTS_NAME = "game";
	public static final String LOG_TAG_PREFIX = "game";

	// Dialogs
	private static final int DLG_PROGRESS_LOAD_GAME = 1;
	private static final int DLG_PROGRESS_EXITING = 2;
	/**
	 * Loading must report completion within 30 000 ms, or timeoutLoadingTask starts the exit
	 * sequence.
	 */
	private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30 * 1000;
	/**
	 * 1.5 * 1000 cast to long gives 1500 ms, the time the exiting message stays up before finish.
	 */
	private static long INTERVAL_FOR_EXITING_MESSAGE = (long) (1.5 * 1000);
	// IDs for layouts (screen)
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

	private FeedOverlay mFeedOverlay = null;
	/**
	 * Keeps a second leaderboard activity from opening; set in openLeaderboard and cleared when
	 * the ACT_LEADERBOARD result comes back.
	 */
	private boolean mShownLeaderboard = false;
	/**
	 * One handler carries both the load timeout and the exit task, so the single
	 * removeCallbacksAndMessages(null) in onDestroy clears both.
	 */
	private Handler mTimeoutHandler = new Handler();

	/**
	 * The only submit request tracked; responses are matched by reference and the field is reset
	 * to null once answered or failed.
	 */
	private WSRequest mrequestSubmitScore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancels an in-flight submit and the pending load timeout and exit tasks, so none of them
		// reaches a destroyed activity.
		if (mrequestSubmitScore != null)
			mrequestSubmitScore.cancel();
		mTimeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void init() {
		super.init();
		// Posted before loadContents so the task is already pending when onContentsLoaded removes
		// it.
		mTimeoutHandler.postDelayed(timeoutLoadingTask,
				INTERVAL_FOR_TIMEOUT_LOADING_GAME);
		loadContents(CONTENTS_NAME);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null)
			mWebView.onResumeView();
	}

	@Override
	protected void onPause() {
		if (mWebView != null)
			mWebView.onPauseView();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start",
				mContentsName, System.currentTimeMillis());
	}

	@Override
	protected void onStop() {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end",
				mContentsName, System.currentTimeMillis());
		// Posting here flushes the start, appload and end entries for this session when the
		// activity stops.
		YGLogManager.getInstance().postLogs();
		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_PROGRESS_LOAD_GAME:
			dialog = new Dialog(this, R.style.Theme_PopupDialog);
			// mLoadingScreenBG must contain a view with id tv_message, or the cast lookup below
			// returns null and setText fails.
			dialog.setContentView(mLoadingScreenBG);
			TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_message);
			tvMsg.setText(getResources().getString(
					R.string.msg_in_progress_load_game));
			break;
		// Shown by onTimeoutLoadingGame and dismissed by onExitGame after the exit delay.
		case DLG_PROGRESS_EXITING:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getResources().getString(
					R.string.msg_in_progress_exiting_app_with_trouble));
			pDialog.setIndeterminate(true);
			break;
		};
		// Any other id yields null.
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// user flow
		case YGBaseActivity.ACT_USER_FLOW:
			// When the user flow returns, an open overlay switches its feed rotator.
			if (mFeedOverlay != null)
				mFeedOverlay.switchFeedRotator();
			break;

		// leaderboard screen
		case YGBaseActivity.ACT_LEADERBOARD:
			// Lets openLeaderboard start the leaderboard again.
			mShownLeaderboard = false;
			break;
		}
	}

	private void onTimeoutLoadingGame() {
		// Runs only when loading did not finish in time; the exit dialog stays up for
		// INTERVAL_FOR_EXITING_MESSAGE before exitingApp finishes the activity.
		showDialog(DLG_PROGRESS_EXITING);
		mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);
	}

	private final Runnable timeoutLoadingTask = new Runnable() {
		@Override
		public void run() {
			onTimeoutLoadingGame();
		}
	};

	@Override
	protected void onClickBack() {
		// Back asks for confirmation instead of leaving at once.
		confirmExitGame();
	}

	private void onExitGame() {
		// Safe to dismiss without a catch because exitingApp is only posted right after
		// showDialog(DLG_PROGRESS_EXITING).
		dismissDialog(DLG_PROGRESS_EXITING);
		finish();
	}

	private final Runnable exitingApp = new Runnable() {

		@Override
		public void run() {
			onExitGame();
		}
	};

	protected void showFeedOverlay() {
		// At most one overlay exists; a show request while one is up does nothing.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN,
					mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM,
					mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(
					FeedOverlay.LAYOUT_LEADERBOARD_SCREEN,
					mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
	}

	protected void hideFeedOverlay() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
			mFeedOverlay = null;
		}
	}

	/**
	 * Clears the reference when the overlay is dismissed by any path, so the next showFeedOverlay
	 * builds a fresh one.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
			mFeedOverlay = null;
		}
	};

	protected void confirmExitGame() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.game_exit_confirm_title));
		dialog.setMessage(getText(R.string.game_exit_confirm_text));
		dialog.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						YGGameActivity.this.finish();
					}
				});

		dialog.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		// The created dialog is discarded; show() builds and shows its own.
		dialog.create();
		dialog.show();
	}

	@Override
	protected void onContentsLoaded(ContentsStatusEvent data) {
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload",
				mContentsName, System.currentTimeMillis());

		// Cancel loading game timeout task
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
		try {
			// dismissDialog throws for a dialog id never shown through showDialog, so that case is
			// swallowed.
			dismissDialog(DLG_PROGRESS_LOAD_GAME);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Show platform screen. The game will send activity corresponding ID to
	 * load
	 * 
	 * @param id
	 *            1 feed, 2 leaderboard, 3 user flow, 4 feedback
	 */
	@Override
	protected void onShowPlatformScreen(int id, boolean isShown, Object params) {
		switch (id) {

		// Feed screen
		case ContentsStatusEvent.PF_FEEDS:
			if (isShown)
				showFeedOverlay();
			else
				hideFeedOverlay();
			break;
		case ContentsStatusEvent.PF_LEADERBOARD:
			if (isShown) {
				// 0 means no type; openLeaderboard only adds the extra for values above 0.
				int lbType = 0;
				boolean noBg = false;
				if (params != null) {
					String value;
					MethodParamArray jsonParams = (MethodParamArray) params;
					try {
						// Only "true" in any letter case sets noBg; any exception, including one
						// from a missing value, leaves it false.
						value = jsonParams.get("noBackground");
						if (value.equalsIgnoreCase("true"))
							noBg = true;
					} catch (Exception e) {
						// do nothing
					}
					value = jsonParams.get("type");
					if (value != null) {
						YGApplication app = (YGApplication) getApplication();
						int numLeaderboardTypes = app.getNumLeaderboardType();
						int[][] leaderboardTypeMetaData = app
								.getLeaderboardTypeMetaData();
						Resources res = getResources();
						String type;
						// Compares the given name case-insensitively with each configured type's
						// string resource and takes that row's LB_TYPE; with no match lbType stays
						// 0.
						for (int i = 0; i < numLeaderboardTypes; i++) {
							type = res.getString(leaderboardTypeMetaData[i][YGApplication.LB_TYPE_STRING]);
							if (value.equalsIgnoreCase(type)) {
								lbType = leaderboardTypeMetaData[i][YGApplication.LB_TYPE];
								break;
							}
						}
					}
				}
				openLeaderboard(lbType, noBg);
			}
			// show leaderboard screen on top
			break;
		case ContentsStatusEvent.PF_NEW_USER_FLOW:
			if (isShown)
			{
				YGApplication application = (YGApplication) getApplication();
				if (params != null) {
					String name;
					MethodParamArray jsonParams = (MethodParamArray) params;
					// A named flow opens directly; without a name nothing opens.
					name = jsonParams.get("name");
					if (name != null) {
						application.getBaseActivity()
								.openUserFlow(this, name);
					}
				} else {
					// A value of REG_NONE or below opens the prompt flow, REG_EMAIL alone opens
					// the fb flow, and any other value opens nothing.
					int registered = application.isRegisteredPlayer();
					if (registered <= 0) {// unregister player. Prompt for fb
						application.getBaseActivity()
								.openUserFlow(this,
										YGUserFlowActivity.CONTENTS_NAME_PROMPT);
					} else if (registered == YGApplication.REG_EMAIL) {
						application.getBaseActivity()
								.openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_FB);
					}
				}
			}
			// show User flow on top
			break;
		case ContentsStatusEvent.PF_FEEDBACK:
			// show Feedback screen on top
			if (isShown) {
				// Started without a request code, so no result comes back here.
				Intent intent = new Intent(this, YGFeedbackScreenActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onGameover(ContentsStatusEvent data) {
		// Prompt player to review app
		YGApplication app = (YGApplication) getApplication();
		// The review prompt comes first, so it appears even when the game-over data is empty or
		// unparsable.
		if (app.getBaseActivity() != null)
			app.getBaseActivity().promptAppReview(this);
		String json = (String) data.getData();
		if (json == null || json.length() == 0)
			return;
		ContentResultObject result = null;
		try {
			result = new ContentResultObject(json);
		} catch (JSONException e) {
			// Unparsable result data closes the game without touching scores.
			this.finish();
			return;
		}
		// update my score
		Player me = app.getPlayer();
		// Seconds since the epoch; used as the created time and cast to int for the submit
		// request.
		long now = System.currentTimeMillis() / 1000;
		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		int numLeaderboardTypes = app.getNumLeaderboardType();
		int[][] leaderboardTypeMetaData = app.getLeaderboardTypeMetaData();
		long newScore;
		String type;
		Score curScore, createdScore;
		// For each type the local score is raised only when beaten, but the map always takes this
		// game's score; e.g. best 500 and game 300 keeps 500 locally while 300 is submitted.
		for (int i = 0; i < numLeaderboardTypes; i++) {
			type = getResources().getString(leaderboardTypeMetaData[i][YGApplication.LB_TYPE_STRING]);
			newScore = result.getGameScore(type);
			// get current scores
			curScore = me.getScore(leaderboardTypeMetaData[i][YGApplication.LB_TYPE]);
			if (curScore != null) {
				if (newScore > curScore.getScore()) {
					curScore.setScore(newScore);
					curScore.setCreatedTime(now);
				}
			} else {
				createdScore = new Score();
				createdScore.setYoinkId(me.getYoinkId());
				createdScore.setScoreType(leaderboardTypeMetaData[i][YGApplication.LB_TYPE]);
				createdScore.setScore(newScore);
				createdScore.setCreatedTime(now);

				// Existing scores are changed in place; only a newly created one must be attached
				// to the player.
				me.setScore(createdScore);
			}
			scores.put(leaderboardTypeMetaData[i][YGApplication.LB_TYPE], newScore);
		}
		// submit scores to server
		WSRequestFactory requestFactory = app.getRequestFactory();
		int appid = app.getAppId();
		mrequestSubmitScore = requestFactory.createRequestSubmitScores(this, appid, scores,
				(int) now);
		// The factory can return null, in which case nothing is sent and no response is awaited.
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}

	protected void openLeaderboard(int type, boolean noBackground) {
		if (!mShownLeaderboard) {
			Intent i = new Intent(this, LeaderboardActivity.class);
			// Without the extra the leaderboard activity picks its own default type.
			if (type > 0) {
				i.putExtra("LeaderboardType", type);
			}
			if (noBackground)
				i.putExtra("NoBackground", true);

			i.putExtra("LayoutId",
					mID_LAYOUT_LEADERBOARD_SCREEN);
			startActivityForResult(i, YGBaseActivity.ACT_LEADERBOARD);
			// Set after starting so repeated requests from the game are ignored until the result
			// arrives.
			mShownLeaderboard = true;
		}
	}

	protected void openLeaderboard(int type) {
		openLeaderboard(type, false);
	}

	private void onGotLatestRanks(WSRequest rq) {
		// A null result leaves the player's scores unchanged.
		Object object = rq.getResult();
		if (object == null)
			return;
		LeaderboardScoreObject score;
		JSONArray array = (JSONArray) object;
		LeaderboardScoreArray rankArray = new LeaderboardScoreArray(array);
		if (rankArray != null) {
			int count = rankArray.length();
			int scoreType;
			Score curMyScore;
			Player player = ((YGApplication) getApplication()).getPlayer();
			for (int i = 0; i < count; i++) {
				score = rankArray.get(i);
				if (score != null) {
					scoreType = score.getScoreType();
					curMyScore = player.getScore(scoreType);
					// A rank for a type with no local score creates one using the server's score;
					// an existing score keeps its local value.
					if (curMyScore == null) {
						curMyScore = new Score();
						curMyScore.setYoinkId(player.getYoinkId());
						curMyScore.setScoreType(scoreType);
						curMyScore.setScore(score.getScore());
					}
					// Ranks and earned time always come from the server entry, replacing local
					// values.
					curMyScore.setGlobalRank(score.getGlobalRank());
					curMyScore.setFriendRank(score.getFriendRank());
					curMyScore.setCreatedTime(score.getTimeEarned());
					player.setScore(curMyScore);
				}
			}
		}
	}

	private void updateLocalLeaderboardCache() {
		YGApplication application = (YGApplication) getApplication();
		YGBaseActivity base = application.getBaseActivity();
		// Without a base activity the cache is not updated.
		if (base != null)
			base.updateLocalLeaderboardCache();
	}

	@Override
	public void receivedResponse(WSRequest rq) {
		if (rq == mrequestSubmitScore) {
			updateLocalLeaderboardCache();
			onGotLatestRanks(rq);
			// Cleared so onDestroy no longer cancels a finished request.
			mrequestSubmitScore = null;
		}
	}

	@Override
	public void receivedError(WSRequest rq) {
		if (rq == mrequestSubmitScore) {
			// A failed submit is dropped without retry; local scores keep their raised values.
			mrequestSubmitScore = null;
		}
	}

	ArrayList<Player> mLeaders = new ArrayList<Player>();
}
