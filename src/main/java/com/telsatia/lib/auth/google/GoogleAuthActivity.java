package com.telsatia.lib.auth.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.widget.SelectGoogleAccountDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Activity that attempts to obtain Google authentication tokens using the
 * built-in Android AccountManager. The user is asked which Google account
 * they would like to connect with.
 * 
 * If no account is chosen, we fall back to the standard authentication method
 * using the hosted web service. The user is required to enter their username
 * and password. Once successful, the resulting token is passed to the
 * registered listeners.
 * 
 * If the attempt fails, <code>onErrorGmailConnect</code> is fired so the
 * application can react accordingly.
 * 
 */
public class GoogleAuthActivity extends Activity
{
    private static final boolean DEBUG = false;

    /**
     * Indicates that the user canceled the authentication
     */
    public static final int GMAIL_STATUS_AUTH_CANCELED = -1;

    /**
     * Indicates that the authentication attempt was successful using
     * AccountManager
     */
    public static final int GMAIL_STATUS_AUTH_SUCCESS = 0;

    /**
     * Indicates that AccountManager authentication failed with an error and
     * could not be recovered from.
     */
    public static final int GMAIL_STATUS_AUTH_FAILURE = 1003;

    /**
     * Indicates that AccountManager authentication failed but the user needs to
     * be asked for permission
     */
    public static final int ACT_REQUEST_AUTH = 0;

    /**
     * Authentication type specified in the intent. Applied globally.
     */
    public static final String AUTH_TYPE = "AuthType";

    /**
     * Result of authentication including any error information if any. Applied
     * globally.
     */
    public static final String AUTH_RESULT = "AuthResult";

    /**
     * Authentication type constant for the AccountManager authentication method
     */
    public static final int AUTH_TYPE_AM = 0;

    /**
     * Authentication type constant for the web service authentication
     */
    public static final int AUTH_TYPE_WS = 1;

    /**
     * Invalid or unspecified authentication type
     */
    private static final int AUTH_TYPE_INVLD = -1;

    /**
     * Dialog for selecting the Google account
     */
    private static final int DLG_SELECT_ACCT = 1;

    /**
     * Displays a loading dialog
     */
    private static final int DLG_LOADING = 2;

    /**
     * Web service login URL, built from the application's preferences
     */
    private static String GOOGLE_AUTH_URL = null;

    /**
     * The default authentication type (AccountManager)
     */
    private static final int AUTH_TYPE_DEFAULT = 0;

    /**
     * Used as a set: values are always null and only the keys matter. It is static, so listeners
     * outlive any single activity instance and stay registered until unregisterAuthListener is
     * called.
     */
    private static HashMap<YGAuthenticationListener, Object> mCallbackListener = new HashMap<YGAuthenticationListener, Object>();

    private WebView mwvMain;
    private int mAuthType = AUTH_TYPE_INVLD;

    /**
     * The account that the user has chosen to authenticate with
     */
    private Account mSelectedAccount = null;

    private GoogleSession mGoogleSession = null;

    private boolean authCallbackFired = false;

    /**
     * Origin of the application's services host, the only pages allowed to
     * report an authentication result through the javascript callback
     */
    private String mServiceOrigin = null;

    /**
     * We need a method of passing data from the background thread to the main
     * thread
     */
    private Handler mMainThreadHandler = new Handler();

    /*
     * Marks whether we need to make another authentication attempt after the
     * first token was received
     */
    private boolean needSecondPass = true;

    /*
     * Marks whether the one new attempt after an I/O error was already made
     */
    private boolean retriedAfterIOError = false;

    public static void registerAuthListener(YGAuthenticationListener listener)
    {
        mCallbackListener.put(listener, null);
    }

    public static void unregisterAuthListener(
        YGAuthenticationListener listener)
    {
        mCallbackListener.remove(listener);
    }

