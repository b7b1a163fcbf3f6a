/*
 * Receives the result of the Facebook login dialog and turns it into one success or failure report
 * on FBSession. On dialog success it asks the Graph API for /me on a background thread and parses
 * the reply. It then posts a MainThreadSuccessCallback carrying the user id and the access token.
 * A dialog error, a cancel, a parse error or a request exception instead posts a
 * MainThreadFailureCallback with a message. Both callbacks run on the Handler created in the
 * constructor and end in onFBConnectSuccess or onFBConnectFailure, which forward to the FBSession
 * singleton, so FBSession.createInstance must have run before any dialog result arrives.
 */
package com.telsatia.lib.auth.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.telsatia.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FBConnectDialogListener implements
		Facebook.DialogListener {

	 // Request status codes
    private static int     FBCONNECT_FAILURE_STATUS        = 1002;
	private Activity mParentActivity;
	private Facebook mFacebook;
	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread; the
	 * listener must be built on a thread that has a looper, or new Handler() throws.
	 */
	private Handler mMainThreadHandler;

	public FBConnectDialogListener(Activity parent, Facebook facebook) {
		mParentActivity = parent;
		mFacebook = facebook;
		mMainThreadHandler = new Handler();
	}
	
    public void onComplete(Bundle values) {    			
        // The dialog's values bundle is not read: the token is taken from mFacebook itself, and
        // the /me lookup only supplies the user id.
        new AsyncFacebookRunner(mFacebook).request("/me",
                                                   new AsyncRequestListener() {
                                                   	public void onComplete(JSONObject obj) {

                                                   		// optString does not throw when the reply has no id,
                                                   		// so a missing id does not fail the login.
                                                   		String userId = obj.optString("id");
                                                   		String sessionKey = mFacebook.getAccessToken();
                                                   		// Always null here; onFBConnectSuccess drops it
                                                   		// along with the user id.
                                                   		String sessionSecret = null;

                                                       	mMainThreadHandler.post(new MainThreadSuccessCallback(FBConnectDialogListener.this,
                                                       															userId,
                                                       															sessionKey,
                                                       															sessionSecret));
                                                       }

                                                       public void onFacebookError(FacebookError err, Object state) {
                                                       	// A Graph error is reported as a failed login. Posted so
                                                       	// FBSession listeners run on the handler's thread rather
                                                       	// than the request thread.
                                                       	mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, err.getMessage()));
							                           }

                                                       // Network and URL failures are reported as a failed login
                                                       // as well.
                                                       public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                                       	mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
                                                       }

                                                       public void onIOException(IOException e, Object state) {
                                                       	mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
                                                       }

                                                       public void onMalformedURLException(MalformedURLException e, Object state) {
                                                       	mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
                                                       }
                                                   }
                                                  );
    }

    public void onCancel() {
    	// A cancelled dialog carries no library message, so a localized string from the parent
    	// activity's resources is reported instead.
    	String msgError = mParentActivity.getString(R.string.fb_connect_failed);
        mMainThreadHandler.post(new MainThreadFailureCallback(this, msgError));
    }

    public void onError(DialogError e) {
        mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
    }

    public void onFacebookError(FacebookError e) {
        mMainThreadHandler.post(new MainThreadFailureCallback(this, e.getMessage()));
    }
    
    /**
     * Only the token reaches FBSession.loginSuccess; userId and sessionSecret are not forwarded.
     */
    public void onFBConnectSuccess(String userId, String sessionKey, String sessionSecret) {
    	FBSession.getInstance().loginSuccess(sessionKey);
    }
    
    public void onFBConnectFailure(String message) {
    	// Every Facebook failure is reported with status 1002; GmailLink reports its failures with
    	// 1003.
    	FBSession.getInstance().loginFailed(FBCONNECT_FAILURE_STATUS, message);
    }
    
    /**
     * Adapts the SDK's string-based RequestListener to a JSONObject callback: the raw reply is
     * parsed here, and subclasses implement onComplete(JSONObject) plus the error hooks.
     */
    private abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener
    {
		public void onComplete(String response, Object state)
		{
			JSONObject obj = null;
			
			try {
				
				// If parsing fails or the response is a Graph error, the subclass is never called
				// and the failure is reported instead.
				obj = Util.parseJson(response);
				
				onComplete(obj);
				
			} catch (JSONException e) {
				// A reply that is not valid JSON is not a Graph error, so it is posted straight to
				// the failure path rather than through onFacebookError.
				mMainThreadHandler.post(new MainThreadFailureCallback(FBConnectDialogListener.this, e.getMessage()));
			} catch (FacebookError e) {
				// Routed through the subclass so that an error found inside the reply body is
				// handled the same way as one raised by the runner.
				onFacebookError(e, state);
			}
		}

		public abstract void onComplete(JSONObject obj);
    }

    /**
     * Holds the values gathered on the request thread until the handler runs it, then hands them
     * to onFBConnectSuccess on the handler's thread.
     */
    private class MainThreadSuccessCallback implements Runnable 
    {
        private FBConnectDialogListener mDialogListener;
        private String mUserId;
        private String mSessionKey;
        private String mSessionSecret;

        public MainThreadSuccessCallback(FBConnectDialogListener listener,
        								  String userId,
				                          String sessionKey,
				                          String sessionSecret)
        {
        	super();
            mDialogListener = listener;
            mUserId = userId;
            mSessionKey = sessionKey;
            mSessionSecret = sessionSecret;
        }

        public void run()
        {
            mDialogListener.onFBConnectSuccess(mUserId, mSessionKey, mSessionSecret);
        }
    }

    /**
     * Carries a failure message from the dialog and request callbacks to the handler's thread.
     */
    private class MainThreadFailureCallback implements Runnable 
    {
        private FBConnectDialogListener mDialogListener;
        private String mMessage;

        public MainThreadFailureCallback(FBConnectDialogListener listener, String message)
        {
            super();
            mDialogListener = listener;
            mMessage = message;
        }

        public void run()
        {
            mDialogListener.onFBConnectFailure(mMessage);
        }
    }
	
}
