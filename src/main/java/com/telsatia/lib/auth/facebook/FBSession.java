/*
 * Keeps one process-wide Facebook login session and passes its outcome to the registered
 * YGAuthenticationListeners. getInstance returns null until createInstance has run. login creates
 * the Facebook object lazily and opens the authorize dialog with an FBConnectDialogListener, which
 * later calls loginSuccess or loginFailed. The activity result must be passed to authorizeCallback
 * so the SDK can finish the login. Connection state is read from the token stored in Preferences,
 * not from the Facebook object.
 */
package com.telsatia.lib.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.ListIterator;

public class FBSession {

	private static FBSession instance = null;
	private final String FB_APP_ID = "YOUR_FB_APP_ID";
	/**
	 * isConnected treats any stored token that contains this marker as a Facebook login.
	 */
	private static final String KEY_FB_TOKEN = "|fb|";
	private static String[] PERMISSIONS = 
	       new String[] {"email",
						 "read_stream", 
						 "publish_stream",
						 "offline_access", 
						 "user_birthday", 
						 "user_location", 
						 "user_photos", 
						 "user_relationships", 
						 "user_relationship_details"};
	private AsyncFacebookRunner mAsyncRunner;
	private Preferences mPrefs;
	private Facebook mFacebook;
	
	ArrayList<YGAuthenticationListener> 
		mListeners = new ArrayList<YGAuthenticationListener>();

	public FBSession(Context context) {
		if ( context == null ) {
			throw new IllegalArgumentException("The argument 'context' cannot be null");
		}
		
		// The context must be the YGApplication instance itself; any other Context fails this cast
		// with a ClassCastException.
		mPrefs = ((YGApplication)context).getPreferences();
		mFacebook = null;
	}
	
	public static void createInstance(Context context) {
		instance = new FBSession(context);
	}
	
	public static FBSession getInstance() {
		return instance;
	}
	
	public boolean isConnected() {
		String yoinkToken = mPrefs.getYoinkToken();
		return (yoinkToken != null && yoinkToken.indexOf(KEY_FB_TOKEN) >= 0);
	}
			
	public void login(Activity parentActivity) {		
		// When already connected, login does nothing: no dialog opens and no listener is called.
		if ( ! isConnected() ) {
						
			if ( mFacebook == null ) {
				mFacebook = new Facebook(FB_APP_ID);
			}
						
			mFacebook.authorize(parentActivity, 
								PERMISSIONS,
								new FBConnectDialogListener(parentActivity, mFacebook));
					
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Before the first login mFacebook is null, and the result is ignored.
		if ( mFacebook != null ) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public void logout(Activity parentActivity) {
	}
	
	public void addAuthListener(YGAuthenticationListener listener ) {
		// Duplicates are judged with equals, so a listener registered twice is still notified
		// once.
		if ( listener != null && ! mListeners.contains(listener) ) {
			mListeners.add(listener);
		}
	}

	public void removeAuthListener(YGAuthenticationListener listener ) {
		if ( listener != null ) {
			mListeners.remove(listener);
		}
	}

	public void loginSuccess(String token) {
		@SuppressWarnings("unchecked")
		ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>)mListeners.clone();
		ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
		
		while( iter.hasNext() ) {
			YGAuthenticationListener listener = iter.next();
			listener.loginSucceeded(token);
		}
	}

	public void loginFailed(int statusCode, String errorMessage) {
		@SuppressWarnings("unchecked")
		ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>)mListeners.clone();
		ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
		
		while( iter.hasNext() ) {
			YGAuthenticationListener listener = iter.next();
			listener.loginFailed(statusCode, errorMessage);
		}
	}
}
