/*
 * Stand-in for the old Facebook Android SDK (not the real SDK, no network). authorize() signs the
 * user in at once: it makes an access token for the app and reports it to the listener on the
 * main thread.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {
    private final String mAppId;
    private String mAccessToken;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("appId cannot be null");
        }
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        // The activity and permissions are ignored here; the SDK would ask the user for those
        // permissions.
        mAccessToken = "fb." + mAppId + "." + UUID.randomUUID().toString().replace("-", "");
        final Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The stand-in completes in authorize(); there is no login activity to return from. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
