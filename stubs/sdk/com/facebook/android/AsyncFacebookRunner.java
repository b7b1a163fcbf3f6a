/*
 * Stand-in for the old Facebook Android SDK (not the real SDK, no network): Graph requests are
 * answered on a worker thread from the session's own access token.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            public void run() {
                listener.onComplete(answer(graphPath), null);
            }
        }.start();
    }

    private String answer(String graphPath) {
        try {
            String token = mFacebook.getAccessToken();
            if (token == null) {
                return new JSONObject().put("error", new JSONObject()
                        .put("message", "An active access token must be used").put("code", 2500)).toString();
            }
            // Any other path gets an error here, where the SDK would send the Graph request over
            // the network.
            if (!"/me".equals(graphPath) && !"me".equals(graphPath)) {
                return new JSONObject().put("error", new JSONObject()
                        .put("message", "Unknown path " + graphPath).put("code", 803)).toString();
            }
            String id = String.valueOf(Math.abs((long) token.hashCode()));
            return new JSONObject().put("id", id).put("name", "Facebook User " + id).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
