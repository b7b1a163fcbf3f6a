/*
 * Wraps an action's JSON and turns it into an Android Intent, either to launch another app's
 * activity by explicit class name or to open the in-app profile screen for a cross-sell app.
 * generateIntent resolves the type through the inherited getType, then reads the getters below
 * from the same JSON object.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.AppProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents an action to get launch/cross sell app
 * 
 */
public class AppActionObject extends ActionObject {

    public static final String APP_ID_KEY = "appid";
    public static final String PACKAGE_NAME_KEY = "package";
    public static final String ACTIVITY_KEY = "activity";

    public AppActionObject(JSONObject obj) {
        super(obj);
    }

    public AppActionObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public int getAppId() {
        return jsonObj.optInt(APP_ID_KEY);
    }

    public String getActivity() {
        String activity = null;

        if (!jsonObj.isNull(ACTIVITY_KEY)) {
            activity = jsonObj.optString(ACTIVITY_KEY);
        }

        return activity;
    }

    public String getPackageName() {
        String packageName = null;

        if (!jsonObj.isNull(PACKAGE_NAME_KEY)) {
            packageName = jsonObj.optString(PACKAGE_NAME_KEY);
        }

        return packageName;
    }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = null;

        if (mActionType == TYPE_UNKNOWN) {
            getType();
        }

        // Types other than open_app and crosssell, including an unknown type, fall through, so the
        // method returns null for them.
        switch (mActionType) {

            case TYPE_APP:
                String packageName = getPackageName();
                // The activity text is appended to the package name, so package "com.example.game"
                // with activity ".Main" gives class "com.example.game.Main".
                String activityName = packageName + getActivity();
                intent = new Intent();
                intent.setClassName(packageName, activityName);
                break;

            case TYPE_CROSS_SELL:
                intent = new Intent(context, AppProfileActivity.class);
                // optInt gives 0 when appid is absent or not numeric, and that 0 is still sent as
                // the AppId extra.
                int appId = getAppId();
                intent.putExtra("AppId", appId);
                break;
        }

        return intent;
    }
}
