/*
 * Turns a user action into an Intent for UserProfileActivity that carries the yid value as the
 * YoinkId int extra.
 */
package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.UserProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionObject extends ActionObject {
    public static final String YOINK_ID_KEY = "yid";

    public UserActionObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public UserActionObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    /**
     * optInt gives 0 when yid is missing or not numeric, and generateIntent still puts that 0 into
     * the intent.
     */
    public int getYoinkId() { return jsonObj.optInt(YOINK_ID_KEY); }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        int id = this.getYoinkId();
        intent.putExtra("YoinkId", id);

        return intent;
    }
}
