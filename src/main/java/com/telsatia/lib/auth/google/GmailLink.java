/*
 * Obtains a Google OAuth2 token for a Google account on the device through AccountManager and
 * reports the outcome to the registered YGAuthenticationListeners. getAccessAuthorization stores
 * the host activity and chooses the account. A single account is used directly, several are
 * offered in a dialog, and none fails at once. getGmailAccessToken then either receives a token or
 * starts the consent activity with request code ACT_GMAIL_AUTH. The host must call
 * authorizeCallback after that activity returns, so the token is requested again for the same
 * account. Listener handling follows FBSession, with failure status 1003.
 */
package com.telsatia.lib.auth.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.ListIterator;

public class GmailLink {

    // Activity request codes
    public static final int ACT_GMAIL_AUTH = 300;
	
    private static final String GMAIL_ACCOUNT_TYPE = "com.google";
    /**
     * The oauth2: prefix tells AccountManager that the rest is a space-separated list of OAuth2
     * scopes, all requested in one token.
     */
    private static final String AUTH_SCOPE = 
	        "oauth2:https://www.google.com/m8/feeds/ https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.me";
    // Request status codes
    private static int     GMAIL_AUTH_FAILURE_STATUS        = 1003;

    private Activity mHostActivity = null; // used as a context
    private AccountManager mAccountManager = null;  	// this is used when getting user's registered accounts
    /**
     * authorizeCallback reuses this account, so it is only meaningful after an account has been
     * chosen.
     */
    private Account mSelectedGmailAccount = null;	// final Gmail account to use.
    
    ArrayList<YGAuthenticationListener>
		mListeners = new ArrayList<YGAuthenticationListener>();

	public GmailLink() { }
		
	public void getAccessAuthorization(Activity parentActivity) {
		if ( parentActivity == null ) {
			throw new IllegalArgumentException("The argument 'parentActivity' cannot be null");
		}
		mHostActivity = parentActivity;
		selectGmailAccount();
	}
	
	/**
	 * Meant to be called from the host's onActivityResult for ACT_GMAIL_AUTH; the result code is
	 * not checked, and repeating the request after consent lets AccountManager return the token.
	 */
	public void authorizeCallback() {
		getGmailAccessToken(mSelectedGmailAccount);
	}

	public void addAuthListener(YGAuthenticationListener listener ) {
		if ( listener != null && ! mListeners.contains(listener) ) {
			mListeners.add(listener);
		}
	}
	
	public void removeAuthListener(YGAuthenticationListener listener ) {
		if ( listener != null ) {
			mListeners.remove(listener);
		}
	}
	
	private void onAuthSuccess(String token) {
		@SuppressWarnings("unchecked")
		ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>)mListeners.clone();
		ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
		
		while( iter.hasNext() ) {
			YGAuthenticationListener listener = iter.next();
			listener.loginSucceeded(token);
		}
	}
	
	private void onAuthFailed(int statusCode, String errorMessage) {
		@SuppressWarnings("unchecked")
		ArrayList<YGAuthenticationListener> clonedListeners = (ArrayList<YGAuthenticationListener>)mListeners.clone();
		ListIterator<YGAuthenticationListener> iter = clonedListeners.listIterator();
		
		while( iter.hasNext() ) {
			YGAuthenticationListener listener = iter.next();
			listener.loginFailed(statusCode, errorMessage);
		}
	}
	
	private void selectGmailAccount() {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(mHostActivity);
        builder.setTitle("Select a Google account");
		
        // The AccountManager is looked up once and kept for later token requests, including those
        // made from authorizeCallback.
        if(mAccountManager == null) {
        	mAccountManager = (AccountManager) mHostActivity.getSystemService(Context.ACCOUNT_SERVICE);
        }
        
        // get list of accounts registered to the device
        final Account[] accounts = mAccountManager.getAccountsByType(GMAIL_ACCOUNT_TYPE);
        
        final int size = accounts.length;
        
        if(size == 1) {
        	mSelectedGmailAccount = accounts[0];
        	getGmailAccessToken(mSelectedGmailAccount);
        }
        else if(size > 1) {
        	// display account list in a popup
        	String[] names = new String[size];
        	for(int i = 0; i < size; i++) {
        		names[i] = accounts[i].name;
        	}
        	
        	builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The names array has the same order as accounts. With two accounts, tapping
                    // the second row gives which = 1 and selects accounts[1].
                    mSelectedGmailAccount = accounts[which];
                    getGmailAccessToken(mSelectedGmailAccount);
                }
            });
            // Backing out of the list without picking an account fails the request.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    onAuthFailed(GMAIL_AUTH_FAILURE_STATUS, "No Google account selected");
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
        	// No Google account on the device
        	onAuthFailed(GMAIL_AUTH_FAILURE_STATUS, "No Google account on the device");
        }
		
	}

    private void getGmailAccessToken(Account account) {
    	
    			// With a null handler, AccountManager runs the callback on the main thread, so
    			// listeners are notified there.
    			mAccountManager.getAuthToken(account,
	                AUTH_SCOPE,
	                true,
	                new AccountManagerCallback<Bundle>() {
	                    public void run(AccountManagerFuture<Bundle> future) {
	                        try {
	                        	
	                            // Either the user still has to grant access (an intent is
	                            // returned and launched) or a token is already available.
	                        	Bundle bundle = future.getResult();
	                            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
	                            	
	                                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
	                                int flags = intent.getFlags();
	                                // Clearing FLAG_ACTIVITY_NEW_TASK keeps the consent activity
	                                // in the host's task, because an activity started in a new
	                                // task cannot return a result to startActivityForResult.
	                                flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
	                                intent.setFlags(flags);
	                                mHostActivity.startActivityForResult(intent, ACT_GMAIL_AUTH);
	                                
	                            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
	                            	
	                            	String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	                            	if(token != null) {
	                            		onAuthSuccess(token);
	                            	}

	                            } else {
	                            	onAuthFailed(GMAIL_AUTH_FAILURE_STATUS, "Failed to authenticate");
	                            }
	                            
	                        } catch (Exception e) {
	                        	// Any exception from getResult, such as a cancellation, an I/O
	                        	// failure or an authenticator failure, ends in the same generic
	                        	// failure message.
	                        	onAuthFailed(GMAIL_AUTH_FAILURE_STATUS, "Failed to authenticate");
	                        }
	                    }
	                }, null);
    }
}
