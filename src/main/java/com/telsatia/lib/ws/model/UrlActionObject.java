/*
 * Turns a URL action into a view Intent by parsing the url field with Intent.parseUri. It returns
 * null when url is absent, is JSON null or fails to parse.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlActionObject extends ActionObject {
    public static final String URL_KEY = "url";

    public UrlActionObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public UrlActionObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getUrl() { 
        return jsonObj.isNull(URL_KEY) ? null : jsonObj.optString(URL_KEY);
    }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = null;

        String url = this.getUrl();
        if (url != null) {
            try {
                intent = Intent.parseUri(url, 0);
                // Clearing the component, and the selector from API 15 where setSelector exists,
                // drops any explicit target the URI named. setFlags then replaces all parsed flags
                // with NEW_TASK.
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= 15) {
                    intent.setSelector(null);
                }
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {}
        }

        return intent;
    }
}
