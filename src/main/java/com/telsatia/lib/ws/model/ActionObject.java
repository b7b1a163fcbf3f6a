package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object that represents an action
 * 
 * @see WSResultObject
 */
public abstract class ActionObject extends WSResultObject {

    /**
     * Marks a type not yet resolved; getType() treats it as "not cached" and re-reads the JSON
     * each call.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_APP = 1;
    public static final int TYPE_MARKET = 11;
    public static final int TYPE_URL = 12;
    public static final int TYPE_USER = 21;
    public static final int TYPE_LEADERBOARD = 22;
    public static final int TYPE_CROSS_SELL = 23;

    public static final String TYPE_KEY = "type";

    public static final String TYPE_APP_KEY = "open_app";
    public static final String TYPE_PF_SCREEN_KEY = "internal";
    public static final String TYPE_MARKET_KEY = "open_market";
    public static final String TYPE_URL_KEY = "open_url";
    public static final String TYPE_LEADERBOARD_KEY = "leaderboard";
    public static final String TYPE_USER_KEY = "user";
    public static final String TYPE_CROSS_SELL_KEY = "crosssell";

    protected int mActionType = TYPE_UNKNOWN;

    /**
     * Constructor
     * 
     * @param jsonStr the JSON string that contains the action data
     */
    public ActionObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public ActionObject(JSONObject obj) {
        super(obj);
    }

    /**
     * Get the type of action.
     * 
     * @return the action type
     * @see ActionObject#TYPE_APP
     * @see ActionObject#TYPE_LEADERBOARD
     * @see ActionObject#TYPE_MARKET
     * @see ActionObject#TYPE_UNKNOWN
     * @see ActionObject#TYPE_URL
     * @see ActionObject#TYPE_USER
     */
    public int getType() {
        // Caches the parsed type; unrecognised or missing "type" values stay TYPE_UNKNOWN and are
        // re-parsed next time.
        if (mActionType != TYPE_UNKNOWN) {
            return mActionType;
        }

        String type = null;

        // isNull also covers an absent key, so a missing or JSON null type leaves the result
        // unknown.
        if (!jsonObj.isNull(TYPE_KEY)) {
            type = jsonObj.optString(TYPE_KEY);
        }

        if (type != null) {
            if (TYPE_APP_KEY.equals(type)) {
                mActionType = TYPE_APP;
            } else if (TYPE_MARKET_KEY.equals(type)) {
                mActionType = TYPE_MARKET;
            } else if (TYPE_URL_KEY.equals(type)) {
                mActionType = TYPE_URL;
            } else if (TYPE_USER_KEY.equals(type)) {
                mActionType = TYPE_USER;
            } else if (TYPE_LEADERBOARD_KEY.equals(type)) {
                mActionType = TYPE_LEADERBOARD;
            } else if (TYPE_CROSS_SELL_KEY.equals(type)) {
                mActionType = TYPE_CROSS_SELL;
            }
        }

        return mActionType;
    }

    /**
     * Generate an intent that can be used to launch the intended action.
     * 
     * @param context the current Context
     * @return an intent or null if intent could not be generated
     */
    public abstract Intent generateIntent(Context context);

    /**
     * Returns an instance of the subclass matching this action's type, or this
     * object if the type is unknown
     */
    public ActionObject toTypedActionObject() {
        ActionObject typedObj = this;

        // Called for its side effect of filling mActionType before the switch reads it.
        getType();
        // Each typed object wraps the same jsonObj, so edits through it show in this object too.
        switch (mActionType) {

            case TYPE_APP:
                typedObj = new AppActionObject(jsonObj);
                break;

            case TYPE_MARKET:
                typedObj = new MarketActionObject(jsonObj);
                break;

            case TYPE_URL:
                typedObj = new UrlActionObject(jsonObj);
                break;

            case TYPE_USER:
                typedObj = new UserActionObject(jsonObj);
                break;

            case TYPE_LEADERBOARD:
                typedObj = new LeaderboardActionObject(jsonObj);
                break;

            // cross sell to another app != launch app
            case TYPE_CROSS_SELL:
                typedObj = new AppActionObject(jsonObj);
                break;
        }

        // Unknown types fall through and return this same instance, not a copy.
        return typedObj;
    }

}
