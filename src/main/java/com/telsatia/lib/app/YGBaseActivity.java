/*
 * Provides the abstract launcher activity that a game extends. It plays a logo splash video,
 * checks for the AIR runtime when required, and then starts the game activity the subclass names.
 * On the very first launch it fills the local database from bundled raw resources on worker
 * threads; on each start it reports a play start and fetches the application config from the
 * server. Config entries become app_data rows keyed by tags such as name.package and
 * name.package.status, and the status value drives a cycle of download, unzip into the app's data
 * directory and cleanup. Web request results return through receivedResponse and receivedError,
 * which route each one by comparing it against the pending fields and the download map.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGFileDownloader;
import com.telsatia.lib.service.YGLocalContactsScraper;
import com.telsatia.lib.utils.FileUtils;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppActionObject;
import com.telsatia.lib.ws.model.AppConfigObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.ContentConfigArray;
import com.telsatia.lib.ws.model.ContentConfigObject;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.model.LeaderboardActionObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MarketActionObject;
import com.telsatia.lib.ws.model.MarketObject;
import com.telsatia.lib.ws.model.UrlActionObject;
import com.telsatia.lib.ws.model.UserActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YGBaseActivity extends Activity implements WSRequest.IWSRequestCallback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * whether to finish, start the contacts scraper or check the runtime again.
     */
    public static final int ACT_GAME = 101;
    public static final int ACT_USER_FLOW = 102;
    public static final int ACT_LEADERBOARD = 103;
    public static final int ACT_MAIN_MENU = 104;
    public static final int ACT_PKG_INSTALLER = 500;
	
	/**
	 * Suffixes appended to app_data tags: .cache marks the row holding the downloaded package's
	 * temp file path, .status the row holding the download state (0 fetch, 1 requested, 2
	 * downloaded, 3 not needed), and .save a row kept from an older config until cleanup removes
	 * it.
	 */
	private static final String PKG_SUFFIX_CACHE = ".cache";
	private static final String PKG_SUFFIX_STATUS = ".status";
	private static final String PKG_SUFFIX_SAVE = ".save";

	/**
	 * Raw resource id of the splash video; displayLogoSplash builds an android.resource URI from
	 * the package name and this id.
	 */
	protected static final int LOGO_VIDEO = R.raw.nom_logo;

	/**
	 * Set in init and again in every onStart from getApplication; most methods dereference it
	 * directly, so they must not run before onCreate.
	 */
	protected YGApplication mApplication = null;
	/**
	 * Pending config request; while it is non-null loadApplicationConfigFromServer sends no new
	 * one. Both callbacks clear it when they see it.
	 */
	private WSRequest mrequestAppConfig;
	/**
	 * Pending score submission; a new submitLocalHighScores call cancels and replaces it, and a
	 * successful response refreshes every leaderboard cache.
	 */
	private WSRequest mrequestSubmitScore;
	
	/**
	 * Activity classes to launch; when no setter supplied one, the abstract getters are asked on
	 * first use and the answer is kept.
	 */
	private Class<YGGameActivity> mclassGameActivity = null;
	private Class<YGUserFlowActivity> mclassUserFlowActivity = null;
	
	/**
	 * When set, this activity hosts the coming-soon dialog shown by mhandlerMarketLauncher.
	 */
	private YGAIRAppActivity mAIRActivity = null;
	/**
	 * True until onStart and again from onStop; startGameActivity does nothing while it is true,
	 * so a splash or download that ends in the background does not launch the game.
	 */
	private boolean mPaused = true;
	
	/**
	 * Maps each in-flight package download to its content name. It routes callbacks to the right
	 * content and, through containsValue, stops a second download of the same content.
	 */
	HashMap<WSRequest, String> mrequestQueueDownload = new HashMap<WSRequest, String>();
	/**
	 * Created at most once, since nothing here resets it, so only one installer download is
	 * started for the life of this activity.
	 */
	YGFileDownloader mAIRLoader = null;

	public void setAIRGameActivity(YGAIRAppActivity activity) {
		mAIRActivity = activity;
	}
	
	
    public YGAIRAppActivity getAIRGameActivity() {
    	return mAIRActivity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set on the window before any content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which init calls next; the
		// platform rejects feature requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The activity is being created.
		init();
	}

	@Override
	protected void onDestroy() {
		// Only the config request is cancelled here; download and score requests are not touched.
		if (mrequestAppConfig != null) {
			mrequestAppConfig.cancel();
		}
		
		// The log manager singleton is checked for null before cleanup; pending entries were
		// already posted in onStop.
		YGLogManager mgrLog = YGLogManager.getInstance();
		if (mgrLog != null) {
			mgrLog.cleanup();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Re-registers this instance with the application on every start, not only at creation.
		mApplication = (YGApplication) getApplication();
		mApplication.setBaseActivity(this);
		
		// Return statistics for notification click
		Intent intent = getIntent();
		if (intent != null) {
		    // -1 is the default when the intent carries no id; only a positive id is treated as a
		    // notification click and that notification is cancelled.
		    int notifId = intent.getIntExtra("NotificationId", -1);
		    if (notifId > 0) {
	            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            notifManager.cancel(notifId);
		        // Only the notification with this fixed id also writes a log entry.
		        if (notifId == 9999) {
                    // Log
		            long now = System.currentTimeMillis();
		            YGLogManager.getInstance().addLog("air.notification", "", now);
		        }
		    }
		}
		
		// Cleared before the launch check below so that onLogoSplashCompleted can reach
		// startGameActivity, which returns early while paused.
		mPaused = false;
		
		// When the splash already completed in this process, skip it and go on to the runtime
		// check and game launch.
		if (mApplication != null && mApplication.isLaunched()) {
			onLogoSplashCompleted();
		}
		
		// Track the play start.
        WSRequestFactory requestFactory = mApplication.getRequestFactory();
        // The factory may return null, in which case nothing is sent.
        WSRequest request = requestFactory.createRequestSubmitPlayStart(this);
        if (request != null) {
            request.submit();
        }
        
        // Runs after the play-start request; it sends a config request only when none is pending.
        loadApplicationConfigFromServer();
	}
	
	@Override
	protected void onStop() {
		// Marked paused first so nothing finishing during the stop launches the game; then the
		// buffered log entries are sent.
		mPaused = true;
		YGLogManager.getInstance().postLogs();
		
		super.onStop();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Resumes the splash video suspended in onPause; mvvLogo is null once the splash has
        // finished, so this is skipped afterwards.
        if (mvvLogo != null && !mvvLogo.isPlaying()) {
            mvvLogo.resume();
        }
    }
    
    @Override
    protected void onPause() {
        // Suspending here keeps the splash from playing on while the activity is hidden; onResume
        // continues it.
        if (mvvLogo != null && mvvLogo.isPlaying()) {
            mvvLogo.suspend();
        }
        
        super.onPause();
    }
	
	/**
	 * Hook for subclasses that want another layout; when the splash is shown, the layout must
	 * contain a VideoView with id vv_logo.
	 */
	protected void setContentViewManually() {
		setContentView(R.layout.logo_screen);
	}
	
	/**
	 * Called once from onCreate: sets the layout, starts the notification service, seeds data on
	 * first launch and then either shows the splash or moves straight on.
	 */
	private void init() {
	    setContentViewManually();
	    mApplication = (YGApplication) getApplication();
		mApplication.setBaseActivity(this);
	    
	    // First, make sure notification service is running
        mApplication.startNotificationService();
		
		// Initializations should be done only once when the application just 
		// started for the first time.
		Preferences pref = mApplication.getPreferences();
		// The preferences flag limits the bundled data load to the first launch of the
		// installation.
		if (!pref.isInitialized()) {
			doFirstLaunchTasks();
			pref.setAppInitialized(true);
		}
		
		// isLaunched becomes true through markLaunched when the splash video completes, so a
		// recreated activity skips the video.
		if (mApplication.isLaunched()) {
			onLogoSplashCompleted();
		} else {
			displayLogoSplash();
		}
	}
	
	/**
	 * Each loader runs on its own thread with no ordering among them; the feeds and leaderboard
	 * loaders clear their tables before inserting.
	 */
	private void doFirstLaunchTasks() {
		// Load feeds and leaderboard data from default data which is bundled with the application package.
		LoadBundledFeedsTask taskLoadFeeds = new LoadBundledFeedsTask();
		taskLoadFeeds.start();
		
        LoadBundledLeaderboardTask taskLoadLeaderboard = new LoadBundledLeaderboardTask();
        taskLoadLeaderboard.start();
        
        // The bundled config is written only if its version is newer than the stored one, so a
        // newer server config saved earlier stays in place.
        new LoadBundledApplicationConfigTask().start();
	}
	
	private void loadApplicationConfigFromServer() {
		// Guards against overlapping config requests; the field is reset in receivedResponse and
		// receivedError.
		if (mrequestAppConfig == null) {
			WSRequestFactory requestFactory = mApplication.getRequestFactory();
			int appId = mApplication.getAppId();
			int yid = mApplication.getPlayer().getYoinkId();
			mrequestAppConfig = requestFactory.createRequestGetAppConfig(this, appId, yid);
			if (mrequestAppConfig != null) {
				mrequestAppConfig.submit();
			}
		}
	}
	
	private void downloadContentsPackage(String contentName) {
		// Skips content that already has a download in flight; the map's values are content names.
		if (!mrequestQueueDownload.containsValue(contentName)) {
			// 1. Read package URL.
			String url = null;
			SQLiteDatabase db = mApplication.getWritableDatabase();
			
			String tag = contentName + ".package";
			String where = "tag=?";
			String[] whereArgs = new String[] { tag };
			// Ordered newest first so the most recently written package URL wins when several rows
			// share this tag.
			Cursor cur = db.query("app_data", null, where, whereArgs, null, null, "modifieded_time DESC");
			
			if (cur != null && cur.moveToFirst()) {
				url = cur.getString(cur.getColumnIndex("value"));
			}
			if (cur != null) {
				cur.close();
			}
			
			// With no URL or an empty one the status stays unchanged, so the next status scan
			// tries again.
			if (url != null && url.length() != 0) {
				// 2. Issue a download request.
				WSRequestFactory requestFactory = mApplication.getRequestFactory();
				// The image request type fetches the raw package bytes; onPackageDownloaded later
				// casts its result to byte[].
				WSRequest request = requestFactory.createRequestGetImage(this, url);
				if (request != null) {
					// tag now becomes name.package.status; the same tag=? clause matches it below.
					tag += PKG_SUFFIX_STATUS;
					
					// 3. Update status to 'download requested'.
					ContentValues values = new ContentValues();
					// Status 1 marks the download as requested; restoreContentPackage ignores this
					// value, so the content is not queued again while it is pending.
					values.put("value", String.valueOf(1));
					values.put("modifieded_time", System.currentTimeMillis());
					db.update("app_data", values, where, new String[] { tag });
					
					// Registered before submit so the callback can always find the content name
					// for this request.
					mrequestQueueDownload.put(request, contentName);
					request.submit();
					
                    // Log
                    long now = System.currentTimeMillis();
                    YGLogManager.getInstance().addLog("nuf.update.start_downloading", contentName, now);
				}
			}
		}
	}
	
	/**
	 * Runs when the server config arrives: stores it if newer, then scans status rows, which
	 * starts downloads for new packages and restores any already downloaded.
	 */
	private void onApplicationConfigLoaded(WSRequest request) {
		Object result = request.getResult();
		if (result != null) {
			// The request result is expected to be a JSONObject here.
			AppConfigObject latestConf = new AppConfigObject((JSONObject) result);
			if (latestConf != null) {
				updateApplicationConfigOnLocalDatabase(latestConf);
				restoreContentPackage();
			}
		}
	}

	/**
	 * This method initializes application configurations using bundled configuration data.
	 * @return  'True' if the configuration data are successfully loaded, otherwise, returns 'false'.
	 */
	protected boolean loadBundledApplicationConfig() {
		// Reads the raw resource whose id the application supplies into a string before parsing
		// it.
		String defaultConfigJson = FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultAppConfigResId());
		
		boolean ack = true;
		try {
			AppConfigObject config = new AppConfigObject(defaultConfigJson);
			// A version not newer than the stored one also yields false, not only a parse error.
			ack = updateApplicationConfigOnLocalDatabase(config);
		} catch (JSONException e) {
			Log.e("YGBaseActivity", "Failed to load bundled default configs.");
			ack = false;
		}

		return ack;
	}
	
	/**
	 * Applies a config only when its version is greater than the stored one: stored 3 with
	 * incoming 4 writes rows, while incoming 3 returns false and changes nothing. Content configs
	 * are written in one transaction and file configs in a second; the stored version advances
	 * only if both succeed, so a failed apply is attempted again the next time that version
	 * arrives.
	 */
	private boolean updateApplicationConfigOnLocalDatabase(AppConfigObject config) {
		boolean ack = true;
		long latestVersion = config.getVersion();
		Preferences prefs = mApplication.getPreferences();
		long curVersion = prefs.getAppConfigVersion();
		if (latestVersion > curVersion) {
			// Put the configs into the local database.
			ContentConfigArray contents = config.getContentConfigs();
			if (contents != null) {
				int numContents = contents.length();
				// An empty content list counts as an error and leaves the stored version
				// unchanged.
				if (numContents != 0) {
					SQLiteDatabase db = mApplication.getWritableDatabase();
					
					long now = System.currentTimeMillis();
					ContentValues values = new ContentValues();
					ContentConfigObject content;
					
					// All content rows share one transaction, so a failure part way rolls every
					// change in this loop back.
					db.beginTransaction();
					try {
						for (int i = 0; i < numContents; i++) {
							content = contents.get(i);
							if (content != null) {
								String contentName = content.getName();

								// Save previously downloaded package information.
								// Just turn the entry into a saved state.
								String tag;
								// Every existing row whose tag starts with the content name and a
								// dot is renamed with a .save suffix, keeping old values such as
								// the package URL while fresh rows go in under the plain tags.
								String where = "tag like ?";
								// For content game the pattern game.% matches game.root,
								// game.package, game.package.status and so on.
								Cursor cur = db.query("app_data", null, where, new String[] { contentName + ".%" }, null, null, null);
								if (cur != null && cur.moveToFirst()) {
									do {
										tag = cur.getString(cur.getColumnIndex("tag"));
										values.clear();
										values.put("tag", tag + PKG_SUFFIX_SAVE);
										values.put("modifieded_time", now);
										where = "tag=?";
										// The where variable was switched to an exact match for
										// the rename; the query above already ran with the like
										// pattern.
										db.update("app_data", values, where, new String[] { tag });
									} while (cur.moveToNext());
								}
								if (cur != null) {
									cur.close();
								}
								
								// root url
								String val = content.getRoot();
								// Each non-null field becomes a new text row; a field missing from
								// the config gets no row.
								if (val != null) {
									tag = contentName + ".root";
									values.clear();
									values.put("tag", tag);
									values.put("value", val);
									values.put("type", "text");
									values.put("created_time", now);
									values.put("modifieded_time", now);
									db.insert("app_data", null, values);
								}
								
								// start page url
								val = content.getStartPage();
								if (val != null) {
									tag = contentName + ".start_page";
									values.clear();
									values.put("tag", tag);
									values.put("value", val);
									values.put("type", "text");
									values.put("created_time", now);
									values.put("modifieded_time", now);
									db.insert("app_data", null, values);
								}
								
								// Package URL
								val = content.getPackageUrl();
								if (val != null) {
									tag = contentName + ".package";
									values.clear();
									values.put("tag", tag);
									values.put("value", val);
									values.put("type", "text");
									values.put("created_time", now);
									values.put("modifieded_time", now);
									db.insert("app_data", null, values);
									
									// A fresh package gets status 0, so the scan in
									// restoreContentPackage will start downloading it.
									tag += PKG_SUFFIX_STATUS;
									values.clear();
									values.put("tag", tag);
									// Stored as an integer; restoreContentPackage reads it back as
									// a string and parses it.
									values.put("value", 0);
									values.put("type", "integer");
									values.put("created_time", now);
									values.put("modifieded_time", now);
									db.insert("app_data", null, values);
								} else {
									// Without a package URL there is nothing to download, so the
									// rows just renamed with .save are deleted at once.
									String tag_pkg = contentName 
                                                   + ".%"
                                                   + PKG_SUFFIX_SAVE;
									where = "tag like ?";
									db.delete("app_data", where, new String[] { tag_pkg });
								}
							}
						}
						db.setTransactionSuccessful();
					} catch (Exception e) {
						// Any exception marks failure; the transaction then ends without being
						// marked successful and is rolled back.
						ack = false;
					} finally {
						db.endTransaction();
					}
					
					// Store info about content files.
					if (ack) {
						// File configs carry only a package URL, which is updated in place or
						// inserted when no row has that tag yet; no status row is written for
						// them.
						ContentConfigArray files = config.getFileConfigs();
						if (files != null) {
							int numFiles = files.length();
							db.beginTransaction();
							try {
								for (int i = 0; i < numFiles; i++) {
									content = files.get(i);
									if (content != null) {
										String contentName = content.getName();
										
										// Package URL
										String val = content.getPackageUrl();
										if (val != null) {
											String tag = contentName + ".package";
											String where = "tag=?";
											values.clear();
											values.put("tag", tag);
											values.put("value", val);
											values.put("type", "text");
											values.put("modifieded_time", now);
											
                                            // Update if there already is a record.
											int updated = db.update("app_data", values, where, new String[] { tag });
											// update returns the number of rows changed; zero
											// means the tag is new, so created_time is added and
											// the row inserted.
											if (updated < 1) {
												values.put("created_time", now);
												db.insert("app_data", null, values);
											}
										}
									}
								}
								db.setTransactionSuccessful();
							} catch (Exception e) {
								ack = false;
							} finally {
								db.endTransaction();
							}
						}
					}
					
	                if (ack) {
                        // Saved last, so the version moves forward only after both transactions
                        // committed.
                        prefs.setAppConfigVersion(latestVersion);   
	                }
				} else {
					ack = false;
					Log.e("YGBaseActivity", "No content config.");
				}
			} else {
				ack = false;
				Log.e("YGBaseActivity", "Failed to load bundled default content configs.");
			}
		} else {
			// An equal or older version returns false, which callers cannot tell apart from a
			// failure.
			ack = false;
		}
		return ack;
	}
	
	/**
	 * This method initializes feeds using bundled data in the application package. 
	 * @return 'True' if the data are successfully loaded, otherwise, returns 'false'.
	 */
	private boolean loadBundledFeeds() {
		// Returns false on unparseable JSON or on the first exception while storing; a failed
		// insert is only logged and does not change the result.
		boolean ack = false;
		String defaultFeedsJson = FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultFeedsResId());
		
		FeedArray feeds;
		try {
			feeds = new FeedArray(defaultFeedsJson);
		} catch (JSONException e) {
			Log.e("YGBaseActivity", "Failed to load bundled default feeds.");
			return false;
		}
		
		int numFeeds = feeds.length();
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		ack = true;
		
		// Delete all previous loaded feeds first.
		db.delete("feeds", null, null);
		
		// The feeds table was just emptied outside any transaction, so afterwards it holds only
		// the bundled set, or part of it if the loop stops early.
		for (int i = 0; i < numFeeds; i++) {
			try {
				FeedObject feed = feeds.get(i);

                values.clear();
                
                String message = feed.getMessage();
                // Feeds without a message are skipped and do not count as an error.
                if (message != null) {
                    values.put("message", message);
                    values.put("feed_id", feed.getId());
                    values.put("type", feed.getFeedAction());
                    values.put("created_time", now);
                    values.put("modifieded_time", now);
                    // server_time receives the same local timestamp as the two other time columns.
                    values.put("server_time", now);
                    
                    long ret = db.insert("feeds", null, values);
                    if (ret <= 0) {
                        Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store feed record to database.");
                    }
                }				
			} catch (Exception e) {
				ack = false;
				// Stops at the first exception; rows already inserted stay in the table.
				break;
			}
		}
		
		return ack;
	}
	
	/**
	 * Same pattern as loadBundledFeeds for leaderboard_scores: empty the table, then insert each
	 * bundled score, stopping at the first exception and returning false then or on unparseable
	 * JSON.
	 */
	private boolean loadBundledLeaderboard() {
        boolean ack = false;
        String defaultScoreJson = FileUtils.raw2String(mApplication.getResources(), mApplication.getDefaultLeaderboardResId());
        
        LeaderboardScoreArray scores;
        try {
            scores = new LeaderboardScoreArray(defaultScoreJson);
        } catch (JSONException e) {
            return false;
        }
        
        int numScores = scores.length();
        SQLiteDatabase db = mApplication.getWritableDatabase();
        
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        ack = true;
        
        // Delete all previous loaded score first.
        db.delete("leaderboard_scores", null, null);
        
        for (int i = 0; i < numScores; i++) {
            try {
                LeaderboardScoreObject score = scores.get(i);

                values.clear();
                
                values.put("leaderboard_type", score.getScoreType());
                values.put("yoink_id", score.getYoinkId());
                values.put("play_id", score.getPlayId());
                values.put("nick_name", score.getNickName());
                values.put("first_name", score.getFirstName());
                values.put("last_name", score.getLastName());
                values.put("score", score.getScore());
                values.put("global_rank", score.getGlobalRank());
                values.put("friend_rank", score.getFriendRank());
                // Photo columns start empty for bundled scores.
                values.put("photo_1", "");
                values.put("photo_2", "");
                values.put("created_time", now);
                values.put("modifieded_time", now);
                values.put("server_time", now);
                
                long ret = db.insert("leaderboard_scores", null, values);
                if (ret <= 0) {
                    Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store score record to database.");
                }
            } catch (Exception e) {
                ack = false;
                break;
            }
        }
        
        return ack;
    }
	
	/**
	 * Writes the downloaded bytes to a temp file in the cache directory and records its path under
	 * name.package.cache. Returns false if the result is null, the file cannot be created or
	 * written, or the row cannot be inserted.
	 */
	private boolean onPackageDownloaded(WSRequest request, String contentName) {
		boolean ack = true;
		
		byte[] pkgData = (byte[]) request.getResult();
		if (pkgData != null) {
			// Save it to cache.
			File cacheDir = getCacheDir();
			File dataFile = null;
			try {
				// createTempFile chooses a unique name starting with ygpkg and ending in .tmp, so
				// repeated downloads do not overwrite each other.
				dataFile = File.createTempFile("ygpkg", ".tmp", cacheDir);
			} catch (IOException e) {
				return false;
			}
			
			String cachePath = dataFile.getAbsolutePath();
			ack = FileUtils.exportToFile(cachePath, pkgData);
			
			if (ack) {
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String tag = contentName 
				           + ".package"
				           + PKG_SUFFIX_CACHE;
				
				long now = System.currentTimeMillis();
				
				ContentValues values = new ContentValues();
				values.put("tag", tag);
				values.put("value", cachePath);
				values.put("type", "text");
				values.put("created_time", now);
				values.put("modifieded_time", now);
				
				long ret = db.insert("app_data", null, values);
				// insert returns -1 on failure; the file is then deleted so no unreferenced file
				// stays in the cache directory.
				if (ret <= 0) {
					dataFile.delete();
					ack = false;
				}
			}
		} else {
			ack = false;
		}
		
		return ack;
	}
	
	/**
	 * Unzips one downloaded package on a worker thread; only after a successful restore does it
	 * log the update and remove the cache file and its tracking rows.
	 */
	public class RestoreContentsTask extends Thread {
		private String mContentsName = null;
		
		public RestoreContentsTask(String contentsName) {
			// The name is needed to build every tag, so null is rejected when the task is built
			// rather than later in run.
			if (contentsName == null) {
				throw new IllegalArgumentException("The argument 'contentsName' cannot be null");
			}
			mContentsName = contentsName;
		}
		
		@Override
		public void run() {
			if (restoreContentPackage(mContentsName)) {
	            // Log
	            long now = System.currentTimeMillis();
	            YGLogManager.getInstance().addLog("nuf.update.updated", mContentsName, now);
                
				// Reclaim disk space.
				deleteCachedContents(mContentsName);
			}
		}
	}
	
	/**
	 * Thin Thread wrapper so the bundled config load runs off the main thread; its boolean result
	 * is discarded.
	 */
	public class LoadBundledApplicationConfigTask extends Thread {
		public LoadBundledApplicationConfigTask() {
			// Nothing to do.
		}
		
		@Override
		public void run() {
			loadBundledApplicationConfig();
		}
	}
	
	/**
	 * Thread wrapper for loadBundledFeeds, started from doFirstLaunchTasks.
	 */
	public class LoadBundledFeedsTask extends Thread {
		public LoadBundledFeedsTask() {
			// Nothing to do.
		}
		
		@Override
		public void run() {
			loadBundledFeeds();
		}
	}
	
    /**
     * Thread wrapper for loadBundledLeaderboard, started from doFirstLaunchTasks.
     */
    public class LoadBundledLeaderboardTask extends Thread {
        public LoadBundledLeaderboardTask() {
            // Nothing to do.
        }
        
        @Override
        public void run() {
            loadBundledLeaderboard();
        }
    }
	
	/**
	 * Scans every status row and acts on its value: 0 starts a download, 2 starts an unzip thread,
	 * 3 deletes cached content, and 1 or any other value is left alone. It returns true in every
	 * case.
	 */
	public boolean restoreContentPackage() {
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		// Find all 'package status' fields and process them accordingly.
		String where = "tag like '%package.status'";
		// The literal pattern matches tags ending in package.status, such as game.package.status,
		// but not rows renamed with .save.
		Cursor curContent = db.query("app_data", null, where, null, null, null, null);
		if (curContent != null && curContent.moveToFirst()) {
			do {
				String tag = curContent.getString(curContent.getColumnIndex("tag"));
				// The content name is the text before the first dot: game.package.status gives
				// game, so a name containing a dot would be cut short.
				String contentsName = tag.substring(0, tag.indexOf("."));
				// Values written as text or as integer both read back as decimal strings here and
				// parse to the status code.
				int status = Integer.parseInt(curContent.getString(curContent.getColumnIndex("value")));
				
				switch (status) {
				case 0:
					// No package yet. Download it.
					downloadContentsPackage(contentsName);
					break;
				case 2:
					// Package downloaded. Restore it.
					RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentsName);
					taskRestoreContents.start();
					break;
				case 3:
					// Cached contents are not needed anymore. Remove it.
					deleteCachedContents(contentsName);
					break;
				default:
					break;
				}
			} while (curContent.moveToNext());
		}
		if (curContent != null) {
			curContent.close();
		}
		
		return true;
	}

	/**
	 * Reads the cached package path and the content's root directory from app_data, opens the
	 * package as a stream and extracts it below the app's data directory at that root. Returns
	 * false if either row is missing, the stream cannot be opened or the root resolves outside
	 * that directory.
	 */
	public boolean restoreContentPackage(String contentName) {
		boolean ack = true;
		
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		// 1. URL of cached package.
		String tag = contentName + ".package" + PKG_SUFFIX_CACHE;
		String where = "tag=?";
		Cursor cur = db.query("app_data", null, where, new String[] { tag }, null, null, null);
		
		if (cur != null && cur.moveToFirst()) {
			String packageUrl = cur.getString(cur.getColumnIndex("value"));
			if (cur != null) {
				cur.close();
			}
			
			// 2. If the cached path is not prefixed with protocol name, add "file://" to the beginning.
			if (packageUrl.startsWith("/")) {
				packageUrl = "file://" + packageUrl;
			}
			
			// 3. Restore local resources by extracting them from a ZIP file.
			tag = contentName + ".root";
			cur = db.query("app_data", null, where, new String[] { tag }, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				String root = cur.getString(cur.getColumnIndex("value"));
				if (cur != null) {
					cur.close();
				}
				
				// Wrap up input stream. 
    			InputStream isZip = null;
    			try {
    				URL url = new URL(packageUrl);
    				// Opening through URLConnection lets the row hold either a local file path or
    				// a URL that already has a scheme.
    				URLConnection conn = url.openConnection();
    				isZip = conn.getInputStream();
    				ack = true;
    			} catch (FileNotFoundException e) {
    				ack = false;
    			} catch (MalformedURLException e) {
    				ack = false;
    			} catch (IOException e) {
    				ack = false;
    			}
    			
    			// The configured root must resolve to a directory below the data directory;
    			// otherwise the stream is closed and nothing is extracted.
    			if (ack && !isPathInside(new File("/data/data/" + getPackageName()), root)) {
    				ack = false;
    				try {
    					isZip.close();
    				} catch (IOException e) {
    				}
    			}
    			
    			if (ack) {
    				// For root updates/game this creates /data/data/<package>/updates if missing,
    				// then deletes and recreates /data/data/<package>/updates/game so files from
    				// an earlier package do not remain beside the new ones.
    				StringBuilder updatesDirPath = new StringBuilder("/data/data/" + getPackageName());
    				String[] dirNames = root.split("/");
    				int numDirs = dirNames.length;
    				File updatesDir = null;
    				
    				// Every directory but the last is created only if absent, one level per step,
    				// because mkdir creates a single level.
    				for (int i = 0; i < numDirs - 1; i++) {
       					updatesDirPath.append("/");
       					updatesDirPath.append(dirNames[i]);
       					updatesDir = new File(updatesDirPath.toString());
       					if (!updatesDir.exists()) {
       					    updatesDir.mkdir();
       					}
    				}
    				
    				updatesDirPath.append("/");
    				updatesDirPath.append(dirNames[numDirs - 1]);
    				updatesDir = new File(updatesDirPath.toString());
    				// If there's some file with the name, directory creation fails. 
    				// Delete them if any.
    				if (updatesDir.exists()) {
    				    FileUtils.deleteFile(updatesDir);
    				}
    				// The last directory is created fresh and the zip is extracted into it; ack
    				// stays true once the stream opened and the path check passed.
    				updatesDir.mkdir();
    				
    				// Unzip files.
    				FileUtils.unzipFileByInputStream(isZip, updatesDirPath.toString());
    				
    				try {
    					isZip.close();
    				} catch (IOException e) {
    				}
    			}
			} else {
				if (cur != null) {
					cur.close();
				}
				ack = false;
			}
		} else {
			if (cur != null) {
				cur.close();
			}
			ack = false;
		}
		
		return ack;
	}
	
	/**
	 * Appends relativePath one segment at a time to baseDir and canonicalises each prefix, failing
	 * as soon as one falls outside. For base /data/data/p, root a/b resolves to p/a then p/a/b and
	 * returns true; ../x resolves to /data/data and returns false; a root of . resolves to the
	 * base itself, which the final check rejects. An IOException during canonicalisation also
	 * yields false.
	 */
	private static boolean isPathInside(File baseDir, String relativePath) {
		try {
			String basePath = baseDir.getCanonicalPath();
			StringBuilder path = new StringBuilder(basePath);
			String[] names = relativePath.split("/");
			String current = basePath;
			for (int i = 0; i < names.length; i++) {
				path.append("/");
				path.append(names[i]);
				current = new File(path.toString()).getCanonicalPath();
				// Appending the separator keeps a sibling such as /data/data/p2 from passing as
				// inside /data/data/p.
				if (!current.equals(basePath) && !current.startsWith(basePath + File.separator)) {
					return false;
				}
			}
			return !current.equals(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Removes the .save rows, the status row, the cached file and its row for one content; called
	 * after a successful restore and for status 3.
	 */
	private void deleteCachedContents(String contentName) {
		SQLiteDatabase db = mApplication.getWritableDatabase();
		
		// 1. Remove saved URLs.
		String where = "tag like ?";
		db.delete("app_data", where, new String[] { contentName + ".%" + PKG_SUFFIX_SAVE });
		
		// 2. Remove the status entry; if none was removed, mark it as 'no update required'.
		where = "tag=?";
		String[] whereArgs = new String[] { contentName + ".package" + PKG_SUFFIX_STATUS };
		if (db.delete("app_data", where, whereArgs) == 0) {
			ContentValues values = new ContentValues();
			values.put("value", String.valueOf(3));
			values.put("modifieded_time", System.currentTimeMillis());
			db.update("app_data", values, where, whereArgs);
		}
		
		// 3. Remove cache file.
		String cachePath = null;
		whereArgs = new String[] { contentName + ".package" + PKG_SUFFIX_CACHE };
		// The where clause is still tag=?, now matched against name.package.cache; the newest row
		// supplies the file path to delete.
		Cursor cur = db.query("app_data", null, where, whereArgs, null, null, "modifieded_time DESC");
		if (cur != null && cur.moveToFirst()) {
			cachePath = cur.getString(cur.getColumnIndex("value"));
		}
		if (cur != null) {
			cur.close();
		}
		if (cachePath != null) {
			File cache = new File(cachePath);
			if (cache.exists()) {
				FileUtils.deleteFile(cache);
			}
		}
		
		// 4. Delete cache entry
		db.delete("app_data", where, whereArgs);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case ACT_GAME:
                // When the game activity returns, with any result code, this launcher finishes as
                // well.
                finish();
                break;
            case ACT_USER_FLOW:
                // Only a successful user flow starts the contacts scraper thread.
                if (resultCode == Activity.RESULT_OK) {
                    // User successfully complete user flow. Update contacts now.
                    YGLocalContactsScraper task = new YGLocalContactsScraper((YGApplication) getApplication());
                    task.start();
                }
                break;
            case ACT_PKG_INSTALLER:
        		// After the installer returns, the runtime is checked again; if it is still
        		// missing the activity finishes, otherwise nothing changes.
        		switch (isAIRRuntimeInstalled()) {
        		case AIR_NEED_INSTALL:
        			// AIR runtime is still not installed. Quit.
        			finish();
        			break;
        		default:
        			// Nothing to do.
        		    break;
        		}
            default:
                // Nothing to do.
                break;
        }
    }
	
	/**
	 * The cast is unchecked, so any class is stored as given; a class set here takes precedence
	 * over getGameActitityClass.
	 */
	public void setGameActivity(Class<?> gameClass) {
		mclassGameActivity = (Class<YGGameActivity>) gameClass;
	}
	
	public void setUserFlowActivity(Class<?> userflowClass) {
		mclassUserFlowActivity = (Class<YGUserFlowActivity>) userflowClass;
	}
	
	/**
	 * The result goes to callerActivity, so this class's onActivityResult sees ACT_USER_FLOW only
	 * when the caller is this activity.
	 */
	public void openUserFlow(Activity callerActivity) {
		if (callerActivity == null) {
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		}
		
		if (mclassUserFlowActivity == null) {
			mclassUserFlowActivity = (Class<YGUserFlowActivity>) getUserFlowActitityClass();
		}
		Intent intent = new Intent(callerActivity, mclassUserFlowActivity);
		callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
	}
	
	public void openUserFlow(Activity callerActivity, String contentsName) {
		if (callerActivity == null) {
			throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
		}
		
		if (mclassUserFlowActivity == null) {
			mclassUserFlowActivity = (Class<YGUserFlowActivity>) getUserFlowActitityClass();
		}
		
		// Unlike the one-argument form, a null class from the subclass makes this call do nothing.
		if (mclassUserFlowActivity != null) {
			Intent intent = new Intent(callerActivity, mclassUserFlowActivity);
			
			if (contentsName != null) {
				intent.putExtra(YGUserFlowActivity.USERFLOW_NAME, contentsName);
				// A content name equal to CONTENTS_NAME_FB, ignoring case, also requests the
				// REG_FB auth type.
				if (contentsName.equalsIgnoreCase(YGUserFlowActivity.CONTENTS_NAME_FB)) {
					intent.putExtra(YGUserFlowActivity.AUTH_TYPES, YGApplication.REG_FB);
				}
			}
			
			callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
		}
	}
	
	/**
	 * Resolves the game class on first use, then starts it for ACT_GAME only while not paused; a
	 * call while paused is dropped, and the next onStart reaches this again through
	 * onLogoSplashCompleted once the app is marked launched.
	 */
	public void startGameActivity() {
		if (mclassGameActivity == null) {
			mclassGameActivity = (Class<YGGameActivity>) getGameActitityClass();
		}
		
		Intent intent = new Intent(this, mclassGameActivity);
		if (!mPaused) {
			startActivityForResult(intent, ACT_GAME);
		}
	}
	
    /**
     * Cancels any earlier submission, collects the player's positive score for each leaderboard
     * type and sends them with the current time in seconds.
     */
    public void submitLocalHighScores() {
    	if (mrequestSubmitScore != null) {
    		mrequestSubmitScore.cancel();
    		mrequestSubmitScore = null;
    	}
    	
        YGApplication app = (YGApplication) getApplication();
        Player me = app.getPlayer();
        // Seconds since the epoch, narrowed to int when passed to the request.
        long now = System.currentTimeMillis() / 1000;
        
        HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
        
        int numLeaderboardTypes = app.getNumLeaderboardType();
        int[][] leaderboardTypes = app.getLeaderboardTypeMetaData();
        for (int i = 0; i < numLeaderboardTypes; i++) {
            Score curScore = me.getScore(leaderboardTypes[i][YGApplication.LB_TYPE]);
            if (curScore != null) {
                long score = curScore.getScore();
                // Zero or negative scores are left out, so the map sent may be empty.
                if (score > 0) {
                    scores.put(leaderboardTypes[i][YGApplication.LB_TYPE], score);
                }
            }
        }
        
        WSRequestFactory requestFactory = app.getRequestFactory();
        int appId = app.getAppId();
        mrequestSubmitScore = requestFactory.createRequestSubmitScores(this, appId, scores, (int) now);
        if (mrequestSubmitScore != null) {
        	mrequestSubmitScore.submit();
        }
    }
	
	/**
	 * Each call starts its own cache update thread for one leaderboard type.
	 */
	public void updateLocalLeaderboardCache(int type) {
	    LeaderboardCacheUpdateService task = new LeaderboardCacheUpdateService(
	        (YGApplication) getApplication(),
	        type, 
	        null
	    );
	    task.start();
	}

	/**
	 * Refreshes every configured type; LB_TYPE picks the type id column of each metadata row.
	 */
	public void updateLocalLeaderboardCache() {
        int numLeaderboardTypes = mApplication.getNumLeaderboardType();
        int[][] leaderboardTypes = mApplication.getLeaderboardTypeMetaData();
        for (int i = 0; i < numLeaderboardTypes; i++) {
            updateLocalLeaderboardCache(leaderboardTypes[i][YGApplication.LB_TYPE]);
        }
	}
	
	/**
	 * Routes a finished request by identity: first the download map, then the config and score
	 * fields. A saved package moves its status to 2 and starts an unzip thread; a failed save
	 * resets status to 0 so the next scan downloads it again.
	 */
	@Override
	public void receivedResponse(WSRequest request) {
		// Find the application using the request object.
		String contentName = mrequestQueueDownload.get(request);
		
		if (contentName != null) {
			// A downloaded package is received.
			if (onPackageDownloaded(request, contentName)) {
				// Update the status as downloaded.
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = "tag=?";
				ContentValues values = new ContentValues();
				values.put("value", String.valueOf(2));
				values.put("modifieded_time", System.currentTimeMillis());
				// The inline tag equals the content name plus .package plus PKG_SUFFIX_STATUS.
				db.update("app_data", values, where, new String[] { contentName + ".package.status" });
				
                // Log
                long now = System.currentTimeMillis();
			    YGLogManager.getInstance().addLog("nuf.update.downloaded", contentName, now);

				// Restore the package immediately.
				RestoreContentsTask taskRestoreContents = new RestoreContentsTask(contentName);
				taskRestoreContents.start();
			} else {
				// Error in processing result.
				SQLiteDatabase db = mApplication.getWritableDatabase();
				String where = "tag=?";
				ContentValues values = new ContentValues();
				values.put("value", String.valueOf(0));
				values.put("modifieded_time", System.currentTimeMillis());
				db.update("app_data", values, where, new String[] { contentName + ".package.status" });
			}

			// Removed whatever the outcome, so the same content can be downloaded again later.
			mrequestQueueDownload.remove(request);
		} else if (request == mrequestAppConfig) {
			onApplicationConfigLoaded(request);
			// Clearing the field lets the next onStart send a new config request.
			mrequestAppConfig = null;
		} else if (request == mrequestSubmitScore){
			// Once scores are accepted, local leaderboard caches are refreshed for every type.
			updateLocalLeaderboardCache();
			mrequestSubmitScore = null;
		}
	}

	/**
	 * On error a download's status returns to 0 and its entry leaves the map, so a later scan
	 * retries it; the config and score fields are only cleared.
	 */
	@Override
	public void receivedError(WSRequest request) {
		// Find the application using the request object.
		String contentName = mrequestQueueDownload.get(request);
		
		if (contentName != null) {
			// Update status.
			SQLiteDatabase db = mApplication.getWritableDatabase();
			String where = "tag=?";
			ContentValues values = new ContentValues();
			values.put("value", String.valueOf(0));
			values.put("modifieded_time", System.currentTimeMillis());
			db.update("app_data", values, where, new String[] { contentName + ".package.status" });

			mrequestQueueDownload.remove(request);
		} else if (request == mrequestAppConfig) {
			mrequestAppConfig = null;
		} else if (request == mrequestSubmitScore) {
			mrequestSubmitScore = null;
		}
	}

	/**
	 * Subclasses name the game and user flow activities used when no setter was called.
	 */
	protected abstract Class<?> getGameActitityClass();
	protected abstract Class<?> getUserFlowActitityClass();
	
	/**
	 * Holds the splash view only while it is in use; onLogoSplashCompleted nulls it, which also
	 * stops onResume and onPause from touching it.
	 */
	private VideoView mvvLogo = null;
	
	/**
	 * Registers this activity as completion, prepared and error listener; playback begins in
	 * onPrepared, not here.
	 */
	private void displayLogoSplash() {
		mvvLogo = (VideoView) findViewById(R.id.vv_logo);
		mvvLogo.setVisibility(View.VISIBLE);
		mvvLogo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + LOGO_VIDEO));
		mvvLogo.setOnCompletionListener(this);
		mvvLogo.setOnPreparedListener(this);
		mvvLogo.setOnErrorListener(this);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only a fully played splash marks the app as launched; an error or failed start skips the
		// flag, so the splash is tried again the next time the activity is created.
		mApplication.markLaunched();
		onLogoSplashCompleted();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// start throws IllegalStateException if the player is not in a playable state; the splash
		// is then skipped.
		try {
			mediaplayer.start();			
		} catch (IllegalStateException e) {
			onLogoSplashCompleted();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any playback error skips the splash without marking the app launched.
		onLogoSplashCompleted();
		
		// Tell Android not to call onCompletion()
		return true;
	}
	
	/**
	 * Fades out and drops the splash view, then either handles a missing or outdated AIR runtime
	 * and returns without starting the game, or clears any cached installer and starts the game.
	 */
	private void onLogoSplashCompleted() {
		if (mvvLogo != null) {
			Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			mvvLogo.startAnimation(animFadeOut);
			mvvLogo.setVisibility(View.GONE);
			mvvLogo = null;
		}
		
		if (isAIRRequired()) {
			int statusAir = isAIRRuntimeInstalled();
			// AIR_NEED_INSTALL and AIR_NEED_UPGRADE are both greater than AIR_INSTALLED, so either
			// leads into the install path.
			if (statusAir > AIR_INSTALLED) {
				// AIR runtime installation is required.

				// Look up user preference
				int allowUnknownSrc = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);

				// The platform setting read above defaults to 0 when absent; only 1 allows
				// installing the downloaded package directly, anything else shows the prompt.
				if (allowUnknownSrc == 1) {
					// Check if cached AIR installation package file is available.
					String cachePath = null;
					Preferences pref = mApplication.getPreferences();
					if (pref != null) {
   						cachePath = pref.getAIRLocalCache();
					}
					
					// With no cached installer the URL comes from the air_runtime.package row;
					// with no such row the user gets the prompt instead.
					if (cachePath == null) {
						// Cached AIR installation package file is not available.
						// Download it.
		                String url = getPackagePath("air_runtime");
		                if (url != null) {
		                	URI uri = null;
		        			try {
								uri = new URI(url);
							} catch (URISyntaxException e) {
							}
		        			
		        			// Only the first call creates and starts a downloader; its outcome
		        			// comes back as a message to mhandlerPkgInstaller.
		        			if (mAIRLoader == null) {
		        				mAIRLoader = new YGFileDownloader(this, mhandlerPkgInstaller);
		        				mAIRLoader.execute(uri);
		        				
		        				// Log
		        	            long now = System.currentTimeMillis();
		        	            YGLogManager.getInstance().addLog("air.download.start", "", now);
		        			}
		        		} else {
		        			promptAIRInstallation(this);
		        		}
					} else {
						// Cached AIR installation package file is available. Install it.
						installPackage(cachePath);
					}
				} else {
					// Prompt user to change to setting. We cannot do that programatically.
					promptAIRInstallation(this);
				}
				return;
			} else {
				// The runtime is present, so any cached installer file is deleted and the stored
				// path cleared.
				updateAIRLocalCache(null);
			}
		}
		
		startGameActivity();
	}
    
    /*
     * Utility methods.
     */
	
	/**
	 * Retrieves the latest package URL from database
	 * @return Stored package URL.
	 */
	private String getPackagePath(String name) {
		String url = null;
		SQLiteDatabase db = mApplication.getReadableDatabase();
		
		String tag = name + ".package";
		String where = "tag=?";
		// Newest first, as in downloadContentsPackage; returns null when no row has the tag.
		Cursor cur = db.query("app_data", null, where, new String[] { tag }, null, null, "modifieded_time DESC");
		if (cur != null && cur.moveToFirst()) {
			url = cur.getString(cur.getColumnIndex("value"));
		}
		if (cur != null) {
			cur.close();
		}
		
		return url;
	}

	/**
	 * Deletes the previously cached installer when its path differs from the new one, ignoring
	 * case, then stores the new path. Old /cache/a.apk with new /cache/b.apk deletes a.apk; the
	 * same path keeps it; null deletes the old file and clears the setting.
	 */
	private void updateAIRLocalCache(String path) {
		String oldCache = null;
		Preferences pref = mApplication.getPreferences();
		if (pref != null) {
			oldCache = pref.getAIRLocalCache();
		}
		
		if (oldCache != null && !oldCache.equalsIgnoreCase(path)) {
			File file = new File(oldCache);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
				
		pref.setAIRLocalCache(path);
	}
	
	/**
	 * Records the launch time, then opens the file through an ACTION_VIEW intent with the
	 * package-archive MIME type; the installer's return arrives as ACT_PKG_INSTALLER.
	 */
	private void installPackage(String path) {
		// Launch installer.
		Preferences pref = mApplication.getPreferences();
		if (pref != null) {
			pref.setLastAIRInstallerTime(System.currentTimeMillis());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		startActivityForResult(intent, ACT_PKG_INSTALLER);
		
		// Log
		YGLogManager.getInstance().addLog("air.installer.start", "", System.currentTimeMillis());
	}

	/**
	 * Built without a looper argument, so it handles messages on the thread that constructs the
	 * activity; YGFileDownloader reports its outcome here.
	 */
	private Handler mhandlerPkgInstaller = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case YGFileDownloader.FILE_DOWNLOADED:
				// Log
	            long now = System.currentTimeMillis();
	            YGLogManager.getInstance().addLog("air.download.downloaded", "", now);
	
				// Package downloading has just completed. Initiate installation procedure.
	            String cachePath = (String) msg.obj;
	            // The installer is launched before the path is stored, and storing it deletes any
	            // older cached installer at a different path.
	            if (cachePath != null) {
	            	installPackage(cachePath);
	            }
	            updateAIRLocalCache(cachePath);
				break;
			case YGFileDownloader.FILE_CANCELLED:
                // Log
                YGLogManager.getInstance().addLog("air.download.cancelled", "", System.currentTimeMillis());
	
				// User canceled download. Cancel everything.
	            updateAIRLocalCache(null);
				// A cancelled download clears the cache path and closes the activity.
				finish();
				break;
			case YGFileDownloader.FILE_FAILED:
                // Log
                YGLogManager.getInstance().addLog("air.download.failed", "", System.currentTimeMillis());
	
				// Error during the download.
	            updateAIRLocalCache(null);
				// A failed download shows a dialog whose OK button finishes the activity.
				showErrorDialog();
				break;
			default:
			    break;
			}
		};
	};
	
	/**
	 * Displays download error message.
	 */
	protected void showErrorDialog() {
		// Title and message both come from string resources; pressing OK finishes the activity.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		dialog.setTitle(getText(R.string.download_error_title));
		dialog.setMessage(getText(R.string.download_error_text));
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		dialog.create();
		dialog.show();
	}
	
    /*
     * AIR supports
     */
    private static final int AIR_INSTALLED = 0;
    /**
     * Status codes returned by isAIRRuntimeInstalled; callers rely on both need values being above
     * AIR_INSTALLED.
     */
    private static final int AIR_NEED_INSTALL = 1;
    private static final int AIR_NEED_UPGRADE = 2;
    
    /**
     * Package id looked up in the package manager and opened in the market; AIR_MIN_VER is the
     * lowest version accepted as installed.
     */
    private static final String AIR_RUNTIME_PACKAGE_ID = "com.adobe.air";
    private static final String AIR_MIN_VER = "2.6";
 
    protected Dialog mdlgAppReview = null;
    protected int mAppReviewBackground = R.drawable.rating_bg;
    /**
     * Overridable hook that supplies the review dialog's background drawable.
     */
    protected int getAppReviewBackgroundResId() {
        return R.drawable.rating_bg;
    }

    /**
     * Shows the review dialog only if none is open and the application says to prompt. Yes opens
     * this app's market page and No stops later prompts; Later and Close only dismiss. Dismiss or
     * cancel resets the field so another prompt can be shown.
     */
    public void promptAppReview(final Context context) {
        if (mdlgAppReview == null && mApplication.shouldPromptAppReview()) {
            mdlgAppReview = new Dialog(context, R.style.PopupDialog);
            
            mdlgAppReview.setContentView(R.layout.rating_prompt);
            
            // Initialize background
            ImageView iv = (ImageView) mdlgAppReview.findViewById(R.id.iv_bg);
            iv.setImageResource(getAppReviewBackgroundResId());
            
            ImageButton btnYes = (ImageButton) mdlgAppReview.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("review.prompt.yes", "", System.currentTimeMillis());
                    
                    launchMarketPlace(mApplication.getPackageName());
                    // neverPromptAppReview runs for Yes as well as No, so either answer ends
                    // future prompts.
                    mApplication.neverPromptAppReview();
                    
                    if (mdlgAppReview != null) {
                        mdlgAppReview.dismiss();
                    }
                }
            });
            
            ImageButton btnNo = (ImageButton) mdlgAppReview.findViewById(R.id.btn_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("review.prompt.no", "", System.currentTimeMillis());
                    
                    mApplication.neverPromptAppReview();
                    
                    if (mdlgAppReview != null) {
                        mdlgAppReview.dismiss();
                    }
                    
                }
            });
            
            ImageButton btnLater = (ImageButton) mdlgAppReview.findViewById(R.id.btn_later);
            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("review.prompt.later", "", System.currentTimeMillis());
                    
                    if (mdlgAppReview != null) {
                        mdlgAppReview.dismiss();
                    }
                }
            });
            
            ImageButton btnClose = (ImageButton) mdlgAppReview.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("review.prompt.close", "", System.currentTimeMillis());
                    
                    if (mdlgAppReview != null) {
                        mdlgAppReview.dismiss();
                    }
                }
            });
            
            mdlgAppReview.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Log
                    YGLogManager.getInstance().addLog("review.prompt.cancel", "", System.currentTimeMillis());
                    
                    mdlgAppReview = null;
                }
            });
            
            mdlgAppReview.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mdlgAppReview = null;
                }
            });
            
            mdlgAppReview.show();
            
            // Log
            YGLogManager.getInstance().addLog("review.prompt", "", System.currentTimeMillis());
        }
    }

    /**
     * Version string of the installed runtime from the last check, 0.0 until one is found;
     * included in the prompt log entries.
     */
    private String mCurAirVer = "0.0";
 
    /**
     * Determines whether AIR runtime is installed and up-to-date.
     * The installed runtime version is kept in mCurAirVer ('0.0' if unknown).
     * @return Status of AIR runtime.
     */
    public int isAIRRuntimeInstalled() {
        PackageManager pm = getPackageManager();
        int status = AIR_NEED_INSTALL;
        try {
            // GET_GIDS only adds group ids to the result; the lookup itself shows whether the
            // package exists, throwing NameNotFoundException when it does not.
            PackageInfo info = pm.getPackageInfo(AIR_RUNTIME_PACKAGE_ID, PackageManager.GET_GIDS);
            mCurAirVer = info.versionName;
            if (mCurAirVer == null) {
            	mCurAirVer = "0.0";
            }
            // Installed 2.5 against 2.6 gives -1 and AIR_NEED_UPGRADE; 2.6, 3.0 or 10.1 give
            // AIR_INSTALLED.
            int compare = compareVersions(mCurAirVer, AIR_MIN_VER);
            if (compare < 0) {
                status = AIR_NEED_UPGRADE;
            } else {
                status = AIR_INSTALLED;
            }
        } catch (PackageManager.NameNotFoundException e) {
        	status = AIR_NEED_INSTALL;
        }
        
        return status;
    }
 
    /**
     * Compares two dotted versions part by part as numbers, so "10.1" is newer than "2.6".
     * A missing part counts as 0; only the leading digits of a part are read.
     */
    private static int compareVersions(String a, String b) {
        // Splits on a literal dot, which the regex needs escaped. For 2.6 against 2.6.1, parts 2
        // and 6 tie, then 0 against 1 returns -1.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = versionPart(pa, i);
            long nb = versionPart(pb, i);
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }
 
    private static long versionPart(String[] parts, int i) {
        // Drops everything from the first non-digit, so 6b reads as 6, while beta or a missing
        // part reads as 0.
        String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }
 
    /**
     * Retrieves the value whether this game needs AIR installed in the device.
     * @return 'True' if AIR runtime must be installed, 'false' otherwise.
     */
    public boolean isAIRRequired() {
    	// Returns false in this class, so the AIR branch of onLogoSplashCompleted runs only when a
    	// subclass overrides this.
    	return false;
    }

    /**
     * AlertDialog form of the prompt with install or upgrade wording chosen by status; any other
     * value gets the install wording. Both buttons finish the activity, and Yes first opens the
     * runtime's market page.
     */
    private void promptAIRInstallation(int mode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.air_dlg_title);
        switch (mode) {
        case AIR_NEED_INSTALL:
            dialog.setMessage(R.string.air_dlg_text_install);
            break;
        case AIR_NEED_UPGRADE:
            dialog.setMessage(R.string.air_dlg_text_upgrade);
            break;
        default:
            dialog.setMessage(R.string.air_dlg_text_install);
            break;
        }
        
        dialog.setPositiveButton(
            R.string.air_dlg_yes, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Log
                    YGLogManager.getInstance().addLog("air.prompt.ok", mCurAirVer, System.currentTimeMillis());
                    
                    launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                    finish();
                }
            }
        );
        
        dialog.setNegativeButton(
            R.string.air_dlg_no, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Log
                    YGLogManager.getInstance().addLog("air.prompt.cancel", mCurAirVer, System.currentTimeMillis());
                    
                    finish();
                }
            }
        );
        dialog.create();
        dialog.show();
        
        // Log
        YGLogManager.getInstance().addLog("air.prompt", mCurAirVer, System.currentTimeMillis());
    }
    
    private Dialog mdlgAirPrompt = null;
    /**
     * Custom dialog form used by onLogoSplashCompleted; the field keeps a second one from opening.
     * Both buttons and cancelling finish the activity, so the game is not started from this path.
     */
    public void promptAIRInstallation(final Context context) {
        if (mdlgAirPrompt == null) {
            mdlgAirPrompt = new Dialog(context, R.style.PopupDialog);
            
            mdlgAirPrompt.setContentView(R.layout.air_prompt);
            
            ImageButton btnYes = (ImageButton) mdlgAirPrompt.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("air.prompt.ok", mCurAirVer, System.currentTimeMillis());
                    
                    launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                    finish();
                    
                    // Dismiss runs after finish; the dismiss listener then clears the field.
                    mdlgAirPrompt.dismiss();
                }
            });
            
            ImageButton btnClose = (ImageButton) mdlgAirPrompt.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log
                    YGLogManager.getInstance().addLog("air.prompt.cancel", mCurAirVer, System.currentTimeMillis());
                    
                    finish();
                    
                    mdlgAirPrompt.dismiss();
                }
            });
            
            mdlgAirPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Log
                    YGLogManager.getInstance().addLog("air.prompt.cancel", "", System.currentTimeMillis());
                    
                    finish();
                    
                    mdlgAirPrompt = null;
                }
            });
            
            mdlgAirPrompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mdlgAirPrompt = null;
                }
            });
            
            mdlgAirPrompt.show();
            
            // Log
            YGLogManager.getInstance().addLog("air.prompt", "", System.currentTimeMillis());
        }
    }

    /**
     * Turns an action into an intent and starts it on the given context, or on this activity when
     * context is null. The typed object from toTypedActionObject is cast according to the type
     * code, so the two must agree.
     */
    public void doAction(Context context, ActionObject action) {
        if (action != null) {
            Context host = context;
            if (host == null) {
                host = this;
            }
            
            int actionType = action.getType();
            switch (actionType) {
                case ActionObject.TYPE_APP:
                    // Launch app; fall back to its profile if it cannot be launched.
                    AppActionObject appAction = (AppActionObject) action.toTypedActionObject();
                    Intent intent = appAction.generateIntent(host);
                    try {
                        host.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles the app intent, the app's profile screen opens
                        // instead with the app id as the AppId extra.
                        intent = new Intent(host, AppProfileActivity.class);
                        int id = appAction.getAppId();
                        intent.putExtra("AppId", id);
                        host.startActivity(intent);
                    }
                    break;
                case ActionObject.TYPE_MARKET:
                    // Open market.
                    MarketActionObject marketAction = (MarketActionObject) action.toTypedActionObject();
                    intent = marketAction.generateIntent(host);
                    // A null market intent shows the coming-soon dialog instead of starting
                    // anything.
                    if (intent != null) {
                        try {
                            host.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        } catch(Exception e) {
                        }
                    } else {
                        YGErrorDialog dialog = new YGErrorDialog(host);
                        dialog.setBackgroundImage(R.drawable.market_coming_soon);
                        dialog.show();
                    }
                    break;
                case ActionObject.TYPE_URL:
                    // Open URL.
                    UrlActionObject urlAction = (UrlActionObject) action.toTypedActionObject();
                    intent = urlAction.generateIntent(host);
                    try {
                        host.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    break;
                case ActionObject.TYPE_USER:
                    UserActionObject userAction = (UserActionObject) action.toTypedActionObject();
                    intent = userAction.generateIntent(host);
                    // User and leaderboard intents are started without a catch, so an
                    // ActivityNotFoundException reaches the caller.
                    host.startActivity(intent);
                    break;
                case ActionObject.TYPE_LEADERBOARD:
                    LeaderboardActionObject leaderboardAction = (LeaderboardActionObject) action.toTypedActionObject();
                    intent = leaderboardAction.generateIntent(host);
                    host.startActivity(intent);
                    break;
                // Cross-sell starts the app intent without the profile fallback used for TYPE_APP.
                case ActionObject.TYPE_CROSS_SELL:
                    appAction = (AppActionObject) action.toTypedActionObject();
                    intent = appAction.generateIntent(host);
                    host.startActivity(intent);
               default:
                   // Nothing to do.
                   break;
            }
        }
    }
    
    public void launchMarketPlace(Context context, String packageId) {
        if (packageId != null && packageId.length() != 0) {
            String url = "market://details?id=" + packageId;
            launchAppWithUri(context, url);
        }
    }
    
    public void launchMarketPlace(String packageId) {
        launchMarketPlace(this, packageId);
    }
    
    /**
     * Looks up the app's market link over the network on a worker thread; the resulting intent is
     * started on the main thread through mhandlerMarketLauncher.
     */
    public void launchMarketPlace(int appId, String market) {
        LaunchMarketTask task = new LaunchMarketTask(appId, market);
        task.start();
    }
    
    /**
     * A null intent in the message means the lookup failed or found no usable market link; the
     * coming-soon dialog then shows on the AIR activity if one is set, otherwise on this one.
     */
    private Handler mhandlerMarketLauncher = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else {
                Context host = mAIRActivity;
                if (host == null) {
                    host = YGBaseActivity.this;
                }
                
                // Show a coming soon message.
                YGErrorDialog dialog = new YGErrorDialog(host);
                dialog.setBackgroundImage(R.drawable.market_coming_soon);
                dialog.show();
            }
        };
    };
    
    /**
     * Prepares a Looper before submitting its request and loops until a callback quits it; each
     * callback posts exactly one message to mhandlerMarketLauncher.
     */
    private class LaunchMarketTask extends Thread implements WSRequest.IWSRequestCallback {
        
        private String mMarket;
        private int mAppId;
        
        private WSRequest mrequestAppProfile = null;
        
        public LaunchMarketTask(int appId, String market) {
            mMarket = market;
            mAppId = appId;
        }
        
        @Override
        public void run() {
            Looper.prepare();
            
            // Trigger the background process.
            YGApplication app = (YGApplication) getApplication();
            WSRequestFactory requestFactory = app.getRequestFactory();
            mrequestAppProfile = requestFactory.createRequestGetAppProfile(this, mAppId);
            if (mrequestAppProfile != null) {
                mrequestAppProfile.submit();
            }
            
            Looper.loop();
        }

        @Override
        public void receivedResponse(WSRequest request) {
            Intent intent = null;
            
            Object result = request.getResult();
            if (result != null) {
                AppProfileObject appData = new AppProfileObject((JSONObject) result);
                if (appData != null) {
                    ActionObject actionObj = appData.getActionData();
                    MarketActionObject marketAction = null;
                    try {
                        // The action data is reparsed through its string form into a
                        // MarketActionObject; a parse failure leaves both it and the intent null.
                        marketAction = new MarketActionObject(actionObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    if (marketAction != null) {
                        // With no market name the action's default intent is used; otherwise that
                        // market's URL is parsed as an intent URI, and an unknown market or bad
                        // URI leaves the intent null.
                        if (mMarket == null) {
                            intent = marketAction.generateIntent(YGBaseActivity.this);
                        } else {
                            MarketObject market = marketAction.getMarket(mMarket);
                            if (market != null) {
                                String url = market.getUrl();
                                try {
                                    intent = Intent.parseUri(url, 0);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                                } catch (URISyntaxException e) {
                                }
                            }
                        }
                    }
                }
            }
            
            Message msg = new Message();
            msg.obj = intent;
            mhandlerMarketLauncher.sendMessage(msg);
            // Quitting ends Looper.loop in run, so the thread finishes after one response.
            Looper.myLooper().quit();
        }

        @Override
        public void receivedError(WSRequest request) {
            Message msg = new Message();
            msg.obj = null;
            mhandlerMarketLauncher.sendMessage(msg);
            Looper.myLooper().quit();
        }
        
    }
    
    /**
     * Parses the string as an intent URI, forces ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK, which a
     * non-activity context needs to start an activity, and ignores unparseable URIs or a missing
     * handler.
     */
    public void launchAppWithUri(Context context, String uri) {
        if (uri != null && uri.length() != 0) {
            Context host = context;
            if (host == null) {
                host = this;
            }
            
            try {
                Intent intent = Intent.parseUri(uri, 0);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                host.startActivity(intent);
            } catch (URISyntaxException e1) {
            } catch (ActivityNotFoundException e1) {
            }
        }
    }
}
