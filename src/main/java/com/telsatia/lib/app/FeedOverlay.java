/*
 * Shows a slide-in dialog over an Activity with a rotating strip of up to five feed items, an
 * expandable feed list, a main-menu button and an ad area. Feeds come from a web-service request.
 * Its JSON result becomes Feed objects, which FeedCacheUpdateService writes to the cache on its
 * own thread. On CACHE_UPDATE_SUCCESS the handler reloads the "feeds" table into mFeeds, rebuilds
 * the flipper and notifies the list adapter. mFeeds is shared by the list adapter and the rotator.
 * Item clicks, buttons and unconsumed touch and key events lead to other activities or to the
 * parent activity.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FeedArrayAdapter;
import com.telsatia.lib.database.FeedCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback for its own feed request: receivedResponse and receivedError are matched
 * against mrequestFeeds.
 */
public class FeedOverlay  extends Dialog implements WSRequest.IWSRequestCallback {
	// types of layouts
	public static final int LAYOUT_FEED_SCREEN = 1;
	public static final int LAYOUT_FEED_ITEM = 2;
	public static final int LAYOUT_LEADERBOARD_SCREEN = 3;

	/**
	 * NUM_IN_FEED_LIST is the count asked from the server; NUM_FEEDS_IN_ROTATOR caps the flipper,
	 * so 12 cached feeds give 5 rotating views and 3 give 3.
	 */
	private static final int NUM_IN_FEED_LIST = 20;
	private static final int NUM_FEEDS_IN_ROTATOR = 5;
	
	public static final String LOG_TAG_PREFIX = "feed"; 
	// layouts
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	/**
	 * These ids are read at different times: the screen layout only in init, the item layout
	 * whenever an adapter or flipper view is built, and the leaderboard layout when the
	 * leaderboard opens.
	 */
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	// feed rotator
	private RelativeLayout mrlFeedRotator = null;
	private ViewFlipper mflipperFeed = null;
	// feed list
	private RelativeLayout mrlFeedList = null;
	private ListView mlvFeeds = null;
	FeedArrayAdapter mlvAdapter = null;
	// main menu
	private LinearLayout mbtnMainMenu = null;	
	// ads 
	private RelativeLayout mrlAds = null;
	private ImageButton mbtnCloseAds = null;
	private AdView madmobView = null;
	private AdRequest madmobRequest = null;
	private TextView mtvAdsMsg = null;
	private ImageView mivPaidAds = null;

	/**
	 * The owning activity supplies the application object, starts every intent and receives
	 * forwarded touch and key events.
	 */
	Activity mParent = null;
	private int mAppId = 0;
	/**
	 * Non-null while a feed request is outstanding, which keeps loadFeedsFromServer from
	 * submitting a second one; both callbacks set it back to null.
	 */
	private WSRequest mrequestFeeds = null;
	
	/**
	 * mFeeds must exist before init because init builds the list adapter on it; refreshFeeds then
	 * shows cached feeds at once, before the server request answers.
	 */
	public FeedOverlay(Activity context) {
		super(context, R.style.Theme_SlideInDialog);
		
		mParent = context;
		mFeeds = new ArrayList<Feed>();
		init();
		refreshFeeds();
		loadFeedsFromServer();
	}
	/**
	 * Neither reads the cache nor asks the server, so the flipper stays empty until the expand
	 * button's request succeeds; loadCachedFeeds then clears and refills this same list in place
	 * when the cache has rows.
	 */
	public FeedOverlay(Activity context, ArrayList<Feed> feeds) {
		super(context, R.style.Theme_SlideInDialog);
		
		mParent = context;
		mFeeds = feeds;
		init();
	}

