package com.telsatia.lib.auth.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class GoogleSession
{
    /**
     * Preference name
     */
    public static final String PREF_KEY = "yg_google_prefs";

    /**
     * Key for holding the authentication token in the SharedPreferences
     */
    public static final String PREF_TOKEN_KEY = "yg_google_token";

    /**
     * Key for holding the account name in the SharedPreferences
     */
    public static final String PREF_ACCT_KEY = "yg_google_acct";

    /**
     * This is the AccountManager account type for Google accounts. It is used both to list
     * accounts and to invalidate tokens.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The authentication type + scope that we'd like to access.
     */
    private static final String GOOGLE_AUTH_SCOPE = "oauth2:"
    // Contacts API
        + "https://www.google.com/m8/feeds/ "

        // UserInfo.Profile
        + "https://www.googleapis.com/auth/userinfo.profile "

        // UserInfo.Email
        + "https://www.googleapis.com/auth/userinfo.email "

        // Plus Data API
        + "https://www.googleapis.com/auth/plus.me";

    private SharedPreferences mPrefs = null;

    private SharedPreferences.Editor mPrefEdit = null;

    private AccountManager mAccountManager = null;

    private Account[] mAccounts = null;

    public GoogleSession(Context context)
    {
        mPrefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    public Account[] getAvailableAccounts()
    {
        // The account list is read once per GoogleSession. Accounts added afterwards are not seen
        // until a new instance is created.
        fetchGoogleAccounts();
        return mAccounts;
    }

    /**
     * Fetches the list of available accounts.
     */
    private void fetchGoogleAccounts()
    {
        // If we haven't fetched any yet, go ahead
        if (mAccounts == null)
        {
            mAccounts = mAccountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        }
    }

    /**
     * Starts up the AccountManager's authentication attempt.
     * 
     * @param account
     *            The account chosen for authentication
     * @param callback
     *            The callback that will be fired once the authentication
     *            attempt is complete
     */
    public void register(Account account, AccountManagerCallback<Bundle> callback)
    {
        // A null account is ignored, so the callback never fires and the caller waits without a
        // result.
        if (account != null)
        {
            // Invalidate any cached token
            removeToken();

            try
            {
                // With notifyAuthFailure set to false, any need for user interaction comes back to
                // the callback as a KEY_INTENT instead of a notification. The null handler means
                // the callback runs on the main thread.
                mAccountManager.getAuthToken(account, GOOGLE_AUTH_SCOPE, false, callback, null);
            }
            catch (Exception e)
            {
                // A failure to start the request is only logged, and the callback is then never
                // called.
                Log.e("GoogleSession", "Error: " + e.toString());
            }
        }
    }

    private void startEdit()
    {
        mPrefEdit = mPrefs.edit();
    }

    private void saveEdit()
    {
        // commit writes synchronously before returning, so a read right after sees the new value.
        mPrefEdit.commit();
        discardEdit();
    }

    private void discardEdit()
    {
        mPrefEdit = null;
    }
    
    public String getStoredToken()
    {
        return mPrefs.getString(PREF_TOKEN_KEY, null);
    }

    /**
     * Each call opens its own editor and commits at once. Consecutive calls are not batched
     * together.
     */
    private void add(String key, String value)
    {
        startEdit();
        mPrefEdit.putString(key, value);
        saveEdit();
    }

    private void remove(String key)
    {
        startEdit();
        mPrefEdit.remove(key);
        saveEdit();
    }

    public void setAccount(String accountName)
    {
        add(PREF_ACCT_KEY, accountName);
    }

    public String getAccount()
    {
        return mPrefs.getString(PREF_ACCT_KEY, null);
    }
    
    public void removeAccount()
    {
        remove(PREF_ACCT_KEY);
    }

    public void setToken(String token)
    {
        add(PREF_TOKEN_KEY, token);
    }

    /**
     * Clears out any active account or token data.
     */
    public void clearData()
    {
        removeToken();
        removeAccount();
    }

    /**
     * Invalidates any existing token.
     */
    public void removeToken()
    {
        // When no token is stored, null is passed to invalidateAuthToken. Any exception is logged,
        // and the stored key is removed in either case.
        String token = mPrefs.getString(PREF_TOKEN_KEY, null);
        
        try
        {
            mAccountManager.invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
        }
        catch (Exception e)
        {
            Log.e("GoogleSession", "Error: " + e.toString());
        }
        
        remove(PREF_TOKEN_KEY);
    }
    
    /**
     * Fetches a new token based on the active account.
     * 
     * @throws Exception
     *             If no account is stored
     */
    public void getToken(AccountManagerCallback<Bundle> callback) throws Exception
    {
        // Invalidate any cached token
        removeToken();
        
        String savedAccount = getAccount();
        // Without a saved account name, this throws before any request is made.
        if (savedAccount == null)
        {
            throw new Exception("Not logged in!");
        }
        
        Account[] accounts = getAvailableAccounts();
        for (Account acct : accounts)
        {
            // Account names are compared case-insensitively. If no account matches, register is
            // not called and the callback never fires.
            if (acct.name.toLowerCase().equals(savedAccount.toLowerCase()))
            {
                register(acct, callback);
                break;
            }
        }
    }
}
