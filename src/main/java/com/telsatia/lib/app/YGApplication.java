/*
 * Serves as the shared application object for games built on this library. On creation it builds
 * the web request factory, opens an image cache, creates the session and log instances and an
 * event manager, then loads the player and seeds placeholder rank-one players per leaderboard
 * type. Registration state is derived on demand from the stored token string, and an unregistered
 * player triggers broadcasts asking for player info or a local token. Subclasses supply the base
 * and launcher activity classes and may override leaderboard counts, metadata and paid status.
 * Other helpers lazily open one shared SQLite helper, read per-app string resources and manifest
 * metadata, keep tagged state in the "app_data" table and throttle review prompts through
 * preferences.
 */
package com.telsatia.lib.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telsatia.lib.R;
import com.telsatia.lib.auth.facebook.FBSession;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.database.YGDatabaseHelper;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGLocalTokenBroadcaster;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class YGApplication extends Application {
    public static final int REG_NONE = 0;
    /**
     * REG_GUEST has only the sign bit set, so it is negative and is not a combination of the other
     * flags. Callers testing "<= 0" treat both none and guest as unregistered, while "== 0"
     * matches none only.
     */
    public static final int REG_GUEST = 0 | 0x80000000;
    public static final int REG_FB = 1 << 1;
    public static final int REG_GG = 1 << 2;
    public static final int REG_EMAIL = 1 << 0;

    /**
     * Column indexes into each row returned by getLeaderboardTypeMetaData; initPlayers reads the
     * LB_TYPE column as its map key.
     */
    public static final int LB_TYPE = 0;
    public static final int LB_TYPE_STRING = 1;
    public static final int LB_BUTTON = 2;
    public static final int LB_FEED_MY_RANK = 3;
    public static final int LB_FEED_G1 = 4;
    // Leaderboard type button image resource id, default
    public static final int LB_BUTTON_IMG_DEFAULT = 5;
    // Leaderboard type button image resource id, selected
    public static final int LB_BUTTON_IMG_SELECTED = 6;
    public static final int LB_NAME = 7;

    /**
     * Marker substrings that isRegisteredPlayer searches for in the stored token; one token can
     * carry several, e.g. "|fb||email|".
     */
    private static final String TOKEN_NOT_REGISTERED = "|guest|";
    private static final String TOKEN_FB_REGISTERED = "|fb|";
    private static final String TOKEN_GG_REGISTERED = "|goog|";
    private static final String TOKEN_EMAIL_REGISTERED = "|email|";
	// platform version
    public static final String PF_VER = "0.3.7.1";
    
    /**
     * Default for mAppReviewPromptInterval, which makes shouldPromptAppReview answer true on every
     * fourth call.
     */
    private static final int DEFAULT_REVIEW_PROMPT_INTERVAL = 4;

    // Action to notify that the local token is updated
    public static final String ACTION_UPDATE_LOCAL_TOKEN = "com.telsatia.lib.intent.action.UPDATE_LOCAL_TOKEN";
    // Action to notify the login player info should be updated.
    public static final String ACTION_UPDATE_PLAYER_INFO = "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO";
    // Action to request the login player info will be updated.
    public static final String ACTION_REQUEST_PLAYER_INFO = "com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO";

    // Extra Key for application id info
    public static final String INFO_APP_ID = "AppId";
    // Extra Key for yoink id
    public static final String INFO_YOINK_ID = "YoinkId";
    // Extra Key for yoink token
    public static final String INFO_YOINK_TOKEN = "YoinkToken";
    // Extra Key for player nick name
    public static final String INFO_NICKNAME = "Nickname";

    // The meta tag name to specify the market place for the app
    public static final String META_MARKET_PLACE = "com.telsatia.pkginfo.market.type";
    private ImageCache mImageCache;

    protected Player mPlayer = null;
    /**
     * Placeholder rank-one player per leaderboard type, keyed by the LB_TYPE value of each
     * metadata row and filled by initPlayers.
     */
    protected HashMap<Integer, Player> mG1Players = new HashMap<Integer, Player>();

    protected Preferences mPrefs;

    private WSRequestFactory mRequestFactory;

    private YGPlatformEventManager mmgrPFEvents = null; // platform Events
    private YGBaseActivity mBaseActivity = null;
    private YGDatabaseHelper mDatabaseHelper = null;
    private SQLiteDatabase mdbWritable = null;
    /**
     * Database handles opened lazily and then cached; the writable and readable getters share the
     * same helper that getDatabaseHelper creates.
     */
    private SQLiteDatabase mdbReadable = null;

    /**
     * Passed once to the ImageCache constructor in onCreate.
     */
    private int mImageCacheMaxSize = 2000000; // 2 MBytes (total cache size)
    private boolean mLaunched = false;
    private int mAppReviewPromptInterval = DEFAULT_REVIEW_PROMPT_INTERVAL;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mRequestFactory = new WSRequestFactory(this);
        mRequestFactory.init();

        mImageCache = new ImageCache(this, "external_images", mImageCacheMaxSize);
        mImageCache.open();

        FBSession.createInstance(this);
        YGLogManager.createInstance(this);
        // The event manager is created here, so getPFEventManager returns null before onCreate
        // reaches this line and again after onTerminate clears it.
        mmgrPFEvents = new YGPlatformEventManager();

        // load player data
        initPlayers();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Closes the shared database helper only if one of the getters created it.
        if (null != mDatabaseHelper) {
            mDatabaseHelper.close();
        }
        if (null != mmgrPFEvents) {
            mmgrPFEvents = null;
        }
    }

    /**
     * Sets a process-wide flag that stays true until the process ends; nothing in this class
     * resets it.
     */
    public void markLaunched() {
        mLaunched = true;
    }

    public boolean isLaunched() {
        return mLaunched;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    protected abstract Class<?> getBaseActitityClass();
    public abstract Class<?> getLauncherActitityClass();

    /**
     * Cache for getAppVersion; stays null until a version name is read successfully.
     */
    String mAppVersion = null;

    private void initPlayers()
    {
        // getPlayer falls back to a new empty Player when preferences hold none, so mPlayer is
        // never null after this line.
        mPlayer = getPlayer();
        // The negative REG_GUEST also passes this test, so both guest and token-less players
        // broadcast ACTION_REQUEST_PLAYER_INFO carrying the numeric app id.
        if (isRegisteredPlayer() <= 0) {
            // The player is not registered, so request the player info.
            Intent broadcastIntent = new Intent(ACTION_REQUEST_PLAYER_INFO);
            broadcastIntent.putExtra(INFO_APP_ID, getAppId());
            sendBroadcast(broadcastIntent);
        }
        // Instantiate Global RankN player data
        int nLbTypeCnt = getNumLeaderboardType();
        // The metadata must hold at least getNumLeaderboardType() rows or the loop indexes past
        // its end. The defaults give zero types and one row, so no placeholder is made unless a
        // subclass overrides both.
        int[][]lbType;
        lbType = getLeaderboardTypeMetaData();
        for (int i = 0; i < nLbTypeCnt; i++) {
            Player g1Player = new Player();
            g1Player.setYoinkId(0);
            g1Player.setNickname("Nobody");
            g1Player.setFirstName("Unknown");
            g1Player.setLastName("Name");
            Score score = new Score();
            score.setYoinkId(0);
            score.setScoreType(1);
            score.setScore(0L);
            g1Player.setScore(score);
            // Two rows with the same LB_TYPE share one map entry, the later placeholder replacing
            // the earlier one.
            mG1Players.put(lbType[i][LB_TYPE], g1Player);
        }
        // Request local token task if the token is not registered before
        if (isRegisteredPlayer() == 0) {
            String token = getPreferences().getYoinkToken();
            YGLocalTokenBroadcaster task = new YGLocalTokenBroadcaster(this, token);
            task.start();
        }
    }

    /**
     * Loads from preferences on the first call only. It reads mPrefs directly, so getPreferences
     * must already have created it.
     */
    public Player getPlayer() {
        if (null == mPlayer) {
            mPlayer = mPrefs.loadPlayer();
            if (null == mPlayer) {
                // without login info
                mPlayer = new Player();
            }
        }
        return mPlayer;
    }

    /**
     * Returns REG_NONE for a null or UUID-form token, REG_GUEST when the guest marker is present
     * (other markers are then ignored), otherwise the OR of the provider flags. For example,
     * "|goog||email|" gives REG_GG | REG_EMAIL = 4 | 1 = 5, and a non-UUID token without any
     * marker gives 0.
     */
    public int isRegisteredPlayer()
    {
        String token = mPrefs.getYoinkToken();
        int flagReg = REG_NONE;
        if (null != token) {
            boolean tokenIsUUID = true;
            try {
                UUID uuid = UUID.fromString(token);
                if (uuid != null) {
                    tokenIsUUID = true;
                } else {
                    tokenIsUUID = false;
                }
            } catch (IllegalArgumentException e) {
                tokenIsUUID = false;
            }
            if (tokenIsUUID) {
                flagReg = REG_NONE;
            } else {
                // Not UUID, must be a string of duty tokens for registered
                // players
                if (token.contains(TOKEN_NOT_REGISTERED)) {
                    flagReg = REG_GUEST;
                } else {
                    if (token.contains(TOKEN_FB_REGISTERED)) {
                        flagReg |= REG_FB;
                    }
                    if (token.contains(TOKEN_GG_REGISTERED)) {
                        flagReg |= REG_GG;
                    }
                    if (token.contains(TOKEN_EMAIL_REGISTERED)) {
                        flagReg |= REG_EMAIL;
                    }
                }
            }
        }
        return flagReg;
    }

    /**
     * Returns null for a leaderboard type that has no placeholder entry.
     */
    public Player getGlobalRank1Player(int lbType)
    {
        return mG1Players.get(lbType);
    }

    /**
     * Creates the Preferences object on the first call; later calls return the same instance.
     */
    public final Preferences getPreferences() {
        if (mPrefs == null) {
            mPrefs = new Preferences(this);
        }
        return mPrefs;
    }

    protected final YGDatabaseHelper getDatabaseHelper()
    {
        if (null == mDatabaseHelper) {
            mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
        }
        return mDatabaseHelper;
    }

    /**
     * Opens the writable database once and returns the cached handle afterwards, creating the
     * helper first if needed.
     */
    public final SQLiteDatabase getWritableDatabase()
    {
        if (null == mDatabaseHelper) {
            mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
        }
        if (null == mdbWritable) {
            mdbWritable = mDatabaseHelper.getWritableDatabase();
        }
        return mdbWritable;
    }

    public final SQLiteDatabase getReadableDatabase()
    {
        if (null == mDatabaseHelper) {
            mDatabaseHelper = new YGDatabaseHelper(getApplicationContext());
        }
        if (null == mdbReadable) {
            mdbReadable = mDatabaseHelper.getReadableDatabase();
        }
        return mdbReadable;
    }

    public WSRequestFactory getRequestFactory() {
        return mRequestFactory;
    }

    public final ImageCache getImageCache() {
        return mImageCache;
    }

    public final YGPlatformEventManager getPFEventManager() {
        return mmgrPFEvents;
    }

    public FBSession getFBSession() {
        return FBSession.getInstance();
    }

    public void setBaseActivity(YGBaseActivity activity) {
        if (null == activity) {
            throw new IllegalArgumentException("The argument 'activity' cannot be null");
        }
        mBaseActivity = activity;
    }

    public final YGBaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    // reset to base
    public void resetBaseActivity()
    {
        Intent intent = new Intent(this, getBaseActitityClass());
        // The flag is required because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public String getAppName()
    {
        String resStr;
        // getIdentifier returns 0 when the resource is absent, and getString(0) then throws
        // NotFoundException, so a missing name yields null.
        int resID = getResources().getIdentifier("app_name", "string", getPackageName());
        try {
            resStr = getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            resStr = null;
        }
        return resStr;
    }

    public String getAppTag()
    {
        String resStr;
        int resID = this.getResources().getIdentifier("app_tag", "string", getPackageName());
        try {
            resStr = this.getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            resStr = null;
        }
        return resStr;
    }

    public int getAppId()
    {
        String resStr;
        int resID = this.getResources().getIdentifier("app_id", "string", getPackageName());
        try {
            resStr = this.getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            resStr = "0";
        }
        // A missing app_id becomes 0; a value that is not a decimal int makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(resStr);
    }

    /**
     * Reads the market type from the manifest's application meta-data. When the package info or
     * the key is missing it falls back to "goog", so the result is never null.
     */
    public String getTargetMarketplace()
    {
        String strTarget = null;
        PackageManager pkgManager = getPackageManager();
        try {
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                strTarget = appInfo.metaData.getString(META_MARKET_PLACE);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (strTarget == null) {
            strTarget = "goog";
        }
        return strTarget;
    }

    public String getAdMobId()
    {
        String resStr;
        int resID = getResources().getIdentifier("admob_id", "string", getPackageName());
        try {
            resStr = getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            // A missing admob_id resource yields an empty string instead of null.
            resStr = "";
        }
        return resStr;
    }

    /* GSM phone only */
    public String getTelephonyDeviceId()
    {
        // Throws IllegalArgumentException when the telephony service is unavailable, instead of
        // returning null.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
        }
        return telephonyManager.getDeviceId();
    }

    /* @return the ANDROID_ID of the device */
    public String getAndroidId() {
        return Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* GSM phone only
     * @return the line 1 phone number
     */
    public final String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            throw new IllegalArgumentException("The given context cannot find the Telephony Manager");
        }
        return telephonyManager.getLine1Number();
    }

    /**
     * Returns 0 when the app has no such raw resource; the next two getters behave the same way.
     */
    public int getDefaultFeedsResId() {
        // default RawResource Id
        return getResources().getIdentifier("default_feed", "raw", getPackageName());
    }

    public int getDefaultLeaderboardResId() {
        // default RawResource Id
        return getResources().getIdentifier("default_leaderboard_score", "raw", getPackageName());
    }

    public int getDefaultAppConfigResId() {
        // default RawResource Id
        return getResources().getIdentifier("default_app_config", "raw", getPackageName());
    }

    /**
     * Returns Chartboost Application Id
     *
     */
    public String getCBAppId()
    {
        // Looks up "cb_app_id" for "goog" and "cb_app_id_<market>" otherwise, so "amzn" gives
        // "cb_app_id_amzn". If that key is absent it falls back to the plain key, and if both are
        // absent getString(0) throws and "" is returned.
        int resID = 0;
        String resStr = "";
        String strTargetMarket = getTargetMarketplace();
        StringBuilder strBuf = new StringBuilder("cb_app_id");
        if (!strTargetMarket.equalsIgnoreCase("goog")) {
            strBuf.append("_");
            strBuf.append(strTargetMarket);
        }
        resID = getResources().getIdentifier(strBuf.toString(),
                "string", getPackageName());
        if (resID == 0) {
            // make default entry
            resID = getResources().getIdentifier("cb_app_id",
                    "string", getPackageName());
        }
        try {
            resStr = getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            resStr = "";
        }
        return resStr;
    }

    /**
     * Returns Chartboost Application signature string
     *
     */
    public String getCBAppSignature()
    {
        // Uses the same market-suffixed lookup as getCBAppId, with the "cb_app_sig" key.
        int resID = 0;
        String resStr = "";
        String strTargetMarket = getTargetMarketplace();
        StringBuilder strBuf = new StringBuilder("cb_app_sig");
        if (!strTargetMarket.equalsIgnoreCase("goog")) {
            strBuf.append("_");
            strBuf.append(strTargetMarket);
        }
        resID = getResources().getIdentifier(strBuf.toString(),
                "string", getPackageName());
        if (resID == 0) {
            // make default entry
            resID = getResources().getIdentifier("cb_app_sig",
                    "string", getPackageName());
        }
        try {
            resStr = getResources().getString(resID);
        } catch (Resources.NotFoundException nfe) {
            resStr = "";
        }
        return resStr;
    }

    /**
     * Returns true if it is time to promp to review the app.
     *
     * @return boolean
     */
    public boolean shouldPromptAppReview() {
        String targetMarket = getTargetMarketplace();
        if ("amzn".equalsIgnoreCase(targetMarket)) {
            return false;
        }
        // The stored counter is negative to mean never prompt; otherwise it cycles through 0 to
        // interval minus 1.
        int curStatus = mPrefs.getReviewPromptStatus();
        if (curStatus < 0) {
            // never show again
            return false;
        }
        // With interval 4, a stored 3 becomes (3 + 1) % 4 = 0, so this call prompts; a stored 0
        // becomes 1 and does not. The new value is saved before returning.
        curStatus = (curStatus + 1) % mAppReviewPromptInterval;
        // Saves in the preferences
        mPrefs.setReviewPromptStatus(curStatus);
        return curStatus == 0;
    }
    public void neverPromptAppReview() {
        // -1 disables prompting because shouldPromptAppReview stops at any negative status.
        mPrefs.setReviewPromptStatus(-1);
    }
    public void resetPromptAppReview() {
        // Restarts the cycle, so with the default interval the next prompt comes on the fourth
        // call.
        mPrefs.setReviewPromptStatus(0);
    }

    /**
     * Returns true if this app is paid version.
     */
    public boolean isPaid() {
        // Subclasses override this to mark a paid build; canShowAds depends on it.
        return false;
    }

    /**
     * Returns true if the ad should be shown by the target marketplace and if this app is free
     * version.
     */
    public boolean canShowAds() {
        String targetMarket = getTargetMarketplace();
        // The "motoe" marketplace suppresses ads regardless of paid status.
        if ("motoe".equalsIgnoreCase(targetMarket)) {
            return false;
        } else if (isPaid()) {
            // App is Paid, so it must not show ad at all
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves an application state. When the same tag exists, it updates the previous state.
     *
     * @param tag The state identifier.
     * @param value The state value in String type.
     */
    public void setAppState(String tag, String value, String type)
    {
        String oldVal = null;
        // Uses mDatabaseHelper directly, so a database getter or getDatabaseHelper must have
        // created it first.
        SQLiteDatabase dbWritable = mDatabaseHelper.getWritableDatabase();
        String condition = "tag=?";
        String[] conditionArgs = new String[] { tag };
        Cursor curTag = dbWritable.query("app_data", null, condition, conditionArgs, null, null,
                "modifieded_time DESC");
        if (curTag != null) {
            if (curTag.moveToFirst()) {
                oldVal = curTag.getString(curTag.getColumnIndex("value"));
            }
            curTag.close();
        }

        long currentMillis = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        if (oldVal == null) {
            //  Tag does not exist
            cv.put("tag", tag);
            cv.put("value", value);
            cv.put("type", type);
            cv.put("created_time", currentMillis);
            cv.put("modifieded_time", currentMillis);
            dbWritable.insert("app_data", null, cv);
        } else {
            // Tag exists and have to update
            cv.put("value", value);
            cv.put("modifieded_time", currentMillis);
            dbWritable.update("app_data", cv, condition, conditionArgs);
        }
    }
    /**
     * Saves an application state. When the same tag exists, it updates the previous state.
     *
     * @param tag The state identifier.
     * @param value The state value in String type.
     */
    public void setAppState(String tag, String value) {
        // Stores the type column as "text".
        setAppState(tag, value, "text");
    }

    /**
     * Retrieves the current application state.
     *
     * @param tag The state identifier.
     * @return The current application state. <code>NULL</code> when the state with the given tag
     *         could not found.
     */
    public String getAppState(String tag) {
        // Returns the value of the most recently modified row for the tag, or null when none
        // exists; it has the same helper precondition as setAppState.
        SQLiteDatabase dbReadable = mDatabaseHelper.getReadableDatabase();
        String currStateStr = null;
        String condition = "tag=?";
        Cursor cur = dbReadable.query("app_data", null, condition, new String[] { tag }, null, null,
                "modifieded_time DESC");
        if (cur != null) {
            if (cur.moveToFirst()) {
                currStateStr = cur.getString(cur.getColumnIndex("value"));
            }
            cur.close();
        }
        return currStateStr;
    }

    /**
     * Both defaults are zero; subclasses override them to declare how many leaderboard types exist
     * and which one to fall back on.
     */
    public int getNumLeaderboardType() {
        return 0;
    }
    public int getDefaultLeaderboardType() {
        return 0;
    }
    public int getLastPlayedLeaderboardType()
    {
        int lastPlayedType;
        // When mPrefs is null, getPreferences creates it before the stored type is read. A stored
        // value of 0 or below falls back to getDefaultLeaderboardType.
        if (mPrefs == null) {
            if (getPreferences() == null) {
                lastPlayedType = getDefaultLeaderboardType();
            } else {
                lastPlayedType = mPrefs.getGameTypePlayedLast();
                if (lastPlayedType <= 0) {
                    lastPlayedType = getDefaultLeaderboardType();
                }
            }
        } else {
            lastPlayedType = mPrefs.getGameTypePlayedLast();
            if (lastPlayedType <= 0) {
                lastPlayedType = getDefaultLeaderboardType();
            }
        }
        return lastPlayedType;
    }

    /**
     * Subclasses override this with one row per leaderboard type, its columns indexed by the LB_*
     * constants.
     */
    public int[][] getLeaderboardTypeMetaData()
    {
        // One leaderboard type with 8 meta data fields, indexed by the LB_* constants
        return new int[1][8];
    }

    // Returns the version number including patch level
    public final String getAppVersion() {
        if (mAppVersion == null) {
            PackageManager pm = getPackageManager();
            String aVer = null;
            try {
                aVer = pm.getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (aVer != null) {
                // Keep the version string up to its third '.'
                int nTokenIndex = aVer.indexOf(".");
                if (nTokenIndex > 0)
                {
                    nTokenIndex = aVer.indexOf(".", nTokenIndex + 1);
                    if (nTokenIndex > 0)
                        {
                        nTokenIndex = aVer.indexOf(".", nTokenIndex + 1);
                        if (nTokenIndex > 0)
                        {
                            mAppVersion = aVer.substring(0, nTokenIndex);
                            }
                    }
                }
                if (mAppVersion == null) {
                    mAppVersion = aVer;
                }
            }
        }

        return mAppVersion;
    }

    /**
     * Stops whichever of the two notification service classes is running, then broadcasts the
     * RESET_NOTIFICATION_ALARM action.
     */
    public void startNotificationService() {
        killRunningService("com.telsatia.lib.service.YGNotificationService");
        killRunningService("com.telsatia.lib.service.YGNotificationServiceV2");
        Intent intent = new Intent("com.telsatia.lib.intent.action.RESET_NOTIFICATION_ALARM");
        sendBroadcast(intent);
    }

    public void killRunningService(String clsName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ArrayList<String> serviceList = new ArrayList<String>();
        // Inspects at most 100 running services, compares each short class name case-insensitively
        // with clsName and stops only the first match.
        List<ActivityManager.RunningServiceInfo> listService = activityManager.getRunningServices(100);
        if(listService != null) {
            Iterator<ActivityManager.RunningServiceInfo> listIter = listService.iterator();
            while (listIter.hasNext()) {
                ActivityManager.RunningServiceInfo service = listIter.next();
                String strShortName = service.service.getShortClassName();
                serviceList.add(strShortName);
                if (strShortName.equalsIgnoreCase(clsName)) {
                    stopService(new Intent().setComponent(service.service));
                    break;
                }
            }
        }
    }

    public void showAbout(Context context) {
        // Retrieves the version name
        PackageManager pkgManager = getPackageManager();
        String versionName = "";
        try {
            versionName = pkgManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the version name lookup fails, the title shows just "Ver.".
        versionName = "Ver." + versionName;
        // Retrieves the copyright message
        String copyright = getResources().getString(R.string.app_copyright);
        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(context);
        aboutBuilder.setTitle(getAppName() + " " + versionName);
        aboutBuilder.setMessage(copyright);
        aboutBuilder.create();
        // show() builds and displays the dialog on the given context, which must be an activity
        // for the dialog window to appear.
        aboutBuilder.show();
    }
}