	@Override
	protected void onStart() {
		// Raises the open event only when the application provides an event manager, then logs the
		// start time.
		super.onStart();

		if (mParent != null) {
			// overlay shows up event
			YGApplication app = (YGApplication)mParent.getApplication();
			YGPlatformEventManager manager = app.getPFEventManager();
			if (manager != null) {
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_FEEDS, null);
			}
		}
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());		
	}
	@Override
	protected void onStop() {
		if (mParent != null) {
			// overlay hides event
			YGApplication app = (YGApplication)mParent.getApplication();
			YGPlatformEventManager manager = app.getPFEventManager();
			if (manager != null) {
				manager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_FEEDS, null);
			}
		}
		// The end log is added before postLogs so it goes out in the same post.
		YGLogManager.getInstance().addLog( LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		YGLogManager.getInstance().postLogs();
		super.onStop();
	}

	@Override
	public void dismiss() {
		// Cancels any outstanding feed request before the banner is stopped and destroyed.
		if (mrequestFeeds != null) {
			mrequestFeeds.cancel();
		}
		madmobView.stopLoading();
		// The overlay is not shown again once dismissed; its banner goes with it.
		madmobView.destroy();
		super.dismiss();
	}
	private void init() {
		// Must come first, since every findViewById below looks inside this layout.
		setContentView(mID_LAYOUT_FEED_SCREEN);

		YGApplication app = ((YGApplication)mParent.getApplication());
		mAppId = app.getAppId();

		// feed rotator
		mrlFeedRotator = (RelativeLayout)findViewById(R.id.grp_feed_rotator);
		// Consuming every touch here returns true from the dialog's dispatch, so touches on the
		// rotator and list never fall through to the parent activity.
		mrlFeedRotator.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent ev) {
						// don't do anything, just ignore
						return true;
					}
				});
		// feed list
		mrlFeedList = (RelativeLayout)findViewById(R.id.grp_feed_list);
		mrlFeedList.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent ev) {
						// don't do anything, just ignore
						return true;
					}
				});
		mlvFeeds = (ListView)findViewById(R.id.lv_feeds);
		// The adapter keeps this list instance; setFeeds() gives the list a new adapter.
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
		mlvFeeds.setOnItemClickListener(mlistenerOnFeedItemClick);
		
		// menu button
		mbtnMainMenu = (LinearLayout)findViewById(R.id.grp_main_menu);
		ImageButton btnMainMenuLogo = (ImageButton)findViewById(R.id.iv_main_menu_logo);
		btnMainMenuLogo.setOnClickListener(
				new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				openMainMenu();
			}
		});
		// feed rotator
		mflipperFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);
		// Installs the flipper animations, starts flipping and shows the rotator and menu button
		// while hiding the list; switchFeedRotator below may hide the rotator again.
		hideFeedList();
		
		// buttons for showing and hiding the list of feeds
		ImageButton btnExpandFeeds = (ImageButton)findViewById(R.id.btn_expand_feeds);
		// Expanding also asks for fresh feeds; when a request is already pending, only the list is
		// shown.
		btnExpandFeeds.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						loadFeedsFromServer();
						showFeedList();
						// log event
						YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.show", "", System.currentTimeMillis());
					}
				});
		ImageButton btnHideFeeds = (ImageButton)findViewById(R.id.btn_hide_feeds);
		btnHideFeeds.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view){
						hideFeedList();
						
						// log event
						YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".feed.click.hide", "", System.currentTimeMillis());
					}
				});
		// ads button
		mivPaidAds = (ImageView)findViewById(R.id.iv_paid_ads);
		// The paid-ads image and the close-ads button both lead to the main menu; only the close
		// button logs a click.
		mivPaidAds.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMainMenu();						
					}
				});
		// ads rotator
		mrlAds = (RelativeLayout)findViewById(R.id.grp_ads_rotator);
		mbtnCloseAds = (ImageButton)findViewById(R.id.btn_close_ads);
		mbtnCloseAds.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// log event
						YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".noads.click", "", System.currentTimeMillis());
						
						openMainMenu();
					}
				});
		
		// admob settings
		RelativeLayout rlAds = (RelativeLayout)findViewById(R.id.admob_ads);
		mtvAdsMsg = (TextView)findViewById(R.id.tv_ads_message);
		
		// The banner is built in code with the app's AdMob id and placed in the admob_ads
		// container; ads are only requested from switchFeedRotator.
		madmobView = new AdView(mParent, AdSize.BANNER, app.getAdMobId());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		madmobView.setLayoutParams(lparams);
		madmobRequest = new AdRequest();
		madmobView.setAdListener(mlistenerAds);
		rlAds.addView(madmobView);
	
		// Must run after the AdView exists, because it loads or stops the banner.
		switchFeedRotator();		
	}
	/**
	 * The close button is made visible only once an ad arrives; a failure shows the error code's
	 * name in the message text.
	 */
	AdListener mlistenerAds = new AdListener() {
		
		@Override
		public void onReceiveAd(Ad ad) {
			// enable close button
			mbtnCloseAds.setVisibility(View.VISIBLE);
			mtvAdsMsg.setText(null);
		}
		
		@Override
		public void onPresentScreen(Ad ad) {
			
		}
		
		@Override
		public void onLeaveApplication(Ad ad) {
			
		}
		
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
			mtvAdsMsg.setText(errorCode.toString());
		}
		
		@Override
		public void onDismissScreen(Ad ad) {
			
		}
	};
	
	/**
	 * An unknown type is ignored. The screen layout is read only by init, which the constructors
	 * already ran, so changing it afterwards does not change the shown screen.
	 */
	public void setLayoutResource(int type, int id) {
		switch(type) {
		case LAYOUT_FEED_SCREEN:
			mID_LAYOUT_FEED_SCREEN = id;
			break;
		case LAYOUT_FEED_ITEM:
			mID_LAYOUT_FEED_ITEM = id;
			break;
		case LAYOUT_LEADERBOARD_SCREEN:
			mID_LAYOUT_LEADERBOARD_SCREEN = id;
			break;
		}
	}
	/**
	 * A registered player (isRegisteredPlayer() > 0) sees the rotator with the ad area hidden.
	 * Anyone else sees the ad area with either a loading banner, when canShowAds() holds, or the
	 * paid-ads image. This can be called again whenever those answers may have changed.
	 */
	public void switchFeedRotator() {
		YGApplication app = ((YGApplication)mParent.getApplication());

		if (app.isRegisteredPlayer() > 0) {
        	mrlFeedRotator.setVisibility(View.VISIBLE);
			madmobView.stopLoading();
        	mrlAds.setVisibility(View.GONE);
        }
        else {
        	if (app.canShowAds()) {
            	madmobView.loadAd(madmobRequest);
            	madmobView.setVisibility(View.VISIBLE);
        	}
        	else {
        		mivPaidAds.setVisibility(View.VISIBLE);
				madmobView.stopLoading();
        		madmobView.setVisibility(View.GONE);
        	}
        	mrlAds.setVisibility(View.VISIBLE);
        	mrlFeedRotator.setVisibility(View.GONE);
        }
	}
	/**
	 * Shared by the list adapter and the rotator; loadCachedFeeds mutates this instance, while
	 * setFeeds replaces it.
	 */
	ArrayList<Feed> mFeeds;
	/**
	 * 
	 * @param feeds for feed rotator
	 */
	public void setFeeds(ArrayList<Feed> feeds) {
		// The list shows the new feeds at once; the rotator changes only at the next refresh.
		mFeeds = feeds;
		// A fresh adapter is needed because the old one keeps the previous list instance.
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
	}
	/**
	 * Reads every row and column of the "feeds" table in whatever order the query returns them,
	 * turning each row into a Feed by column name.
	 */
	private void loadCachedFeeds() {
		SQLiteDatabase db = ((YGApplication)mParent.getApplication()).getReadableDatabase();
		Cursor cur = db.query(
				"feeds", 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				// Clearing happens only once a first row exists, so an empty table leaves the
				// current feeds in place.
				mFeeds.clear();
				// first record
	    		int feedId = cur.getInt(cur.getColumnIndex("feed_id"));
	    		int action = cur.getInt(cur.getColumnIndex("type"));
	    		String actionParams = cur.getString(cur.getColumnIndex("params"));
	    		String message = cur.getString(cur.getColumnIndex("message"));
	    		String photoUrl = cur.getString(cur.getColumnIndex("photo_url"));
	    		long timeCreated = cur.getLong(cur.getColumnIndex("created_time"));
	    		long timeModified = cur.getLong(cur.getColumnIndex("modifieded_time"));
	    		long timeServer = cur.getLong(cur.getColumnIndex("server_time"));
	    
	    		Feed feed = new Feed();
	    		feed.setId(feedId);
	    		feed.setFeedAction(action);
	    		feed.setFeedActionParams(actionParams);
	    		feed.setMessage(message);
	    		feed.setPhotoUrl(photoUrl);
	    		feed.setCreatedTime(timeCreated);
	    		feed.setModifiedTime(timeModified);
	    		feed.setFeededTime(timeServer);
	    		
	    		mFeeds.add(feed);
				// as long as more records
				while (cur.moveToNext()) {
		    		int nextFeedId = cur.getInt(cur.getColumnIndex("feed_id"));
		    		int nextAction = cur.getInt(cur.getColumnIndex("type"));
		    		String nextActionParams = cur.getString(cur.getColumnIndex("params"));
		    		String nextMessage = cur.getString(cur.getColumnIndex("message"));
		    		String nextPhotoUrl = cur.getString(cur.getColumnIndex("photo_url"));
		    		long nextTimeCreated = cur.getLong(cur.getColumnIndex("created_time"));
		    		long nextTimeModified = cur.getLong(cur.getColumnIndex("modifieded_time"));
		    		long nextTimeServer = cur.getLong(cur.getColumnIndex("server_time"));
					
		    		Feed nextFeed = new Feed();
		    		nextFeed.setId(nextFeedId);
		    		nextFeed.setFeedAction(nextAction);
		    		nextFeed.setFeedActionParams(nextActionParams);
		    		nextFeed.setMessage(nextMessage);
		    		nextFeed.setPhotoUrl(nextPhotoUrl);
	    			nextFeed.setCreatedTime(nextTimeCreated);
	    			nextFeed.setModifiedTime(nextTimeModified);
	    			nextFeed.setFeededTime(nextTimeServer);
	    		
	    			mFeeds.add(nextFeed);
				}//  while (cur.moveToNext())
			} // if (cur.moveToFirst())

			// Closed only after all rows are read.
			cur.close();
		}//if (cur != null)
	}//private void loadCachedFeeds() {
	/**
	 * Does nothing while a request is pending. If the factory returns null, nothing is submitted
	 * and mrequestFeeds stays null, so a later call tries again.
	 */
	private void loadFeedsFromServer() {
		if (mrequestFeeds == null) {
			YGApplication app = (YGApplication)mParent.getApplication();
			WSRequestFactory requestFactory = app.getRequestFactory();
			mrequestFeeds = requestFactory.createRequestGetFeeds(this, app.getAppId(), NUM_IN_FEED_LIST);
			if (mrequestFeeds != null) {
				mrequestFeeds.submit();
			}
		}
	}	
	/**
	 * Feeds are not shown directly. They are written to the cache on a separate thread, and the
	 * handler reloads from the cache when it receives CACHE_UPDATE_SUCCESS.
	 */
	private void onFeedsLoadedFromServer(WSRequest feedsRequest) {
		// if successfully load results, then update database
		Object result = feedsRequest.getResult();
		if (result != null) {
			// parse result
			FeedArray feedsResult = new FeedArray((JSONArray)result);
			if (feedsResult != null) {
				
				int numFeeds = feedsResult.length();
				long now = System.currentTimeMillis();
				ArrayList<Feed> feeds = new ArrayList<Feed>();

				// Null objects and objects without a message are skipped, so 20 returned objects
				// of which 3 lack a message give 17 feeds.
				for (int i = 0; i < numFeeds; i++) {
					FeedObject feedObj = feedsResult.get(i);
					
					if (feedObj != null) {
						String message = feedObj.getMessage();
						if (message != null) {
							Feed feed = new Feed();
							
							feed.setMessage(message);
							feed.setId(feedObj.getId());
							feed.setFeedAction(feedObj.getFeedAction());
							JSONObject json = feedObj.getActionParams();
							if(json != null) {
								feed.setFeedActionParams(json.toString());
							}
							feed.setPhotoUrl(feedObj.getPhotoUrl());

							// The server's creation time becomes the feeded time, while created
							// and modified get the same local time for the whole batch.
							feed.setFeededTime(feedObj.getTimeCreated());
							feed.setCreatedTime(now);
							feed.setModifiedTime(now);					
							feeds.add(feed);
						}//if (message != null) {
					}//if (feedObj != null) {
				}
				
				// update to feeds to database
				FeedCacheUpdateService task = new FeedCacheUpdateService(
						(YGApplication)mParent.getApplication(), 
						mhandlerUpdateCache,
						feeds);
				// The cache is written off this thread; the result comes back only through
				// mhandlerUpdateCache.
				task.start();				
			}
		}//if (result != null) {
	}//private void onFeedsLoadedFromServer(WSRequest feedsRequest) {

	/**
	 * handler of updating feed cache
	 */
	private Handler mhandlerUpdateCache = new Handler() {
		// The Handler is bound to the looper of the thread that built the overlay, so refreshFeeds
		// runs there rather than on the cache thread; messages other than success are ignored.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case FeedCacheUpdateService.CACHE_UPDATE_SUCCESS:
				refreshFeeds();
				break;
			}
		}
	};
	/**
	 * The adapter holds the same mFeeds instance, so refilling that list and then notifying is
	 * enough for the list view.
	 */
	private void refreshFeeds() {
		loadCachedFeeds();
		fillFeedRotator();
		mlvAdapter.notifyDataSetChanged();
	}
	/**
	 * Stops and empties the flipper before adding views, so repeated refreshes do not stack old
	 * items; null entries within the capped range are skipped, leaving fewer views.
	 */
	private void fillFeedRotator() {
		int numFeeds = mFeeds.size();

		if (numFeeds > NUM_FEEDS_IN_ROTATOR) {
			numFeeds = NUM_FEEDS_IN_ROTATOR;
		}
		
		// inflater to create UI from xml file
		LayoutInflater inflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// reset view flipper
		mflipperFeed.stopFlipping();
		mflipperFeed.removeAllViews();

		// load up feeds
		for (int i = 0; i < numFeeds; i++) {
			Feed feed = mFeeds.get(i);
			if (feed != null) {
				RelativeLayout feedView = (RelativeLayout)inflater.inflate(mID_LAYOUT_FEED_ITEM, null);
				// text message
				TextView tv = (TextView)feedView.findViewById(R.id.tv_feed_message);
				// Each rotator item shows at most two lines, cut with an ellipsis at the end.
				tv.setLines(2);
				tv.setEllipsize(TextUtils.TruncateAt.END);

				tv.setText(feed.getMessage());
				// photo
				AsyncImageView iv = (AsyncImageView)feedView.findViewById(R.id.iv_photo);
				// The photo is fetched through AsyncImageView with the application object.
				iv.fetch(feed.getPhotoUrl(), (YGApplication)mParent.getApplication());

				mflipperFeed.addView(feedView);
			}
		}

		// start flipping feeds
		mflipperFeed.startFlipping();
	}
	/**
	 * Action parameters are read from the "pic" object. A missing param gives 0 with optInt, and a
	 * missing string gives an empty string with optString.
	 */
	AdapterView.OnItemClickListener mlistenerOnFeedItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Feed feed = (Feed)parent.getItemAtPosition(position);
			if (feed != null) {
				int action = feed.getFeedAction();
				// 1: leaderboard
				if (action == FeedObject.ACTION_LEADERBOARD) {
					int lbId = 0;
					int appId = 0;
					// get params
					JSONObject jsonParams = feed.getFeedActionParamsInJSON();
					if (jsonParams != null) {
						JSONObject joParam = jsonParams.optJSONObject("pic");
						if (joParam!= null) {
							lbId = joParam.optInt("lbid");
							appId = joParam.optInt("appid");
						}
					}
					
					// With pic {"lbid":4,"appid":12} and mAppId 12 this opens leaderboard 4;
					// another app id opens nothing, and a missing lbid gives 0, so no
					// LeaderboardType extra is sent.
					if (appId == mAppId) {
						openLeaderboard(lbId);
					}
				}
				// 3: profile of another app
				else if (action == FeedObject.ACTION_APP) {
					int appId = 0;
					// get params
					JSONObject jsonParams = feed.getFeedActionParamsInJSON();
					if (jsonParams != null) {
						JSONObject joParam = jsonParams.optJSONObject("pic");
						if (joParam!= null) {
							appId = joParam.optInt("appid");
						}
					}
					
					// Only a positive id of a different app opens its profile; this app's own id
					// or a missing one does nothing.
					if (appId > 0 && appId != mAppId) {
						openAppProfile(appId);
					}
				}
				// 2: friends manager
				else if (action == FeedObject.ACTION_FRIENDS) {
					String listType = null;
					// get params
					JSONObject jsonParams = feed.getFeedActionParamsInJSON();
					if (jsonParams != null) {
						JSONObject joParam = jsonParams.optJSONObject("pic");
						if (joParam!= null) {
							listType = joParam.optString("fm_type");
						}
					}
					
					// Opens even without parameters; listType stays null only when the params or
					// the "pic" object are absent.
					openFriendsManager(listType);
				}
			}
		}
	};
	/**
	 * The menu button goes away and the list slides in over 500 ms; the rotator is hidden and
	 * stops flipping while the list covers it.
	 */
	private void showFeedList() {
		// hide menu button
		mbtnMainMenu.setVisibility(View.GONE);

		// add animation to list of feeds
		Animation animIn  = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		animIn.setDuration(500);
		mrlFeedList.setAnimation(animIn);
		mrlFeedList.setVisibility(View.VISIBLE);
		
		// set feed rotator invisible
		mrlFeedRotator.setVisibility(View.GONE);
		mflipperFeed.stopFlipping();
	}
	/**
	 * Reverses showFeedList: it reinstalls the flipper's in and out animations, resumes flipping
	 * and slides the list out over 500 ms.
	 */
	private void hideFeedList() {
		mflipperFeed.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
	    mflipperFeed.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));
		// set feed rotator visible
		mrlFeedRotator.setVisibility(View.VISIBLE);
		mflipperFeed.startFlipping();
		
		// show menu button
		mbtnMainMenu.setVisibility(View.VISIBLE);

		// add animation to list of feeds
		Animation animOut  = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
		animOut.setDuration(500);
		mrlFeedList.setAnimation(animOut);
		mrlFeedList.setVisibility(View.GONE);
		
	}
	/**
	 * SINGLE_TOP reuses the main menu activity when it is already on top instead of stacking
	 * another.
	 */
	private void openMainMenu() {
		// create the Intent to launch MainMenu 
		if (mParent == null) {
			Log.e("YG Platform", "Parent of Feed overlay is null.");
		}
		else {
			Intent intent = new Intent(mParent, YGMainMenuActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	// Request code ACT_MAIN_MENU identifies the main menu result in the parent activity;
	    	// ACT_LEADERBOARD is used for the leaderboard.
	    	mParent.startActivityForResult(intent, YGBaseActivity.ACT_MAIN_MENU);
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".menu.click", "registered", System.currentTimeMillis());
		}		
	}
	/**
	 * The leaderboard screen gets this overlay's leaderboard layout id, and a type only when the
	 * id is positive.
	 */
	private void openLeaderboard(int leaderboardId) {
		// create the Intent to launch Leaderboard screen
		Intent intent = new Intent(mParent, LeaderboardActivity.class);
		intent.putExtra("LayoutId", mID_LAYOUT_LEADERBOARD_SCREEN);

		if (leaderboardId > 0) {
			intent.putExtra("LeaderboardType", leaderboardId);
		}
		// start the Activity
		mParent.startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
	}
	/**
	 * Started without a result request, unlike the main menu and the leaderboard.
	 */
	private void openFriendsManager(String listType) {
		Intent intent = new Intent(mParent, FriendsManagerActivity.class);
		if (listType != null) {
			intent.putExtra("DefaultListType", listType);
		}
		// start the Activity
		mParent.startActivity(intent);
	}
	/**
	 * open app profile
	 */
	private void openAppProfile(int appId) {
		// AppId is added only when positive.
		Intent intent = new Intent(mParent, AppProfileActivity.class);
		if (appId > 0) {
			intent.putExtra("AppId", appId);
		}
		mParent.startActivity(intent);
	}
	/**
	 * A touch the dialog does not consume goes to the parent activity, so the activity under the
	 * overlay still reacts to it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		if (!result) {
			result = mParent.dispatchTouchEvent(ev);
		}
		return result;
	}
	/**
	 * Back is handled here, Search is swallowed by returning true, and every other key is passed
	 * to the parent, returning the parent's answer.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean result = true;
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				// Key-down closes an open feed list; otherwise it goes to the parent, and so does
				// the key-up that the parent's Back acts on.
				if (mrlFeedList.getVisibility() == View.VISIBLE) {
					// hide feed list
					hideFeedList();
				}
				else {
					result = mParent.dispatchKeyEvent(e);
				}
			}
			else if (mrlFeedList.getVisibility() != View.VISIBLE) {
				result = mParent.dispatchKeyEvent(e);
			}
		}
		else if (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			// ignore this key as well
		}
		else {
			result = mParent.dispatchKeyEvent(e);
		}
		return result;
	}
	// call back
	public void receivedResponse(WSRequest request) {
		// Comparing by identity ignores responses from requests other than the current one;
		// clearing afterwards lets the next expand submit a new request.
		if (request == mrequestFeeds) {
			onFeedsLoadedFromServer(request);
			mrequestFeeds = null;
		}
	}
	/**
	 * Errors only clear the pending request, which leaves the shown feeds as they were and lets a
	 * later call retry.
	 */
	public void receivedError(WSRequest request) {
		if (request == mrequestFeeds) {
			mrequestFeeds = null;
		}
	}
}
