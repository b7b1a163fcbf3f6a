/*
 * Reads a friend-list response by key: each getter pulls one JSON array out of the wrapped jsonObj
 * and wraps it as a LeaderboardScoreArray. Friends, suggestions and incoming and outgoing requests
 * therefore all share the score-row format.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListObject extends WSResultObject {
    /**
     * Each FRIEND_* value equals the *_LIST_KEY of the same list, string for string; only the
     * *_LIST_KEY constants are read in this class.
     */
    public static final String FRIEND_FRIEND = "friend";
    public static final String FRIEND_SUGGESTED = "suggested";
    public static final String FRIEND_PENDING_IN = "pending_request";
    public static final String FRIEND_PENDING_OUT = "outgoing_request";

    public static final String FRIEND_LIST_KEY = "friend";
    public static final String SUGGESTED_LIST_KEY = "suggested";
    public static final String PENDING_IN_LIST_KEY = "pending_request";
    public static final String PENDING_OUT_LIST_KEY = "outgoing_request";

    public FriendListObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public FriendListObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public LeaderboardScoreArray getFriendArray() {
        // optJSONArray gives null when the key is absent or holds something other than an array,
        // and then null is returned rather than an empty wrapper; the other three getters follow
        // the same rule.
        JSONArray array = jsonObj.optJSONArray(FRIEND_LIST_KEY);
        return array == null ? null : new LeaderboardScoreArray(array);
    }

    public LeaderboardScoreArray getSuggestedArray() {
        JSONArray array = jsonObj.optJSONArray(SUGGESTED_LIST_KEY);
        return array == null ? null : new LeaderboardScoreArray(array);
    }

    public LeaderboardScoreArray getPendingInArray() {
        JSONArray array = jsonObj.optJSONArray(PENDING_IN_LIST_KEY);
        return array == null ? null : new LeaderboardScoreArray(array);
    }

    public LeaderboardScoreArray getPendingOutArray() {
        JSONArray array = jsonObj.optJSONArray(PENDING_OUT_LIST_KEY);
        return array == null ? null : new LeaderboardScoreArray(array);
    }
}
