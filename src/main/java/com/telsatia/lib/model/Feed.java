/*
 * Holds one feed item's fields, keeps a parsed JSON copy of its action parameters next to the raw
 * string, and turns its feeded time into a relative age text.
 */
package com.telsatia.lib.model;

import android.content.res.Resources;

import com.telsatia.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed {		
	private int mId = 0;
	private int mFeedAction = 0;
	private String mFeedActionParams = null;
	private String mMessage = null;
	private String mPhotoUrl = null;
	private long mCreated = 0;
	private long mModified;
	/**
	 * Epoch milliseconds; getAgo measures age from this value, not from the created or modified
	 * time.
	 */
	private long mFeededTime;
	private JSONObject mjsonActionParams = null;
	
	public Feed() {
		
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getId() {
		return mId;
	}

	public void setFeedAction(int action) {
		mFeedAction = action;
	}
	
	public int getFeedAction() {
		return mFeedAction;
	}
	
	/**
	 * Keeps the raw and parsed forms in step; text that is not valid JSON is still stored raw,
	 * with the parsed form null.
	 */
	public void setFeedActionParams(String params) {
		mFeedActionParams = params;
		if (mFeedActionParams != null) {
			try {
				mjsonActionParams = new JSONObject(mFeedActionParams);
			}
			catch (JSONException ex) {
				mjsonActionParams = null;
			}
		}
		else {
			mjsonActionParams = null;
		}
	}
	
	public String getFeedActionParams() {
		return mFeedActionParams;
	}
	
	public JSONObject getFeedActionParamsInJSON() {
		return mjsonActionParams;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setPhotoUrl(String url) {
		mPhotoUrl = url;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}
	
	public void setCreatedTime(long time) {
		mCreated = time;
	}
	
	public long getCreatedTime() {
		return mCreated;
	}
	
	public void setModifiedTime(long modifiedTime) {
		mModified = modifiedTime;
	}
	
	public long getModifiedTime() {
		return mModified;
	}
	
	public void setFeededTime(long time) {
		this.mFeededTime = time;
	}
	
	public long getFeededTime() {
		return mFeededTime;
	}
	
	/**
	 * Builds the largest fitting unit: 9000 s gives 150 min, so mins 30, hrs 2, days 0, and the
	 * result reads "2 hrs 30 mins ago"; 30 h gives "Yesterday" and 50 h gives "2 days ago".
	 */
	public String getAgo(Resources resources) {
		String strJustNow = "just now";
		String strDaysAgo = "days ago";
		String strYesterday = "Yesterday";
		String strHrs = "hrs";
		String strHour = "hr";
		String strMinsAgo = "mins ago";
		
		// Without resources, the built-in English texts are used.
		if (resources != null) {
			try {
				strJustNow = resources.getString(R.string.feed_time_just_now);				
				strDaysAgo = resources.getString(R.string.feed_time_days_ago);
				strYesterday = resources.getString(R.string.feed_time_yesterday);
				strHrs = resources.getString(R.string.feed_time_hours);
				strHour = resources.getString(R.string.feed_time_hour);
				strMinsAgo = resources.getString(R.string.feed_time_mins_ago);				
			}
			catch(Resources.NotFoundException ex) {
				// Fall back to the built-in texts
				strJustNow = "just now";
				strDaysAgo = "days ago";
				strYesterday = "Yesterday";
				strHrs = "hrs";
				strHour = "hr";
			}
		}
		
		long timst = mFeededTime;
		String strTime = "";
		long nowtime = System.currentTimeMillis();
		// A feeded time in the future makes this negative, which falls into the "just now" case.
		long diffTime = (nowtime - timst) / 1000;
		
		if (timst < 0) {
			return "";
		}
		
		if ((diffTime < 60)) {
			return strJustNow;
		}

		diffTime /= 60; // Mins
		// Remainder minutes within the current hour, e.g. 150 min leaves 30.
		long mins = diffTime % 60; // Show below 60 mins
		
		diffTime /= 60; // Hrs
		long hrs = diffTime % 24;  // Show below 24 hrs
		
		long days = diffTime / 24; // Days	
		
		if (days > 1) {
			strTime += String.valueOf(days) + " " + strDaysAgo;
		}
		else if (days == 1){
			strTime += strYesterday;
		}
		else {
			if (hrs > 1) {
				strTime += String.valueOf(hrs) + " " + strHrs + " ";
				if (mins > 1) {
					strTime += String.valueOf(mins) + " " + strMinsAgo;
				}
			}
			else if (hrs > 0){
				// With one hour and at most one minute, e.g. 61 min, the result is the hour text
				// alone with a trailing space.
				strTime += String.valueOf(hrs) + " " + strHour + " ";
				if (mins > 1) {
					strTime += String.valueOf(mins) + " " + strMinsAgo;
				}
			}
			else {
				if (mins > 1) {
					strTime += String.valueOf(mins) + " " + strMinsAgo;
				}
				else {
					// Below two minutes and no hours, e.g. 90 s giving mins 1, the item still
					// reads as just now.
					strTime = strJustNow;
				}
			}
			
		}
		
		return strTime;
	}
	
	
}
