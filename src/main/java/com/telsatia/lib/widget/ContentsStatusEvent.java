/*
 * Carries a content status change to a ContentsStatusListener as an EventObject, with an int type,
 * a message and an optional data object alongside the source. The type codes come in separate
 * groups whose numbers overlap. A value such as 2 therefore reads as CONTENTS_FULLSCREEN_ON or
 * PF_LEADERBOARD depending on which group the receiver expects. MethodMap turns method names given
 * as strings into status codes.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;
import java.util.HashMap;

public class ContentsStatusEvent extends EventObject {
	
	// Contents Status 
	public static final int CONTENTS_LOADED = 1;
	public static final int CONTENTS_FULLSCREEN_ON = 2;
	public static final int CONTENTS_FULLSCREEN_OFF = 3;
	public static final int ANDROID_BACK_BUTTON = 4;
	public static final int GAME_OVER = 5;
	public static final int CONTENTS_FINISHED = 6;
	public static final int FEEDS_SHOW = 7;
	public static final int FEEDS_HIDE = 8;
	public static final int LEADERBOARD_SHOW = 9;
	public static final int SET_INPUT_EVENT_LISTENER = 10;
	public static final int SET_YGPF_EVENT_LISTENER = 11;
	public static final int GET_APP_DATA = 12;
	public static final int SET_APP_DATA = 13;
	public static final int ADD_LOG = 14;
	public static final int POST_ON_FACEBOOK = 15;
	public static final int IS_REGISTERED = 16;
	public static final int NEW_USER_FLOW_SHOW = 17;
	public static final int FEEDBACK_SHOW = 18;
	public static final int LAUNCH_MARKET = 19;
	public static final int INVITE_SHOW = 20;
	public static final int GAME_START = 21;
	public static final int MORE_GAMES_SHOW = 22;
	public static final int SHOW_ADS = 23;
	
	// Platform Feature
	public static final int PF_FEEDS = 1;
	public static final int PF_LEADERBOARD = 2;
	public static final int PF_NEW_USER_FLOW = 3;
	public static final int PF_FEEDBACK = 4;
	public static final int PF_INVITE = 5;
	
	// Response code 
	public static final int WS_RESPONSE_SUCCESS = 100;
	public static final int WS_RESPONSE_ERROR = 101;
	
	public static final int FACEBOOK_CONNECT_REQUIRED = 200;
		
	private String mMsg;
	private int mType;
	private Object mData;
		
	/**
	 * Static and filled once when the class loads. HashMap.get returns null for a name not listed,
	 * so lookups must check for null before unboxing to int. Codes such as GAME_START,
	 * ANDROID_BACK_BUTTON and the two fullscreen codes have no name here and cannot be reached
	 * through the map.
	 */
	public static final HashMap<String, Integer> MethodMap;
	
	static {
		MethodMap = new HashMap<String, Integer>();

		MethodMap.put("contentsLoaded",				CONTENTS_LOADED);
		MethodMap.put("contentsFinished",			CONTENTS_FINISHED);
		MethodMap.put("gameOvered",					GAME_OVER);
		MethodMap.put("showFeeds", 					FEEDS_SHOW);
		MethodMap.put("hideFeeds", 					FEEDS_HIDE);
		MethodMap.put("showLeaderboard", 			LEADERBOARD_SHOW);
		MethodMap.put("showNewUserFlow",			NEW_USER_FLOW_SHOW);
		MethodMap.put("showFeedback",				FEEDBACK_SHOW);
		MethodMap.put("setInputEventListener",		SET_INPUT_EVENT_LISTENER);
		MethodMap.put("setYGPlatformEventListener", SET_YGPF_EVENT_LISTENER);
		MethodMap.put("getAppData", 				GET_APP_DATA);
		MethodMap.put("setAppData", 				SET_APP_DATA);
		MethodMap.put("addLog", 					ADD_LOG);
		MethodMap.put("isRegisteredPlayer", 		IS_REGISTERED);
		MethodMap.put("postOnFacebook", 			POST_ON_FACEBOOK);
	
		// A second name for the same code, so both strings yield POST_ON_FACEBOOK.
		MethodMap.put("postMessageOnFacebook", 		POST_ON_FACEBOOK);
	
		MethodMap.put("launchMarket",				LAUNCH_MARKET);
		MethodMap.put("showInvite",					INVITE_SHOW);
		MethodMap.put("showAds",					SHOW_ADS);
	}
		
	public ContentsStatusEvent(Object source, int type, String msg, Object data) {
		super(source);
		mMsg = msg;
		mType = type;
		mData = data;
	}
	
	/**
	 * Leaves getData returning null.
	 */
	public ContentsStatusEvent(Object source, int type, String msg) {
		this(source, type, msg, null);
	}		
	
	public String getMessage() {
		return mMsg;
	}
	
	public int getType() {
		return mType;
	}
	
	public Object getData() {
		return mData;
	}
}
