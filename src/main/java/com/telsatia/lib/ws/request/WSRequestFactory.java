/*
 * Builds configured WSRequest objects for each web-service call the library makes, all sharing one
 * pooled HTTP client, one thread pool and the system connectivity service. The constructor only
 * stores the application; init() must run first to create those shared objects, because every
 * factory method passes them into the new WSRequest. Each specific factory method goes through
 * createRequest, which fills in host, prefix, SSL flag, common headers, an Accept-Language header
 * and the stored token from the application's Preferences, then sets its own service, action,
 * parameters and response parser. close() trims idle connections, and destroy() shuts the
 * connection manager down.
 */
package com.telsatia.lib.ws.request;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;
import com.telsatia.lib.ws.response.WSResponseByteArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONArrayParser;
import com.telsatia.lib.ws.response.WSResponseJSONObjectParser;
import com.telsatia.lib.ws.response.WSResponseParser;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRequestFactory {

	/**
	 * Header names sent with every request built by createRequest; they are public, so other code
	 * can refer to the same names.
	 */
	public final static String HEADER_UUID = "nom-uuid";
	public final static String HEADER_PF_VER = "nom-pf-ver";
	public final static String HEADER_MARKET = "nom-market";
	
	/**
	 * Connection pool limits: at most 50 open connections in total and 30 to any single route
	 * (host and port).
	 */
	private final static int CONN_MAX_TOTAL = 50;
	private final static int CONN_MAX_PER_ROUTE = 30;

	/**
	 * Connect timeout of 5000 ms and socket read timeout of 30000 ms, applied to the shared client
	 * in init().
	 */
	private final static int CONN_MILLIS_TIMEOUT_CONNECT = 5 * 1000;
	private final static int CONN_MILLIS_TIMEOUT_RESPONSE = 30 * 1000;

	private final static int SOCKET_BUFFER_SIZE = 16 * 1024;
	/**
	 * Threshold used by close(): connections idle for longer than 10 ms are closed.
	 */
	private final static long CONN_MILLIS_IDLE = 10;
	
	/**
	 * Compared case-insensitively with Locale.toString(), which has the form language_COUNTRY, so
	 * a device locale of en_US gets no Accept-Language header.
	 */
	private final static String DEFAULT_LOCALE = "en_US";
	/**
	 * Used as the service prefix for log uploads instead of the prefix stored in Preferences.
	 */
	private final static String WS_LOG_SERVICE_PREFIX = "/";
	
	private Application mApplication;

	/**
	 * These three fields stay null until init() runs, so any request created before init()
	 * receives a null client, pool and connectivity manager.
	 */
	private HttpClient mHttpClient;
	private ExecutorService mThreadPool;
	private ConnectivityManager mConnectivityManager;

	/**
	 * Only null is rejected here, but the rest of the class casts the application to
	 * YGApplication, so passing any other Application subclass fails with ClassCastException on
	 * first use.
	 */
	public WSRequestFactory(Application application) {
		if (application == null) {
			throw new IllegalArgumentException("The argument 'application' cannot be null");
		}

		mApplication = application;
	}

	/**
	 * Creates the shared HTTP client, thread pool and connectivity manager; call it once before
	 * creating any request and before close() or destroy(), which would otherwise throw
	 * NullPointerException on the null client.
	 */
	public void init() {

		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(httpParams, CONN_MAX_TOTAL);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(CONN_MAX_PER_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// The SSL flag and port are read only here, so changing them in Preferences later has no
		// effect on scheme registration until init() runs again.
		Preferences prefs = ((YGApplication) mApplication).getPreferences();
		boolean ssl = prefs.isSSL();
		int port = prefs.getServicePort();
		
        // The configured port is bound to whichever scheme is in use and the other scheme keeps
        // its standard port: with SSL on and port 8443, https uses 8443 and http uses 80; with SSL
        // off and port 8080, http uses 8080 and https uses 443.
        if (ssl)
        {
        	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
        }
        else
        {
        	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
    		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }		

		// A thread-safe connection manager is needed because requests run on threads from
		// mThreadPool and share this one client concurrently.
		ClientConnectionManager clientConnectionMgr = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		mHttpClient = new DefaultHttpClient(clientConnectionMgr, httpParams);
		// Timeouts and buffer size are set on the client's parameters after construction; they are
		// the same HttpParams object built above, so the pool limits and protocol version stay in
		// place.
		mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONN_MILLIS_TIMEOUT_CONNECT);
		mHttpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, CONN_MILLIS_TIMEOUT_RESPONSE);
		mHttpClient.getParams().setParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, SOCKET_BUFFER_SIZE);

		// A cached pool creates threads as needed and reuses idle ones, so the number of
		// concurrent requests is limited by the connection pool, not by a fixed thread count.
		mThreadPool = Executors.newCachedThreadPool();
		
		mConnectivityManager = (ConnectivityManager)mApplication.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Releases connections idle for more than CONN_MILLIS_IDLE but keeps the client usable, unlike
	 * destroy().
	 */
	public void close() {
		mHttpClient.getConnectionManager().closeIdleConnections(CONN_MILLIS_IDLE, TimeUnit.MILLISECONDS);
	}

	/**
	 * Shuts down the connection manager, after which this client cannot send requests; init()
	 * would have to run again to build a new one.
	 */
	public void destroy() {
		mHttpClient.getConnectionManager().shutdown();
	}

	/**
	 * Resolves host and prefix from Preferences here; the four-argument overload would also fall
	 * back to them, since they are only used when the passed values are null.
	 */
	public WSRequest createRequest(IWSRequestCallback callback, WSResponseParser responseParser) {
		Preferences prefs = ((YGApplication) mApplication).getPreferences();
		String hostname = prefs.getServiceHostname();
		String prefix = prefs.getServicePrefix();
		
		return createRequest(callback, responseParser, hostname, prefix);
	}
	
	/**
	 * Base builder used by every other factory method. A null serviceHost or servicePrefix falls
	 * back to Preferences; any non-null value, even an empty string, is used as given.
	 */
	public WSRequest createRequest(WSRequest.IWSRequestCallback callback, WSResponseParser responseParser, String serviceHost, String servicePrefix) {

		WSRequest newRequest = new WSRequest(callback, responseParser, mHttpClient, mConnectivityManager, mThreadPool);

		// Set service hostname
		
		Preferences prefs = ((YGApplication) mApplication).getPreferences();	
		
		String hostname = serviceHost;
		if (hostname == null)
		{
			hostname = prefs.getServiceHostname();
		}
		
		newRequest.setServiceHostname(hostname);
		
		// Set service prefix
		
		String prefix = servicePrefix;
		if (prefix == null)
		{
			prefix = prefs.getServicePrefix();
		}
		
		newRequest.setServicePrefix(prefix);		
		// The SSL flag comes from Preferences on each call, while the scheme ports were fixed when
		// init() ran.
		newRequest.setUseSSL(prefs.isSSL());

		// Add common headers
		newRequest.addHeader(HEADER_PF_VER, YGApplication.PF_VER);
		// The Android ID and target marketplace come from YGApplication, so every request
		// identifies the device and store in headers as well as in any body parameters.
		newRequest.addHeader(HEADER_UUID, ((YGApplication) mApplication).getAndroidId());
		newRequest.addHeader(HEADER_MARKET, ((YGApplication) mApplication).getTargetMarketplace());

		// Add locale headers
		Locale locale = Locale.getDefault();
		String strLocale = locale.toString();
		// Example: a device locale of fr_FR produces "fr_FR;q=1.0,en_US;q=0.5", so the server
		// prefers French and falls back to US English.
		if (strLocale != null && !strLocale.equalsIgnoreCase(DEFAULT_LOCALE)) {
			newRequest.addHeader("Accept-Language", strLocale + ";q=1.0," + DEFAULT_LOCALE + ";q=0.5");
		}

		// The stored token is attached as a parameter only when one exists, so calls made before
		// login simply omit it.
		String token = ((YGApplication) mApplication).getPreferences().getYoinkToken();
		if (token != null) {
			newRequest.addParam("yoink_token", token);
		}

		return newRequest;
	}
	
	/**
	 * Sends device and app details as one JSON string in the "data" parameter and returns null if
	 * building that JSON throws JSONException.
	 */
	public WSRequest createRequestSubmitPlayStart(IWSRequestCallback callback) {
		WSRequest newRequest = createRequest(callback, new WSResponseStringParser());
		newRequest.setService("app");
		newRequest.setAction("play");
		newRequest.setIsIdempotent(false);
		
		YGApplication app = ((YGApplication) mApplication);
		 
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("pf_ver", YGApplication.PF_VER);
			jsonParam.put("androidid", app.getAndroidId());
			jsonParam.put("deviceid", app.getTelephonyDeviceId());
			jsonParam.put("appid", app.getAppId());
			jsonParam.put("version", app.getAppVersion());			
			// Build.VERSION.SDK is the SDK level in its string form.
			jsonParam.put("android", Build.VERSION.SDK);
			jsonParam.put("manufacturer", Build.MANUFACTURER);
			jsonParam.put("model", Build.MODEL);
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null) jsonParam.put("phone_number", phoneNumber);
			// Reads the system "unknown sources" setting; 0 is returned when the setting is
			// absent, so the server sees 0 in that case.
			int allowUnknownSrc = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			jsonParam.put("install_non_market_apps", allowUnknownSrc);
			
		} catch (JSONException e) {
			// error
			return null;
		}
		
		newRequest.addParam("data", jsonParam.toString());

		return newRequest;
	}
	
	/**
	 * Scores map leaderboard id to value; each non-zero entry becomes one JSON object stamped with
	 * the same time. Example: {1=0, 2=500} with time 1000 gives
	 * [{"lbid":2,"score":500,"earned_timestamp":1000}], and an empty map or all-zero scores sends
	 * "[]".
	 */
	public WSRequest createRequestSubmitScores(IWSRequestCallback callback, int appId, HashMap<Integer, Long> scores, int time) {
		
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("leaderboards");
		newRequest.setAction("add");
		newRequest.setIsIdempotent(false);
		
		newRequest.addParam("appid", String.valueOf(appId));

		// build json string
		JSONArray scoreArray = new JSONArray();
		Set<Map.Entry<Integer, Long>> scoreSet = scores.entrySet();
		Iterator<Map.Entry<Integer, Long>> scoreIter = scoreSet.iterator();
		if (scoreIter != null) {
			while (scoreIter.hasNext()) {
				Map.Entry<Integer, Long> score = scoreIter.next();
				int type = score.getKey();
				long val = score.getValue();

				// ignore 0 scores
				if (val != 0) {
					// A JSONException here drops only this entry; the loop continues with the
					// remaining scores.
					try {
						JSONObject scoreObj = new JSONObject();
						scoreObj.put("lbid", type);
						scoreObj.put("score", val);
						scoreObj.put("earned_timestamp", time);

						scoreArray.put(scoreObj);
					} catch (JSONException ex) {

					}
				}
			}
		}
		newRequest.addParam("score", scoreArray.toString());

		return newRequest;
	}

	/**
	 * Friends leaderboard page; yid is sent only for a positive id.
	 */
	public WSRequest createRequestGetLeaderboard(IWSRequestCallback callback, int type, int appId, int yoinkId, int startPosition, int count) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("leaderboards");
		newRequest.setAction("friends");

		if (yoinkId > 0) {
			newRequest.addParam("yid", String.valueOf(yoinkId));
		}

		newRequest.addParam("appid", String.valueOf(appId));
		newRequest.addParam("lbid", String.valueOf(type));
		// startPosition is 1-based while the server offset is 0-based: startPosition 1 sends
		// offset 0 and startPosition 11 sends offset 10.
		newRequest.addParam("offset", String.valueOf(startPosition - 1));
		newRequest.addParam("count", String.valueOf(count));

		return newRequest;
	}

	/**
	 * Same parameters as createRequestGetLeaderboard, including the 1-based to 0-based offset
	 * shift, but with the "global" action.
	 */
	public WSRequest createRequestGetGlobalLeaderboard(IWSRequestCallback callback, int type, int appId, int yoinkId, int startPosition, int count) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("leaderboards");
		newRequest.setAction("global");

		if (yoinkId > 0) {
			newRequest.addParam("yid", String.valueOf(yoinkId));
		}

		newRequest.addParam("appid", String.valueOf(appId));
		newRequest.addParam("lbid", String.valueOf(type));
		newRequest.addParam("offset", String.valueOf(startPosition - 1));
		newRequest.addParam("count", String.valueOf(count));

		return newRequest;
	}

	public WSRequest createRequestGetGlobalRankTops(IWSRequestCallback callback, int appId) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("leaderboards");
		newRequest.setAction("globalAllTopOne");
		newRequest.addParam("appid", String.valueOf(appId));

		return newRequest;
	}

	/**
	 * appid and count are optional: zero or negative values leave them out entirely.
	 */
	public WSRequest createRequestGetFeeds(IWSRequestCallback callback, int appId, int count) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("feeds");
		newRequest.setAction("listBefore");

		if (appId > 0) {
			newRequest.addParam("appid", String.valueOf(appId));
		}

		if (count > 0) {
			newRequest.addParam("count", String.valueOf(count));
		}

		return newRequest;
	}
	
	public WSRequest createRequestGetNotifications(IWSRequestCallback callback) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("notifications");
		newRequest.setAction("latest");
		
		return newRequest;		
	}
	
	/**
	 * The service path itself carries v1.2 whatever apiVersion is; apiVersion only adds a
	 * service_ver parameter when it is not null.
	 */
	public WSRequest createRequestGetNotifications(IWSRequestCallback callback, String apiVersion) {
		
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("v1.2/notifications");
		newRequest.setAction("latest");
		
		if (apiVersion != null)
		{
			newRequest.addParam("service_ver", apiVersion);
		}
		
		return newRequest;
	}

	/**
	 * Login methods share one pattern: a JSON "data" parameter holding the provider token plus
	 * device id, app id and version, with phone_number added only when available; null is returned
	 * if building the JSON fails.
	 */
	public WSRequest createRequestAuthByFB(IWSRequestCallback callback, String token) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("login");
		newRequest.setAction("facebook");
		newRequest.setIsIdempotent(false);

		YGApplication app = ((YGApplication) mApplication);

		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("fbtoken", token);
			jsonParam.put("deviceid", app.getTelephonyDeviceId());
			jsonParam.put("appid", app.getAppId());
			jsonParam.put("version", app.getAppVersion());
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null) jsonParam.put("phone_number", phoneNumber);
		} catch (JSONException e) {
			// error
			return null;
		}

		newRequest.addParam("data", jsonParam.toString());

		return newRequest;
	}
	
	public WSRequest createRequestAuthByGmail(IWSRequestCallback callback, String token) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("login");
		newRequest.setAction("gmail");
		newRequest.setIsIdempotent(false);

		YGApplication app = ((YGApplication) mApplication);

		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("gmailtoken", token);
			jsonParam.put("deviceid", app.getTelephonyDeviceId());
			jsonParam.put("appid", app.getAppId());
			jsonParam.put("version", app.getAppVersion());
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null) jsonParam.put("phone_number", phoneNumber);
		} catch (JSONException e) {
			// error
			return null;
		}

		newRequest.addParam("data", jsonParam.toString());

		return newRequest;
	}
	
	/**
	 * Unlike the token logins, the credentials and register flag are nested under "email_form"
	 * while device and app fields stay at the top level.
	 */
	public WSRequest createRequestAuthByEmail(IWSRequestCallback callback, String email, String password, boolean register) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("login");
		newRequest.setAction("email");
		newRequest.setIsIdempotent(false);

		YGApplication app = ((YGApplication) mApplication);
		int appId = app.getAppId();
		String deviceId = app.getTelephonyDeviceId();
		String appVersion = app.getAppVersion();
		
		JSONObject jsonParam = new JSONObject();
		try {
			JSONObject jsonEmail = new JSONObject();
			jsonEmail.put("email", email);
			jsonEmail.put("password", password);
			jsonEmail.put("register", register);
			
			jsonParam.put("email_form", jsonEmail);
			jsonParam.put("deviceid", deviceId);
			jsonParam.put("appid", appId);
			jsonParam.put("version", appVersion);
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null) jsonParam.put("phone_number", phoneNumber);
		} catch (JSONException e) {
			// error
			return null;
		}

		newRequest.addParam("data", jsonParam.toString());

		return newRequest;
	}
	
	/**
	 * Returns null when logs is null, so callers must check the result before running it.
	 */
	public WSRequest createPostLogsRequest(IWSRequestCallback callback, int appId, int yoinkId, String logs)
	{
		WSRequest newRequest = null;
		
		if (logs != null)
		{
			// Passing null as host makes createRequest use the hostname from Preferences, while
			// the prefix is replaced by WS_LOG_SERVICE_PREFIX.
			newRequest = createRequest(callback, new WSResponseStringParser(), null, WS_LOG_SERVICE_PREFIX);
	
			newRequest.setService("track");
			newRequest.setAction("track.php");
			newRequest.setIsIdempotent(false);
			
			if (yoinkId > 0)
			{
				newRequest.addParam("yid", String.valueOf(yoinkId));
			}
			
			if (appId > 0)
			{
				newRequest.addParam("appid", String.valueOf(appId));
			}
			
			newRequest.addParam("data", logs);
		}
		
		return newRequest;
	}
	
	/**
	 * Same JSON "data" layout as the token logins, with guest_id in place of the provider token.
	 */
	public WSRequest createRequestLoginAsGuest(IWSRequestCallback callback, String guestId) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("login");
		newRequest.setAction("guest");
		newRequest.setIsIdempotent(false);

		YGApplication app = ((YGApplication) mApplication);

		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("guest_id", guestId);
			jsonParam.put("deviceid", app.getTelephonyDeviceId());
			jsonParam.put("appid", app.getAppId());			
			jsonParam.put("version", app.getAppVersion());
			String phoneNumber = app.getPhoneNumber();
			if (phoneNumber != null) jsonParam.put("phone_number", phoneNumber);
		} catch (JSONException e) {
			// error
			return null;
		}

		newRequest.addParam("data", jsonParam.toString());

		return newRequest;
	}

	/**
	 * An appId of 0 is replaced by the running application's own id.
	 */
	public WSRequest createRequestSetUserProfile(WSRequest.IWSRequestCallback callback, int appId, String userProfile) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("user");
		newRequest.setAction("update");
		newRequest.setIsIdempotent(false);
		if (appId == 0) {
			newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		} else {
			newRequest.addParam("appid", String.valueOf(appId));
		}

		String profileData = userProfile;
		//skip yoink_token in data section
		try {
			// If the profile JSON carries yoink_token, it is moved out of the data into its own
			// parameter and the rest is re-serialized; if parsing fails or no token is present,
			// the original string is sent unchanged.
			JSONObject jsonProfile = new JSONObject(userProfile);
			String token = jsonProfile.optString("yoink_token", null);
			if(token != null) {
				newRequest.addParam("yoink_token", token);
				jsonProfile.remove("yoink_token");
				profileData = jsonProfile.toString();
			} 
		} catch (JSONException e) {
		}

		newRequest.addParam("data", profileData);

		return newRequest;
	}

	/**
	 * Requests a user's profile by id; passing 0 asks for the current user.
	 */
	public WSRequest createRequestGetUserProfile(WSRequest.IWSRequestCallback callback, int yoinkId) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("user");
		newRequest.setAction("view");
		// Example: yoinkId 0 sends yid=me, yoinkId 42 sends yid=42.
		if (yoinkId == 0) {
			newRequest.addParam("yid", "me");
		} else {
			newRequest.addParam("yid", String.valueOf(yoinkId));
		}

		return newRequest;
	}

	/**
	 * Uses a full URL instead of service and action, and parses the body as raw bytes; the common
	 * headers from createRequest are still added.
	 */
	public WSRequest createRequestGetImage(WSRequest.IWSRequestCallback callback, String url) {
		WSRequest newRequest = createRequest(callback, new WSResponseByteArrayParser());
		newRequest.setFullUrl(url);

		return newRequest;
	}

	/**
	 * Throws IllegalArgumentException for appId 0 or below before any request is built; yid is
	 * added only for a positive yoinkId.
	 */
	public WSRequest createRequestGetAppConfig(WSRequest.IWSRequestCallback callback, int appId, int yoinkId) {
		if (appId <= 0) {
			throw new IllegalArgumentException("The argument 'appId' must be greater than 0");
		}

		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("app");
		newRequest.setAction("getConfig");

		newRequest.addParam("appid", String.valueOf(appId));
		
		if (yoinkId > 0)
		{
			newRequest.addParam("yid", String.valueOf(yoinkId));
		}

		return newRequest;

	}
	
	/**
	 * Passes yoinkId 0, so no yid parameter is sent.
	 */
	public WSRequest createRequestGetAppConfig(IWSRequestCallback callback, int appId) {
		return createRequestGetAppConfig(callback, appId, 0);
	}
	
	public WSRequest createRequestPostMessageOnFacebook(IWSRequestCallback callback, int appId, String postMsg)
	{
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());
		
		newRequest.setService("facebook");
		newRequest.setAction("post");
		newRequest.setIsIdempotent(false);
		
		// Any appId that is zero or negative is replaced by the running application's own id.
		if (appId > 0)
		{
			newRequest.addParam("appid", String.valueOf(appId));
		}
		else
		{
			newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		}
		
  		try {
			JSONObject json = new JSONObject(postMsg);
			
			// getJSONArray throws JSONException when "attachments" is missing, so in that case, or
			// if postMsg is not valid JSON, the message is sent unchanged with no attachments.
			JSONArray attaches = json.getJSONArray("attachments");
			if(attaches != null) {
				int num = attaches.length();
				for(int i = 0; i < num; i++) {
					String path = attaches.getString(i);
					if(path != null) {
						// Each attachment path is registered on the request, and the array is then
						// removed so the paths are not also sent inside the "data" text.
						newRequest.addAttachment(path);						
					}
				}
				json.remove("attachments");
				postMsg = json.toString();
			}
		} catch (JSONException e) {
		}		

		newRequest.addParam("data", postMsg);
		
		return newRequest;
	}

	/**
	 * Cross-sell list for the running app; type and count are added only when listType is not null
	 * and limit is positive.
	 */
	public WSRequest createRequestGetAppList(IWSRequestCallback callback, String listType, int limit) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("app");
		newRequest.setAction("listCrossSell");
		
		newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		
		if (listType != null)
		{
			newRequest.addParam("type", listType);
		}
		
		if (limit > 0)
		{
			newRequest.addParam("count", String.valueOf(limit));
		}

		return newRequest;
	}
	
	public WSRequest createRequestGetAppListsByAppListNames(IWSRequestCallback callback, String appListName) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("app");

		newRequest.setAction("listMultipleCrossSell");
		
		newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		
		if (appListName != null)
		{
			newRequest.addParam("types", appListName);
		}
		
		return newRequest;
	}
	
	/**
	 * Shares the getCrossSellCategories action with createRequestGetAppListNames; with_applist "1"
	 * here versus "0" there is the only difference in what is sent.
	 */
	public WSRequest createRequestGetAppListsByAppListsName(IWSRequestCallback callback, String appListsName) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("app");
		newRequest.setAction("getCrossSellCategories");
		newRequest.addParam("with_applist", "1");
		newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
			
		newRequest.addParam("list", appListsName);

		return newRequest;
	}
	
	public WSRequest createRequestGetAppListNames(IWSRequestCallback callback, String categoryName) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("app");
		newRequest.setAction("getCrossSellCategories");
		newRequest.addParam("with_applist", "0");
		newRequest.addParam("appid", String.valueOf(((YGApplication) mApplication).getAppId()));
		newRequest.addParam("list", categoryName);
		
		
		return newRequest;
	}

	/**
	 * Throws IllegalArgumentException for appId 0 or below, as does
	 * createRequestGetAppProfileForCrossSell.
	 */
	public WSRequest createRequestGetAppProfile(IWSRequestCallback callback, int appId)
	{
		if (appId <= 0) {
			throw new IllegalArgumentException("The argument 'appId' must be greater than 0");
		}

		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());
		
		newRequest.setService("app");
		newRequest.setAction("details");
		newRequest.addParam("appid", String.valueOf(appId));
		
		return newRequest;
	}

	
	public WSRequest createRequestGetAppProfileForCrossSell(IWSRequestCallback callback, int appId)
	{
		if (appId <= 0) {
			throw new IllegalArgumentException("The argument 'appId' must be greater than 0");
		}

		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());
		
		newRequest.setService("app");
		newRequest.setAction("getCrossSell");
		newRequest.addParam("appid", String.valueOf(appId));
		
		return newRequest;
	}
	
	/**
	 * Null or empty contacts throw IllegalArgumentException instead of sending an empty import.
	 */
	public WSRequest createRequestSubmitContacts(IWSRequestCallback callback, String contacts)
	{
		if (contacts == null || contacts.length() == 0)
		{
			throw new IllegalArgumentException("The argument 'contacts' must not be empty.");
		}
		
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());
		
		newRequest.setService("user");
		newRequest.setAction("importContactList");
		newRequest.setIsIdempotent(false);
		
		newRequest.addParam("data", contacts);		
		
		return newRequest;
	}
	
	public WSRequest createRequestAddFriends(IWSRequestCallback callback, String arrayIds) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("user");
		newRequest.setAction("addFriends");
		newRequest.setIsIdempotent(false);
		
		// String.valueOf turns a null arrayIds into the text "null" instead of throwing.
		newRequest.addParam("data", String.valueOf(arrayIds));		
		
		return newRequest;
	}
	
	public WSRequest createRequestApproveFriends(IWSRequestCallback callback, String arrayIds) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("user");
		newRequest.setAction("acceptFriendRequests");
		newRequest.setIsIdempotent(false);
		
		newRequest.addParam("data", String.valueOf(arrayIds));		
		
		return newRequest;
	}
	
	public WSRequest createRequestRejectFriends(IWSRequestCallback callback, String arrayIds) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("user");
		newRequest.setAction("ignoreFriendRequests");
		newRequest.setIsIdempotent(false);
		
		newRequest.addParam("data", String.valueOf(arrayIds));		
		
		return newRequest;
	}
	
	public WSRequest createRequestGetFriends(IWSRequestCallback callback, String friendsIds) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("user");
		newRequest.setAction("getUserList");
		newRequest.addParam("types", friendsIds);		
		
		return newRequest;
	}

	public WSRequest createRequestGetPublicKey(IWSRequestCallback callback) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONObjectParser());

		newRequest.setService("encryption");
		newRequest.setAction("getKey");
		
		return newRequest;
	}

	/**
	 * jsonParams is serialized as is; the block comment below lists the fields the feed expects,
	 * and createRequestGetSendInvites builds them.
	 */
	public WSRequest createRequestGetFeedsAdd(IWSRequestCallback callback, JSONObject jsonParams) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("feeds");
		newRequest.setAction("add");
		
		/*
		  type	feed type
		  yid	array(yoink ids)
		  options	json object.
		*/
		
		newRequest.addParam("data", jsonParams.toString());		
		
		return newRequest;
	}

	/**
	 * Builds a gameInvite feed entry for the given user ids, with the running app's id under
	 * options, and returns null if building the JSON throws.
	 */
	public WSRequest createRequestGetSendInvites(IWSRequestCallback callback, Integer[] yids) {
		String type = "gameInvite";
		JSONObject jsonParams = new JSONObject();
		WSRequest newRequest = null;
		try {
			jsonParams.put("type", type);
			JSONArray jsonYid = new JSONArray();
			for(int i = 0, len = yids.length; i < len; i++) {
				jsonYid.put(yids[i]);
			}
			jsonParams.put("yid", jsonYid);
			JSONObject options = new JSONObject();
			options.put("appid", ((YGApplication) mApplication).getAppId());
			jsonParams.put("options", options);
		
			// The request is created only after all JSON fields are set, so a JSONException leaves
			// newRequest null.
			newRequest = createRequestGetFeedsAdd(callback, jsonParams);	
		} catch(JSONException e) {
		}
		
		return newRequest;
	}

	public WSRequest createRequestGetAvailableProfilePic(IWSRequestCallback callback) {
		WSRequest newRequest = createRequest(callback, new WSResponseJSONArrayParser());

		newRequest.setService("user");
		newRequest.setAction("getAvailableProfilePic");
		
		return newRequest;
	}
}
