/*
 * Shows a leaderboard of players read from a local SQLite cache, with tabs (friends, global, top
 * 10) choosing the table and a pull-down choosing the score type used to filter rows. Every board
 * switch clears the shared mLeaders list, starts a LeaderboardCacheUpdateService whose result
 * comes back through a Handler, and reloads the rows at once from the cache, so the list shows
 * cached data until the update reports success. In parallel, one web-service request fetches the
 * top global player per score type, writes them into the application's rank-1 Player objects, and
 * refreshes a flipping feed of per-type messages. mLeaders is owned by this activity and shared by
 * reference with the list adapter, so it is refilled in place and followed by
 * notifyDataSetChanged. After setup, a nickname dialog is shown if the player has no nickname.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.LeaderboardArrayAdapter;
import com.telsatia.lib.adapter.YGPulldownAdapter;
import com.telsatia.lib.animation.FeedBounceInterpolator;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class LeaderboardActivity extends Activity implements WSRequest.IWSRequestCallback
{
	/**
	 * The IN extras are read once in init; EXIT_TYPE is put into the result intent when the close
	 * button is clicked.
	 */
	public static final String LEADERBOARD_TYPE = "LeaderboardType";	// IN - integer. the leaderboard score type to show first
	public static final String LAYOUT_ID = "LayoutId";					// IN - integer. the id of the layout xml
	public static final String EXIT_TYPE = "ExitType";					// OUT - integer. indicating whether user clicked back button or next button
	public static final String BG_NONE = "NoBackground";				// IN - boolean. true if no background is required

	public static final String LOG_TAG_PREFIX = "leaderboard";
	public static final String LOG_TAG_SUB_FRIENDS = "friends";
	public static final String LOG_TAG_SUB_GLOBAL = "global";
	public static final String LOG_TAG_SUB_TOP10 = "top10";
	
	public static final int CLICK_BACK = 1;
	public static final int CLICK_NEXT = 2;
	
	/**
	 * The radio button ids in the tab group serve as the leaderboard kind, so the checked id from
	 * the tab listener is compared against these values.
	 */
	public static final int LB_FRIENDS = R.id.tab_friends;
	public static final int LB_GLOBAL = R.id.tab_global;
	public static final int LB_TOP10 = R.id.tab_top10;
	
	private String mLogPrefix = LOG_TAG_PREFIX;
	/**
	 * mLayoutId and mItemLayoutId copy these ids when the object is constructed, and the tab
	 * listener and init read them again later.
	 */
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	protected int mID_LAYOUT_LEADERBOARD_ITEM_FRIEND = R.layout.leaderboard_item_friend;
	protected int mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL = R.layout.leaderboard_item_global;
	
	private int mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
	private int mLeaderboardType = LB_FRIENDS;
	/**
	 * Table queried by loadCachedLeaderboard and handed to the cache service. The tab listener
	 * keeps it in step with mLeaderboardType.
	 */
	private String mLeaderboardTableName = "leaderboard_scores";
	// TODO: need to fix the hard coded value
	private int mLeaderboardScoreType = 0;
	private int mLayoutId =	mID_LAYOUT_LEADERBOARD_SCREEN;
	
	private RadioGroup mLeaderboardTypeSelector;
	private ImageButton mbtnClose;
	private ExpandableListView mrgScoreTypeSelector;
	private ViewFlipper mflpFeed;
	private ListView mlvLeaderboard;
	private LeaderboardArrayAdapter mlvAdapter;

	private WSRequest mrequestGlobalRankTops;
	
	/**
	 * Maps a score type id to the string used in the click log tag, for example
	 * "leaderboard.type.<name>.click".
	 */
	protected HashMap<Integer, String> mlbTypeNames = new HashMap<Integer, String>();
	/**
	 * Pull-down data: each map holds "id" (the score type) and "text" (a string resource id for
	 * the label).
	 */
	ArrayList<HashMap<String, Object>> mScoreTypes = new ArrayList<HashMap<String, Object>>();
	YGPulldownAdapter madapterScoreType = null;
	private long mCurScoreType;
	
	/**
	 * Filled in place by loadCachedLeaderboard. Every adapter built here receives this same list,
	 * so clearing or refilling it changes what the list shows after notifyDataSetChanged.
	 */
	private ArrayList<Player> mLeaders = new ArrayList<Player>();
	
	/**
	 * Treats the clicked child's id as the new score type. It relabels the group header, moves the
	 * highlight, and reloads and logs only when the type actually differs.
	 */
	private ExpandableListView.OnChildClickListener mlistenerChangeScoreType = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id)
		{
			mCurScoreType = id;
			// TODO: need to fix hard coded value 
			int lbType = (int)id;
			int resText = 0;
			
			// collapse list above
			parent.collapseGroup(groupPosition);
			
			// change text to reflect selected item
			RelativeLayout view = (RelativeLayout)madapterScoreType.getGroupView(groupPosition, true, null, parent);			
			TextView tvItem = (TextView)view.findViewById(R.id.tv_item);
			
			// Looks up the label for the chosen id. If no item matches, resText stays 0 and the
			// header keeps its old text; for example, id 3 with an item {"id":3,
			// "text":R.string.x} sets R.string.x.
			for (HashMap<String, Object> item : mScoreTypes) {
				int itemid = (Integer)item.get("id");
				if (itemid == id) {
					resText = (Integer)item.get("text");
					break;
				}
			}
			if (resText > 0) {
				tvItem.setText(resText);
			}

			// change highlight
			madapterScoreType.setSelectedType(childPosition);
			
			mlvAdapter.notifyDataSetChanged();

			// Picking the type already shown skips the reload and the log. Going from type 0 to
			// type 2 reloads the current table with type 2.
			if (mLeaderboardScoreType != lbType) {
				// if selection changed, change the leaderboard
				switchLeaderboard(lbType);

				String scoreName = mlbTypeNames.get(lbType);
				YGLogManager.getInstance().addLog(
					"leaderboard.type." +  scoreName + ".click", 
					"", 
					System.currentTimeMillis());
			}
			
			return true;
		}
	};
	
	/**
	 * Receives the cache service's result. Because it is created during construction, it runs on
	 * the looper of the thread that constructs the activity.
	 */
	private Handler mhandlerCacheUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// After a successful update the table is read again, so the fresh rows replace the
			// ones shown from cache.
			case LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS:
				refreshLeaderboard();
				findViewById(R.id.pb_loading).setVisibility(View.GONE);
				break;
				
			// On failure the rows already loaded from cache stay, and only the spinner is hidden.
			case LeaderboardCacheUpdateService.CACHE_UPDATE_FAIL: // no update
				findViewById(R.id.pb_loading).setVisibility(View.GONE);
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Non-null while a nickname dialog is open. It is reset on dismiss, which keeps checkNickname
	 * from stacking a second dialog.
	 */
	private YGNicknameDialog mdlgNickname = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which init calls, so this has
		// to come before init.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		init();
		
		// Runs after init because the dialog's confirm handler updates mLeaders and mlvAdapter,
		// which init creates.
		checkNickname();
	}

	@Override
	protected void onDestroy() 
	{
		// Cancels the outstanding top-ranks request so its callbacks are not delivered to a
		// destroyed activity.
		if (mrequestGlobalRankTops != null) {
			mrequestGlobalRankTops.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        // raise platform event
        YGApplication app = (YGApplication)getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if(manager != null) {
	        manager.raisePlatformEvent(
                this, 
                YGPlatformEvent.PF_EVENT_OPEN_LEADERBOARD, 
                null);
        }
        
        YGLogManager.getInstance().addLog(mLogPrefix + ".start", "type:" + mLeaderboardScoreType,
			System.currentTimeMillis());
	}

	@Override
	protected void onPause()
	{
        // Checks isFinishing so the close event, end log and log upload happen once when the
        // screen is left, not on every pause.
        if (isFinishing()) {
	        // raise platform event
	        YGApplication app = (YGApplication)getApplication();
	        YGPlatformEventManager manager = app.getPFEventManager();
	        if(manager != null) {
		        manager.raisePlatformEvent(
	                this, 
	                YGPlatformEvent.PF_EVENT_CLOSE_LEADERBOARD, 
	                null);
	        }
		        
	        YGLogManager.getInstance().addLog(mLogPrefix + ".end", "type:" + mLeaderboardScoreType, 
				System.currentTimeMillis());
	        YGLogManager.getInstance().postLogs();
	    }
		super.onPause();
	}

	/**
	 * Builds the whole screen in a fixed order: read type metadata, apply intent options, set the
	 * layout, then wire the pull-down, close button, feed, tabs and list. mlvAdapter must exist
	 * before switchLeaderboard runs. The tab listener reads mlvLeaderboard, which is assigned
	 * later here, but it only fires on a later tab change.
	 */
	private void init()
	{
		int numLeaderboardTypes = 0;
		int[][] leaderboardTypes = null;
		int typeLeaderboard = 0;
		boolean noBackground = false;
		
		YGApplication app = (YGApplication)getApplication();
		
		// get leaderboard types 
		numLeaderboardTypes = app.getNumLeaderboardType();
		leaderboardTypes = app.getLeaderboardTypeMetaData();
		// The last played type is the default, and LEADERBOARD_TYPE in the intent overrides it.
		typeLeaderboard = app.getLastPlayedLeaderboardType();

		Intent intent = getIntent(); 
		if(intent != null) {
			// read options from the intent
			typeLeaderboard = intent.getIntExtra(LEADERBOARD_TYPE, typeLeaderboard);
			// LAYOUT_ID falls back to the default screen layout when the extra is absent.
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
			noBackground = intent.getBooleanExtra(BG_NONE, false);
		}
		
		// set the view
		this.setContentView(mLayoutId);
		
        if (noBackground) {
        	// clear the background programmatically
        	RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_bg);
        	
        	if (mainLayout != null) {
        		mainLayout.setBackgroundColor(Color.TRANSPARENT);
        	}
        }
        
        // get spinner
        mrgScoreTypeSelector = (ExpandableListView)findViewById(R.id.spn_score_type);
        if (mrgScoreTypeSelector != null)
        {
			// set leaderboard types
			int selectedType = 0;
			mScoreTypes.clear();
			
			Resources res = getResources();
			
			for (int i = 0; i < numLeaderboardTypes; i ++) 
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				// Each metadata row gives the type id (LB_TYPE), a label resource (LB_NAME) and a
				// log-name resource (LB_TYPE_STRING).
				item.put("id", leaderboardTypes[i][YGApplication.LB_TYPE]);
				item.put("text", leaderboardTypes[i][YGApplication.LB_NAME]);
				mScoreTypes.add(item);
				
				// save type names
				mlbTypeNames.put(leaderboardTypes[i][YGApplication.LB_TYPE], res.getString(leaderboardTypes[i][YGApplication.LB_TYPE_STRING]));
				
				// selectedType is a list index, not a type id. With rows for types [5, 7] and
				// typeLeaderboard 7 it becomes 1, and it stays 0 when nothing matches.
				if (typeLeaderboard ==  leaderboardTypes[i][YGApplication.LB_TYPE]) {
					selectedType = i;
				}
			}

			madapterScoreType = new YGPulldownAdapter(getApplication(), mScoreTypes);

			mrgScoreTypeSelector.setAdapter(madapterScoreType);
			mrgScoreTypeSelector.setOnChildClickListener(mlistenerChangeScoreType);
			
			// show the scoretype selector if there are multiple score types
			if (numLeaderboardTypes > 1) {
				madapterScoreType.setSelectedType(selectedType);
				mrgScoreTypeSelector.setVisibility(View.VISIBLE);
			}
			else {
				mrgScoreTypeSelector.setVisibility(View.GONE);
			}
        }
        
        // get back button (i.e. X button) and register its click event listener
        mbtnClose = (ImageButton)findViewById(R.id.btn_navi_close);
        mbtnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YGLogManager.getInstance().addLog("leaderboard.close.click", "", System.currentTimeMillis());
                                
                // Returns RESULT_OK with EXIT_TYPE = CLICK_BACK so the caller can tell how the
                // screen was left.
                Uri data = Uri.parse("content://dummy");
                Intent intent = new Intent(null, data);
                intent.putExtra(EXIT_TYPE,CLICK_BACK);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        
        // load feeds and bind it to flipper view
        mflpFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
        // The incoming feed item slides in over 400 ms with the bounce interpolator; the outgoing
        // one uses the stock push-left-out animation.
        Animation animIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        animIn.setDuration(400);
        animIn.setInterpolator(new FeedBounceInterpolator());
        
        mflpFeed.setInAnimation(animIn);
        mflpFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        
        refreshFeeds();

        
        // register event handler to leaderboard type radio button
        mLeaderboardTypeSelector = (RadioGroup)findViewById(R.id.grp_leaderboard_types);
        // Maps the checked tab to a log name, a cache table and a row layout. An id matching no
        // tab leaves the table and layout unchanged.
        mLeaderboardTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				String tabName = null;
				
				if (checkedId == LB_FRIENDS) {
					tabName = ".tab_friends";
				}
				else if (checkedId == LB_GLOBAL) {
					tabName = ".tab_global";
				}
				else if (checkedId == LB_TOP10) {
					tabName = ".tab_top10";
				}
				
				YGLogManager.getInstance().addLog(mLogPrefix + tabName + ".click", "", System.currentTimeMillis());
				
				mLeaderboardType = checkedId;

				if (mLeaderboardType == LB_FRIENDS) {
					mLeaderboardTableName = "leaderboard_scores";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_FRIEND;
				}
				else if (mLeaderboardType == LB_GLOBAL) {
					mLeaderboardTableName = "leaderboard_scores_global";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
				}
				else if (mLeaderboardType == LB_TOP10) {
					mLeaderboardTableName = "leaderboard_scores_top10";
					mItemLayoutId = mID_LAYOUT_LEADERBOARD_ITEM_GLOBAL;
				}

				// The adapter is rebuilt because the row layout may change between tabs. It still
				// gets the same mLeaders list, and the board is then reloaded for the current
				// score type.
				mlvLeaderboard.setAdapter(null);
				mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
				mlvLeaderboard.setAdapter(mlvAdapter);

				switchLeaderboard(mLeaderboardScoreType);
			}
        });
        
        // set visibility to gone if user has not registered yet
        if (app.isRegisteredPlayer() > 0) {
        	mLeaderboardTypeSelector.setVisibility(View.VISIBLE);
        }
        else {
        	mLeaderboardTypeSelector.setVisibility(View.GONE);
        }
        
        
        // load initial view.
        mlvLeaderboard = (ListView)findViewById(R.id.lv_leader_board);
        // At this point the table is the friends table and the row layout is the friend layout,
        // because no tab change has run yet.
        mlvAdapter = new LeaderboardArrayAdapter(getApplication(), mLeaders, mItemLayoutId, mLeaderboardScoreType);
        mlvLeaderboard.setAdapter(mlvAdapter);

        // Sets the starting score type and triggers the first cache update and load.
        switchLeaderboard(typeLeaderboard);

        
        // load global rank tops
        loadGlobalRankTopsFromServer();
	}
	
	/**
	 * Stores the type, starts a background cache refresh that reports to mhandlerCacheUpdated,
	 * shows the spinner, and reloads the cached rows immediately. The spinner stays visible until
	 * the handler gets a success or fail message.
	 */
	private void switchLeaderboard(int type)
	{
		mLeaderboardScoreType = type;
		
		mlvAdapter.setScoreType(mLeaderboardScoreType);
		
		// update cache
		LeaderboardCacheUpdateService task = new LeaderboardCacheUpdateService(
			(YGApplication)getApplication(), mLeaderboardTableName, mLeaderboardScoreType, 
			mhandlerCacheUpdated);
		task.start();
		
		// show progress
		findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);

		// load cached leaderboard; a board with no cached rows shows none of the board before
		mLeaders.clear();
		refreshLeaderboard();
		
        // scroll to the player's position
        int pos = mlvAdapter.getPlayersPosition();
        // Position 0 is already at the top, so only positive positions cause a scroll.
        if (pos > 0) {
        	mlvLeaderboard.setSelection(pos);
        }
	}
	
	/**
	 * Keeps one feed TextView per score type, in metadata order. Views are rebuilt only when the
	 * count differs, and the texts are filled from the application's rank-1 players; flipping is
	 * stopped during the update and restarted afterwards.
	 */
	private void refreshFeeds()
	{
        mflpFeed.stopFlipping();

        YGApplication app = (YGApplication)getApplication();

        int numLeaderboardTypes = app.getNumLeaderboardType();
        int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
        Resources res = getResources();
        String fmtGlobalOne = res.getString(R.string.leaderboard_feed_global_rank_one);
        String noScore = res.getString(R.string.leaderboard_no_score);
        
        // if the # of children changed
        int numViews = mflpFeed.getChildCount();
        if (numViews != numLeaderboardTypes) {
        	// remove all old views
        	mflpFeed.removeAllViews();
        	
        	// reconstruct views
			LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < numLeaderboardTypes; i ++) {
				TextView child = (TextView)inflater.inflate(R.layout.leaderboard_feed_item, null);
				mflpFeed.addView(child, i);
			}
        }
        
        // set the texts and start flipping
        for (int i = 0; i < numLeaderboardTypes; i ++) {
        	int scoreType = leaderboardTypes[i][YGApplication.LB_TYPE];
        	String scoreName = res.getString(leaderboardTypes[i][YGApplication.LB_NAME]);
        	Player player = app.getGlobalRank1Player(leaderboardTypes[i][YGApplication.LB_TYPE]);
        	
        	// A type with no score for its rank-1 player leaves that view's previous text in
        	// place.
        	Score score = player.getScore(scoreType);
        	
        	if (score != null) {
        		String feedMessage;
        		long val = score.getScore();
        		String strVal;
        		
        		// A score of zero or less shows the no-score string instead of a number. For
        		// example, 1500 is formatted as "1500".
        		if (val > 0) {
        			strVal = String.valueOf(val);
        		}
        		else {
        			strVal = noScore;
        		}
        		
        		// The format arguments are, in order: score type label, nickname and value.
        		feedMessage = String.format(fmtGlobalOne, scoreName, player.getNickname(), strVal);
        		
				TextView tv = (TextView)mflpFeed.getChildAt(i);
				if (tv != null) {
	        		tv.setText(feedMessage);
				}
        	}
        }
        
        mflpFeed.startFlipping();		
	}
	
	private void refreshLeaderboard()
	{
		loadCachedLeaderboard();
		mlvAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads every row of the current score type from the current table, sorted by score
	 * descending, and turns each one into a Player with a single Score. The list is cleared only
	 * when at least one row exists, so an empty query leaves mLeaders as it was; switchLeaderboard
	 * clears it first for that reason.
	 */
	private void loadCachedLeaderboard()
	{
		YGApplication app = (YGApplication)getApplication();
		SQLiteDatabase db = app.getReadableDatabase();
		
		// The type is an int, so the quoted literal holds only digits; for example, type 2 gives
		// leaderboard_type='2'.
		String where = "leaderboard_type='" + mLeaderboardScoreType + "'";
		
		Cursor cur = db.query(mLeaderboardTableName, null, where, null, null, null, "score DESC");
		
		if (cur != null)
		{
			if (cur.moveToFirst())
			{
				// clear leaderboard
				mLeaders.clear();
				
				int yoinkId = cur.getInt(cur.getColumnIndex("yoink_id"));
				long globalRank = cur.getLong(cur.getColumnIndex("global_rank"));
				long friendRank = cur.getLong(cur.getColumnIndex("friend_rank"));
				String nickname = cur.getString(cur.getColumnIndex("nick_name"));
				String firstname = cur.getString(cur.getColumnIndex("first_name"));
				String lastname = cur.getString(cur.getColumnIndex("last_name"));
				String photo1 = cur.getString(cur.getColumnIndex("photo_1"));
				String photo2 = cur.getString(cur.getColumnIndex("photo_2"));
				long score = cur.getLong(cur.getColumnIndex("score"));
				long timeCreated = cur.getLong(cur.getColumnIndex("created_time"));
				long timeModified = cur.getLong(cur.getColumnIndex("modifieded_time"));
				long timeServer = cur.getLong(cur.getColumnIndex("server_time"));
				
				Player player = new Player();
				player.setYoinkId(yoinkId);
				player.setFirstName(firstname);
				player.setLastName(lastname);
				player.setNickname(nickname);
				player.setPhotoUrl1(photo1);
				player.setPhotoUrl2(photo2);
				player.setCreatedTime(timeCreated);
				player.setModifiedTime(timeModified);
				
				Score scoreObj = new Score();
				scoreObj.setYoinkId(yoinkId);
				scoreObj.setScoreType(mLeaderboardScoreType);
				scoreObj.setScore(score);
				scoreObj.setGlobalRank(globalRank);
				scoreObj.setFriendRank(friendRank);
				// The Score's created time comes from server_time, while the Player's times come
				// from created_time and modifieded_time.
				scoreObj.setCreatedTime(timeServer);
				
				player.setScore(scoreObj);
				
				mLeaders.add(player);
								
				// The first row is read before the loop and every later row inside it, using the
				// same column mapping.
				while (cur.moveToNext())
				{
					int nextYoinkId = cur.getInt(cur.getColumnIndex("yoink_id"));
					long nextGlobalRank = cur.getLong(cur.getColumnIndex("global_rank"));
					long nextFriendRank = cur.getLong(cur.getColumnIndex("friend_rank"));
					String nextNickname = cur.getString(cur.getColumnIndex("nick_name"));
					String nextFirstname = cur.getString(cur.getColumnIndex("first_name"));
					String nextLastname = cur.getString(cur.getColumnIndex("last_name"));
					
					long nextScore = cur.getLong(cur.getColumnIndex("score"));

					String nextPhoto1 = cur.getString(cur.getColumnIndex("photo_1"));
					String nextPhoto2 = cur.getString(cur.getColumnIndex("photo_2"));
					long nextTimeCreated = cur.getLong(cur.getColumnIndex("created_time"));
					long nextTimeModified = cur.getLong(cur.getColumnIndex("modifieded_time"));
					long nextTimeServer = cur.getLong(cur.getColumnIndex("server_time"));
					
					
					Player nextPlayer = new Player();
					nextPlayer.setYoinkId(nextYoinkId);
					nextPlayer.setFirstName(nextFirstname);
					nextPlayer.setLastName(nextLastname);
					nextPlayer.setNickname(nextNickname);
					nextPlayer.setPhotoUrl1(nextPhoto1);
					nextPlayer.setPhotoUrl2(nextPhoto2);
					nextPlayer.setCreatedTime(nextTimeCreated);
					nextPlayer.setModifiedTime(nextTimeModified);
					
					Score nextScoreObj = new Score();
					nextScoreObj.setYoinkId(nextYoinkId);
					nextScoreObj.setScoreType(mLeaderboardScoreType);
					nextScoreObj.setScore(nextScore);
					nextScoreObj.setGlobalRank(nextGlobalRank);
					nextScoreObj.setFriendRank(nextFriendRank);
					nextScoreObj.setCreatedTime(nextTimeServer);
					
					nextPlayer.setScore(nextScoreObj);
					mLeaders.add(nextPlayer);
				}
			}
			
			// The cursor is closed whether or not it held rows.
			cur.close();
		}
	}
	
	/**
	 * Submits at most one request at a time. The field is cleared again in the response and error
	 * callbacks. If the factory returns null, nothing is sent and a later call will try again.
	 */
	private void loadGlobalRankTopsFromServer()
	{
		if (mrequestGlobalRankTops == null)
		{
			YGApplication app = (YGApplication)getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			int appId = app.getAppId();
			
			mrequestGlobalRankTops = requestFactory.createRequestGetGlobalRankTops(this, appId);
			if(mrequestGlobalRankTops != null) {
				mrequestGlobalRankTops.submit();
			}
		}
	}
	
	/**
	 * Treats the result as a JSON array of score objects. For each object, it overwrites the
	 * application's rank-1 Player for that score type in place, so refreshFeeds reads the new
	 * values. Nothing is refreshed when the result is null.
	 */
	private void onGlobalRankTopsLoadedFromServer(WSRequest request)
	{
		Object result = request.getResult(); 
		if(result != null)
		{				
			LeaderboardScoreArray leaderboardResult = new LeaderboardScoreArray((JSONArray)result);
			if(leaderboardResult != null) {
				int numPlayers = leaderboardResult.length(); 
				
				YGApplication app = (YGApplication)getApplication();
				int myId = app.getPlayer().getYoinkId();
				
				for(int i = 0; i < numPlayers; i ++) {
					LeaderboardScoreObject scoreObj = leaderboardResult.get(i);
					
					if(scoreObj != null) {
						int scoreType = scoreObj.getScoreType();
						// Score types with no rank-1 Player in the application are skipped.
						Player player = app.getGlobalRank1Player(scoreType);

						if (player != null) {
							
							int id = scoreObj.getYoinkId();
							player.setYoinkId(id);
							player.setFirstName(scoreObj.getFirstName());
							player.setLastName(scoreObj.getLastName());
							player.setPhotoUrl1(scoreObj.getPhotoUrl1());
							player.setPhotoUrl2(scoreObj.getPhotoUrl2());
							
							// if the server sent no nickname, use my own nickname when it's me,
							// otherwise a generic name
							String nickname = scoreObj.getNickName();
							if (nickname == null || nickname.length() == 0) {
								if (id == myId) {
									nickname = app.getPlayer().getNickname();
								}
								else {
									nickname = getString(R.string.general_other_player);
								}
							}
							player.setNickname(nickname);
							
							
							// Updates the player's existing Score for this type, or attaches a new
							// one with the same fields if there is none.
							Score score = player.getScore(scoreType);
							if (score != null) {
								score.setYoinkId(scoreObj.getYoinkId());
								score.setScoreType(scoreType);
								score.setScore(scoreObj.getScore());
								score.setGlobalRank(scoreObj.getGlobalRank());
								score.setFriendRank(scoreObj.getFriendRank());
								score.setCreatedTime(scoreObj.getTimeEarned());
							}
							else {
								Score newScore;
								
								newScore = new Score();
								newScore.setYoinkId(scoreObj.getYoinkId());
								newScore.setScoreType(scoreType);
								newScore.setScore(scoreObj.getScore());
								newScore.setGlobalRank(scoreObj.getGlobalRank());
								newScore.setFriendRank(scoreObj.getFriendRank());
								newScore.setCreatedTime(scoreObj.getTimeEarned());

								player.setScore(newScore);
							}
						}
					}
				}
			}
			
			refreshFeeds();
		}		
	}

	/**
	 * Shows the nickname dialog once when the stored nickname is null or empty. On confirm, it
	 * saves the new name and updates the matching row in the current board.
	 */
	private void checkNickname()
	{
		if (mdlgNickname == null) {
			YGApplication app = (YGApplication)getApplication();
			
			Player me = app.getPlayer();
			String nickname = me.getNickname();
			
			// prompt for a nickname if the player has none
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
						// change nickname
						YGApplication app = (YGApplication)getApplication();

						Player me = app.getPlayer();
						String currentNickname = me.getNickname();

						// The comparison ignores case, so changing "Bob" to "bob" saves nothing.
						// If the current nickname is null, the comparison is false and the new
						// name is saved.
						if (nickname.equalsIgnoreCase(currentNickname) == false) {
							// if nickname has changed, update it in memory and save it
							me.setNickname(nickname);
							app.getPreferences().savePlayer(me);
							
							// switch the nick name in the leader if player exists there
							int myId = me.getYoinkId();
							
							// Updates only the first row with the player's id and redraws the list
							// once.
							for (Player player : mLeaders) {
								if (myId == player.getYoinkId()) {
									player.setNickname(nickname);
									mlvAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				});
				
				mdlgNickname.show();
				
				YGLogManager.getInstance().addLog("nickname.prompt", "", System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Compares by identity, so responses for any other request are ignored. Clearing the field
	 * afterwards lets loadGlobalRankTopsFromServer submit again.
	 */
	@Override
	public void receivedResponse(WSRequest request) {
		// whether it's a success or failure, drop the request object
		if (request == mrequestGlobalRankTops) {
			onGlobalRankTopsLoadedFromServer(request);
			mrequestGlobalRankTops = null;
		}		
	}

	/**
	 * On error the request is dropped without touching the feed, so the feed keeps whatever rank-1
	 * data the application already holds.
	 */
	@Override
	public void receivedError(WSRequest request) {
		// whether it's a success or failure, drop the request object
		if (request == mrequestGlobalRankTops) {
			mrequestGlobalRankTops = null;
		}
	}	
	
}
