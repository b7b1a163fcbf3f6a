/* Stand-in for the old Facebook Android SDK (not the real SDK): response parsing. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {}

    /** Parses a Graph API response; an "error" member becomes a FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        // A bare true or false reply throws JSONException here; the SDK handles those.
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"), error.optInt("code"));
        }
        return json;
    }
}
