/*
 * Turns a leaderboard action into an Intent that opens LeaderboardActivity, passing the lbid value
 * as the LeaderboardType int extra.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.LeaderboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActionObject extends ActionObject {
    public static final String SCORE_TYPE_KEY = "lbid";

    public LeaderboardActionObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public LeaderboardActionObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public int getScoreType() {
        // optInt yields 0 when lbid is absent or not numeric, so generateIntent then passes type
        // 0.
        return jsonObj.optInt(SCORE_TYPE_KEY);
    }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = new Intent(context, LeaderboardActivity.class);
        int type = getScoreType();
        intent.putExtra("LeaderboardType", type);
        return intent;
    }
}
