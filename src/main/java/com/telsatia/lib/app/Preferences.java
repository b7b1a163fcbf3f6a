/*
 * Stores and reads the app's user, game and server settings in the application's default
 * SharedPreferences, one key constant per setting. Each setter opens an editor, writes one value
 * and commits it synchronously. Each getter returns a fixed default when the key is absent. The
 * player record is kept as the JSON text of a PlayerObject. The access token falls back to the
 * application's Android id, which is then stored so later reads return the same value.
 */
package com.telsatia.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.model.PlayerObject;

import org.json.JSONException;

public class Preferences {
	
	public static final String USER_AGREED_TOS = "prefs.user.agreed_on_tos";
	public static final String USER_PLAYER_SCORES = "prefs.user.scores";
	public static final String USER_YOINK_ACCESS_TOKEN = "prefs.user.yoink_token";
	
	public static final String APP_INITIALIZED = "prefs.app.initialized";
	public static final String APP_CONF_VERSION = "prefs.app.conf_version";
	public static final String GAME_TYPE_LAST_PLAYED = "prefs.game.type_last_played";
	
	public static final String AIR_LAUNCH_INSTALLER = "prefs.air.launch_installer";
	public static final String AIR_LOCAL_CACHE = "prefs.air.local_cache";
	
	public static final String REVIEW_PROMPTED = "prefs.review.prompted";
	
	public static final String NOTIFICATION_LAST_TIMESTAMP = "prefs.notification.last_timestamp";
	
	public static final String SERVICE_HOSTNAME_KEY = "prefs.server.hostname";
	public static final String SERVICE_PORT_KEY = "prefs.server.port";
	public static final String SERVICE_PREFIX_KEY = "prefs.server.service_prefix";
	public static final String SERVICE_SSL_KEY = "prefs.server.ssl";
	public static final String SERVICE_STATUS_KEY = "prefs.server.status";
    
    /**
     * Backed by the application context's default preferences, so every Preferences instance in
     * the process reads and writes the same store.
     */
    private SharedPreferences mPrefs;
    /**
     * Kept for getYoinkToken, whose application context must be a YGApplication.
     */
    private Context mContext = null;
    
    public Preferences(Context context) {
    	super();
    	if (context == null) {
    		throw new IllegalArgumentException("The argument 'context' cannot be null");
    	}
		mContext = context;
    	// The application context is used so the preferences store does not hold on to an activity
    	// passed in as the context.
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
    
	public final SharedPreferences getSharedPreferences() {
		return mPrefs;
	}
	
	public void setYoinkToken(String token) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(USER_YOINK_ACCESS_TOKEN, token);
        editor.commit();		
	}
	
	public String getYoinkToken() {
		// A null default marks "never stored", which triggers the fallback below.
		String token = getSharedPreferences().getString(USER_YOINK_ACCESS_TOKEN, null);
		if ( token == null ) {
			// The cast throws ClassCastException unless the application class is YGApplication.
			YGApplication app = (YGApplication)mContext.getApplicationContext();
			token = app.getAndroidId();
			// Persisting the fallback means the Android id is fetched only on the first call, and
			// later calls read the stored value.
			setYoinkToken(token);
		}
		return token;
	}
	
	public void savePlayer(Player player) {
		// A null player is ignored and leaves any stored record unchanged.
		if ( player != null ) {
			PlayerObject playerObj = null;
			try {
				playerObj = new PlayerObject(player);
			} catch (JSONException e) {
				// On a serialization failure nothing is written, so the previously saved player
				// stays in place.
				return;
			}
			SharedPreferences.Editor editor = getSharedPreferences().edit();
	        editor.putString(USER_PLAYER_SCORES, playerObj.toString());
	        editor.commit();
		}
	}
	
	/**
	 * Returns null both when no player was saved and when the stored JSON cannot be parsed into a
	 * PlayerObject.
	 */
	public Player loadPlayer() {
		Player player = null;
		String jsonPlayer = getSharedPreferences().getString(USER_PLAYER_SCORES, null);
		if (jsonPlayer != null) {
			try {
				PlayerObject playerObj = new PlayerObject(jsonPlayer);
				player = new Player(playerObj);
			} catch (JSONException e) {
			}
		}
		return player;
	}
	