    private void debug(String msg)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Go fullscreen and use the progress loader
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the defined application's services host name
        YGApplication app = (YGApplication) getApplication();
        // The trailing slash makes the origin check in isServicePageLoaded match only this exact
        // host. It will not match a longer host name that merely starts with the same text. The
        // scheme follows the service's SSL setting, as the web service calls do.
        mServiceOrigin = (app.getPreferences().isSSL() ? "https://" : "http://")
            + app.getPreferences().getServiceHostname() + "/";
        GOOGLE_AUTH_URL = mServiceOrigin
            + app.getPreferences().getServicePrefix() + "/google/login";

        // Set the activity title
        setTitle(R.string.nuf_gaa_title);

        // Init our google session class
        mGoogleSession = new GoogleSession(this);

        // Check the auth type. If nothing is specified, we default to AM
        checkAuthType();

        // Set up all of the views
        setViews();

        // Start the authentication
        init();
    }

    @Override
    public void onDestroy()
    {
        // Listeners always get an outcome. If neither the success nor the error path has run by
        // the time the activity is destroyed, they are told the attempt was canceled.
        if (!authCallbackFired)
        {
            onErrorGmailConnect(GMAIL_STATUS_AUTH_CANCELED, null);
        }
        super.onDestroy();
    }

    private void init()
    {
        // Any auth type other than AM or WS starts nothing, and the screen stays blank until the
        // user leaves.
        switch (mAuthType)
        {
            case AUTH_TYPE_AM:
                authenticate();
                break;

            case AUTH_TYPE_WS:
                authUsingWS();
                break;
        }
    }

    private void authUsingWS()
    {
        // Prompt the user to authenticate by loading the connect google page
        mwvMain.loadUrl(GOOGLE_AUTH_URL);
    }

    /**
     * Checks to see if the calling service has specified the authentication
     * method to choose. If nothing was specified, we default to
     * <code>AUTH_TYPE_AM</code>.
     */
    private void checkAuthType()
    {
        // Obtain the bundled extras from the calling activity
        Intent intent = getIntent();

        // See if it contains any auth type info
        mAuthType = intent.hasExtra(AUTH_TYPE)
            ? intent.getIntExtra(AUTH_TYPE, AUTH_TYPE_DEFAULT) : AUTH_TYPE_DEFAULT;
        debug("Auth type set to '" + mAuthType + "'");
    }

    /**
     * Sets and initializes the views
     */
    private void setViews()
    {
        // Set our layout
        setContentView(R.layout.google_auth_dialog);

        // Set up our WebView to load the sign in URL
        mwvMain = (WebView) findViewById(R.id.wv_main);

        // Set up cookie syncing and start without any stored cookies
        CookieSyncManager.createInstance(this);
        // Starting with no cookies means the web sign-in page cannot reuse an earlier Google
        // session, so the user can choose a different account.
        clearCookies();

        // enable javascript on the webview if not already enabled
        // need this to handle authentication callback
        mwvMain.getSettings().setJavaScriptEnabled(true);

        // Expose a javascript callback so the sign in page can report
        // the authentication result.
        GoogleAuthCallback callback = new GoogleAuthCallback(this);
        // The sign-in page calls back through this name. The callback only has an effect while a
        // page on the service origin is showing, which isServicePageLoaded checks.
        mwvMain.addJavascriptInterface(callback, "yg_google_auth_callback");

        mwvMain.setWebViewClient(new AuthWebViewClient());
        mwvMain.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // The spinner is shown on every progress update and hidden once progress reaches
                // 100.
                showProgress();
                if (progress == 100)
                {
                    hideProgress();
                }
            }
        });
    }

    private void showProgress()
    {
        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Whether the page currently shown in the web view belongs to the
     * application's services host.
     */
    private boolean isServicePageLoaded()
    {
        String url = (mwvMain != null) ? mwvMain.getUrl() : null;
        return url != null && mServiceOrigin != null
            && url.regionMatches(true, 0, mServiceOrigin, 0, mServiceOrigin.length());
    }

    private void hideProgress()
    {
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * If any cookies currently exist, delete them so a fresh authentication
     * attempt is made. This is important when the user wants to use a different
     * Google account.
     */
    private void clearCookies()
    {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Overridden so that we can fire up a dialog for the user to choose which
     * google account they wish to authenticate with.
     * 
     * @param id
     *            Identification for the created dialog
     * @return The created dialog
     */
    public Dialog onCreateDialog(int id)
    {
        Dialog d = null;

        switch (id)
        {
            case DLG_SELECT_ACCT:
                d = new SelectGoogleAccountDialog(this, mGoogleSession.getAvailableAccounts());
                d.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        debug("Dismiss called");
                        // Dismiss also fires after a cancel. The isCanceled check keeps a canceled
                        // dialog from starting authentication here, because the cancel listener
                        // already reports it.
                        if (dialog instanceof SelectGoogleAccountDialog)
                        {
                            SelectGoogleAccountDialog sgad = (SelectGoogleAccountDialog) dialog;
                            if (!sgad.isCanceled())
                            {
                                mSelectedAccount = sgad.getSelectedAccount();
                                // When the dialog closes with no account selected, the code falls
                                // back to the web-service login instead of AccountManager.
                                if (mSelectedAccount == null)
                                {
                                    authUsingWS();
                                }
                                else
                                {
                                    showDialog(DLG_LOADING);
                                    authenticate();
                                }
                            }
                        }
                    }
                });
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        debug("Cancel called");
                        // The error is reported before finish, so authCallbackFired is already set
                        // and onDestroy does not report the cancel a second time.
                        onErrorGmailConnect(GMAIL_STATUS_AUTH_CANCELED, null);
                        finish();
                    }
                });
                break;

            case DLG_LOADING:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(getResources().getString(R.string.nuf_google_authenticating));
                d = pd;
                break;

            default:
                break;
        }

        return d;
    }

    /**
     * Authenticates the user using AccountManager. If no account has been
     * chosen yet, we ask the user to choose which account to use, or fall back
     * to the WS authentication scheme.
     */
    public void authenticate()
    {
        // After the first account selection, mSelectedAccount stays set. Later passes, including
        // the second token pass and retries, reuse the same account without showing the dialog
        // again.
        if (mSelectedAccount != null)
        {
            debug("authenticate(Account): We have an account, lets use it.");

            // If the account is already set, use it
            mGoogleSession.register(mSelectedAccount, new GetAuthTokenCallback());
        }
        else
        {
            debug("authenticate(Account): We don't have an account, lets fetch some.");

            // We'll ask the user to choose an account for us to use
            debug("authenticate(Account): Lets ask the user to select an account.");
            showDialog(DLG_SELECT_ACCT);
        }
    }

    /**
     * Called when the google auth attempt is successful.
     * 
     * @param token
     *            The authentication token used for authenticating future
     *            attempts.
     */
    public void onSuccessGmailConnect(String token)
    {
        debug("onSuccessGmailConnect: " + token);
        // Listeners are iterated over a copy. A listener can therefore unregister itself inside
        // its callback without disturbing the loop over the live map.
        @SuppressWarnings("unchecked")
        HashMap<YGAuthenticationListener, Object> listeners = (HashMap<YGAuthenticationListener, Object>)mCallbackListener.clone();
        for (YGAuthenticationListener listener : listeners.keySet())
        {
            listener.loginSucceeded(token);
        }

        // The flag is set before finish so that onDestroy does not also report a cancel.
        authCallbackFired = true;
        finish();
    }

    /**
     * Called when the google auth attempt fails.
     * 
     * @param statusCode
     *            The auth attempt status code
     * @param msg
     *            The error message if any
     */
    public void onErrorGmailConnect(int statusCode, String msg)
    {
        debug("onErrorGmailConnect: " + msg);
        @SuppressWarnings("unchecked")
        HashMap<YGAuthenticationListener, Object> listeners = (HashMap<YGAuthenticationListener, Object>)mCallbackListener.clone();
        for (YGAuthenticationListener listener : listeners.keySet())
        {
            listener.loginFailed(statusCode, msg);
        }

        authCallbackFired = true;
        finish();
    }

    /**
     * Overridden so we can expect a result if the user chose to create a
     * Gmail+Google account or authenticate with a Google account that we did
     * not have access to with AccountManager.
     * 
     * If the returned result is favorable, authentication continues.
     * Otherwise, an error is fired.
     * 
     * @param requestCode
     *            Request identification
     * @param resultCode
     *            Whether the user created or chose an Account
     * @param data
     *            The extra result data if any
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case ACT_REQUEST_AUTH:
            {
                // The request code only tells us the AccountManager prompt returned. On RESULT_OK
                // authentication starts over with the same account, and any other result is
                // reported as a failure.
                if (resultCode == RESULT_OK)
                {
                    // If we get here, we came back from the account manager
                    // selection page. Hopefully, the user chose or created an
                    // account. Lets continue with the authentication.
                    debug("User selected a choice");
                    authenticate();
                }
                else
                {
                    debug("User denied or canceled");
                    // If we get here, the user canceled or denied. Good bye!
                    onErrorGmailConnect(GMAIL_STATUS_AUTH_FAILURE, null);
                }
                break;
            }
        }
    }

    /**
     * Auth failure callback
     */
    private class AuthFailureCallback implements Runnable
    {
        private String mErrorInfo;

        private GoogleAuthActivity mParentActivity;

        public AuthFailureCallback(GoogleAuthActivity activity, String message)
        {
            mParentActivity = activity;
            mErrorInfo = message;
        }

        public void run()
        {
            debug("AuthFailureCallback: " + mErrorInfo);
            // Results coming from javascript are ignored unless the web view is showing a page on
            // the service origin. A page on any other host cannot finish the flow.
            if (!isServicePageLoaded())
            {
                return;
            }
            mParentActivity.onErrorGmailConnect(GMAIL_STATUS_AUTH_FAILURE, mErrorInfo);
        }
    }

    /**
     * Auth success callback
     */
    private class AuthSuccessCallback implements Runnable
    {
        private String mToken;

        private GoogleAuthActivity mParentActivity;

        public AuthSuccessCallback(GoogleAuthActivity activity, String token)
        {
            mParentActivity = activity;
            mToken = token;
        }

        public void run()
        {
            debug("AuthSuccessCallback: " + mToken);
            // As with failures, a token is only accepted while a service-origin page is loaded.
            if (!isServicePageLoaded())
            {
                return;
            }
            mParentActivity.onSuccessGmailConnect(mToken);
        }
    }

    /**
     * AuthWebViewClient
     */
    private class AuthWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            //handle all URLs here
            debug("Caught URL: " + url);
            
            URL urlObject = null;
            try
            {
                // woo, all this just to pull out an hostname 
                debug("Checking URL");
                urlObject = new URL(url);
                debug("Success");
            }
            catch (MalformedURLException e)
            {
                debug("Failed: " + e.toString());
            }

            if (urlObject != null)
            {
                String host = urlObject.getHost();
                debug("Host: " + host);

                if (host != null)
                {
                    // Only the first label of the host is dropped. Example: "accounts.google.com"
                    // becomes "google.com". If the host has no dot, indexOf returns -1 and the
                    // whole host is kept.
                    int first = host.indexOf('.');
                    String domain = host.substring(first + 1);
                    debug("Domain: " + domain);
                    
                    // Only hosts one label below these domains are loaded. Every other link is
                    // dropped without a message.
                    if ("service.example".equals(domain) ||
                        "studio.example".equals(domain) ||
                        "google.com".equals(domain))
                    {
                        // Load the URL
                        debug("Loading URL: " + url);
                        view.loadUrl(url);
                    }
                }
            }
            
            // Returning true means the WebView never follows a link by itself. Every navigation
            // either goes through the loadUrl above or does not happen.
            return true;
        }
    }

    /**
     * Callback that will receive the result once the authentication attempt is
     * completed.
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle>
    {
        public void run(AccountManagerFuture<Bundle> result)
        {
            boolean success = false;
            try
            {
                debug("Callback: fetching bundle.");
                Bundle bundle = result.getResult();
                // When AccountManager needs consent or sign-in, the bundle holds an Intent instead
                // of a token. That happens because register passes false for notifyAuthFailure.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (intent != null)
                {
                    // AccountManager needs some interaction before we can
                    // continue authenticating. Lets let them figure things
                    // out.

                    debug("Callback: Need user input.");
                    // Turn off NEW_TASK, otherwise we won't get a result
                    // back from the started activity.
                    int flags = intent.getFlags();
                    // Example: if the flags are NEW_TASK|CLEAR_TOP, only CLEAR_TOP is kept. A
                    // NEW_TASK activity would return no result, so onActivityResult would never
                    // get ACT_REQUEST_AUTH.
                    intent.setFlags(flags & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, ACT_REQUEST_AUTH);
                    return;
                }
                else
                {
                    debug("Callback: Fetching token.");
                    // The token is stored even when it is null. On the next pass, register
                    // invalidates it through removeToken.
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    
                    // Associate the token with the user's session
                    mGoogleSession.setToken(token);

                    debug("Callback: Token = " + token);
                    if (token != null)
                    {
                        success = true;
                        // Two passes are made. The first token is stored, then authenticate runs
                        // again. Because register first invalidates the stored token, the second
                        // pass receives a fresh token, and only that one is passed to the
                        // listeners.
                        if (needSecondPass)
                        {
                            debug("Callback: initializing second pass");
                            needSecondPass = false;
                            
                            // Lets try the authentication again
                            authenticate();
                        }
                        else
                        {
                            // Clear out saved data before we go
                            mGoogleSession.clearData();
                            
                            // The flag is reset so that a later attempt in this instance starts
                            // again with the two-pass sequence.
                            needSecondPass = true;
                            onSuccessGmailConnect(token);
                        }
                    }
                }
            }
            catch (OperationCanceledException e)
            {
                // A canceled operation falls through to the failure report below, because success
                // is still false.
                e.printStackTrace();
            }
            catch (AuthenticatorException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                // Start another authentication attempt, once; a second I/O error falls through to
                // the failure report below.
                if (!retriedAfterIOError)
                {
                    retriedAfterIOError = true;
                    authenticate();
                    return;
                }
            }

            if (!success)
            {
                // This covers a null token, the cancel and authenticator exceptions and a repeated
                // I/O error.
                onErrorGmailConnect(GMAIL_STATUS_AUTH_FAILURE, null);
            }
        }
    }

    /**
     * A simple JavaScript interface object we use for our web view. This
     * handles authentication callbacks from the sign in page.
     * 
     */
    private class GoogleAuthCallback
    {
        private GoogleAuthActivity mParentActivity;

        public GoogleAuthCallback(GoogleAuthActivity activity)
        {
            mParentActivity = activity;
        }

        // Any page must have this callback function defined in order to
        // capture the token.
        public void onAuthSucceeded(String token)
        {
            debug("onAuthSucceeded(id, token): ");

            debug("token = " + token);

            // Javascript interface methods are not called on the main thread. The result is posted
            // to the handler that was created with the activity, so the activity's methods run on
            // the UI thread.
            mMainThreadHandler.post(new AuthSuccessCallback(mParentActivity, token));
        }

        public void onAuthFailed(String errorInfo)
        {
            debug("onAuthFailed(errorInfo): ");

            debug("errorInfo = " + errorInfo);

            // A failure is posted the same way and is only honored while a service-origin page is
            // showing.
            mMainThreadHandler.post(new AuthFailureCallback(mParentActivity, errorInfo));
        }
    }
}