	public void setAgreedOnTOS(boolean agreed) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(USER_AGREED_TOS, agreed);
        editor.commit();
	}
	
	public boolean isAgreedOnTOS() {
		return getSharedPreferences().getBoolean(USER_AGREED_TOS, false);
	}
	
	public void setAppInitialized(boolean initialized) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(APP_INITIALIZED, initialized);
        editor.commit();
	}
	
	public boolean isInitialized() {
		return getSharedPreferences().getBoolean(APP_INITIALIZED, false);
	}
	
	public void setAppConfigVersion(long version) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(APP_CONF_VERSION, version);
        editor.commit();
	}
	
	public long getAppConfigVersion() {
		// -1 signals that no configuration version has been recorded yet.
		return getSharedPreferences().getLong(APP_CONF_VERSION, -1);
	}
	
	public void setReviewPromptStatus(int status) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(REVIEW_PROMPTED, status);
        editor.commit();
	}
	
	public int getReviewPromptStatus() {
		return getSharedPreferences().getInt(REVIEW_PROMPTED, 0);
	}
	
	public void setLatestNotificationTime(long time) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(NOTIFICATION_LAST_TIMESTAMP, time);
        editor.commit();
	}
	
	public long getLatestNotificationTime() {
		return getSharedPreferences().getLong(NOTIFICATION_LAST_TIMESTAMP, 0);
	}
	
	public void setLastAIRInstallerTime(long time) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(AIR_LAUNCH_INSTALLER, time);
        editor.commit();
	}
	
	public long getLastAIRInstallerTime() {
		return getSharedPreferences().getLong(AIR_LAUNCH_INSTALLER, 0);
	}
	
	public void setAIRLocalCache(String filePath) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(AIR_LOCAL_CACHE, filePath);
        editor.commit();
	}
	
	public String getAIRLocalCache() {
		return getSharedPreferences().getString(AIR_LOCAL_CACHE, null);
	}
	
	public void setGameTypePlayedLast(int type) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(GAME_TYPE_LAST_PLAYED, type);
        editor.commit();
	}
	
	public int getGameTypePlayedLast() {
		// Returns 0 when no game type has been recorded.
		return getSharedPreferences().getInt(GAME_TYPE_LAST_PLAYED, 0);
	}
	
	
	// =========================================
	// == Server stuff
	// =========================================
	
	public void setServiceHostname(String hostname) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(SERVICE_HOSTNAME_KEY, hostname);
        editor.commit();
	}
	
	public String getServiceHostname() {
		return getSharedPreferences().getString(SERVICE_HOSTNAME_KEY, "prod.platform.example");
	}
	
	public void setServicePort(int port) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Stored as a string, the form getServicePort() reads it in.
        editor.putString(SERVICE_PORT_KEY, String.valueOf(port));
        editor.commit();
	}
	
	public int getServicePort() {
		// Same default as the catch branch below: 443 when SSL is enabled, otherwise 80.
		int port = ( isSSL() ) ? 443 : 80;
		// With nothing stored, the empty default fails to parse, so the SSL-based default port is
		// used.
		String portValue = getSharedPreferences().getString(SERVICE_PORT_KEY, "");
		try {
			// Any stored text that isn't a valid int, such as "abc", also falls back. For example,
			// "8080" yields 8080 whatever the SSL setting.
			port = Integer.parseInt(portValue);
		} catch (Exception e) {
			port = ( isSSL() ) ? 443 : 80;
		}
		return port;
	}
	
	public void setServicePrefix(String prefix) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(SERVICE_PREFIX_KEY, prefix);
        editor.commit();
	}
	
	public String getServicePrefix() {
		return getSharedPreferences().getString(SERVICE_PREFIX_KEY, "platform");
	}
	
	public void enableSSL(boolean ssl) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(SERVICE_SSL_KEY, ssl);
        editor.commit();
	}
	
	public Boolean isSSL() {
		// Check if SSL Service is enabled.
        return getSharedPreferences().getBoolean(SERVICE_SSL_KEY, true);
	}
	
}
