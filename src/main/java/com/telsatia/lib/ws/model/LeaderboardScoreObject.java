/*
 * Read-only view of one leaderboard row, in which each getter looks up a fixed key in the wrapped
 * jsonObj. String getters return null when the key is absent or JSON null; otherwise they return
 * optString's text. Numeric getters fall back to 0 for missing or non-numeric values. Timestamps
 * are stored in seconds and returned in milliseconds.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreObject extends WSResultObject {
    public static final String YOINK_ID_KEY = "yid";
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String NICK_NAME_KEY = "display_name";
    public static final String PHOTO_1_KEY = "pic1";
    public static final String PHOTO_2_KEY = "pic2";
    /**
     * PlayerObject writes its score rows with SCORE_TYPE_KEY, SCORE_KEY, GLOBAL_RANK_KEY,
     * FRIEND_RANK_KEY and TIME_EARNED_KEY from this class, so renaming any of them changes both
     * the writer and the reader.
     */
    public static final String SCORE_KEY = "score";
    public static final String SCORE_TYPE_KEY = "lbid";
    public static final String GLOBAL_RANK_KEY = "global_rank";
    public static final String FRIEND_RANK_KEY = "friend_rank";
    public static final String TIME_EARNED_KEY = "earned_date";
    public static final String GENDER_KEY = "gender";
    public static final String DESC_KEY = "description";
    public static final String FRIEND_TYPE_KEY = "type";
    public static final String PLAY_ID_KEY = "playid";
    public static final String LAST_PLAYED_TIME_KEY = "last_play_time";
    public static final String LAST_PLAYED_APP_ID_KEY = "last_play_appid";
    public static final String LAST_PLAYED_APP_ICON_KEY = "last_play_app_icon";

    public LeaderboardScoreObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public LeaderboardScoreObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public int getYoinkId() { return jsonObj.optInt(YOINK_ID_KEY); }

    public String getPlayId() { 
        // Absent and JSON-null keys both give null here; any other value, including a number,
        // comes back as its text form.
        if (jsonObj.isNull(PLAY_ID_KEY)) return null;
        return jsonObj.optString(PLAY_ID_KEY);
    }

    public String getFirstName() {
        if (jsonObj.isNull(FIRST_NAME_KEY)) return null;
        return jsonObj.optString(FIRST_NAME_KEY);
    }

    public String getLastName() {
        if (jsonObj.isNull(LAST_NAME_KEY)) return null;
        return jsonObj.optString(LAST_NAME_KEY);
    }

    public String getNickName() {
        if (jsonObj.isNull(NICK_NAME_KEY)) return null;
        return jsonObj.optString(NICK_NAME_KEY);
    }

    public String getPhotoUrl1() {
        if (jsonObj.isNull(PHOTO_1_KEY)) return null;
        return jsonObj.optString(PHOTO_1_KEY);
    }

    public String getPhotoUrl2() {
        if (jsonObj.isNull(PHOTO_2_KEY)) return null;
        return jsonObj.optString(PHOTO_2_KEY);
    }

    /**
     * Same lbid key that LeaderboardActionObject reads; LeaderboardScoreArray.getByType compares
     * against this value.
     */
    public int getScoreType() { return jsonObj.optInt(SCORE_TYPE_KEY); }

    /**
     * Score and ranks are read as long; a missing or non-numeric value gives 0, which cannot be
     * told apart from a real 0.
     */
    public long getScore() { return jsonObj.optLong(SCORE_KEY); }

    public long getGlobalRank() { return jsonObj.optLong(GLOBAL_RANK_KEY); }

    public long getFriendRank() { return jsonObj.optLong(FRIEND_RANK_KEY); }

    public long getTimeEarned() { 
        // earned_date holds seconds, and multiplying by 1000 gives milliseconds, so 90 becomes
        // 90000; the multiplication is done in long.
        return jsonObj.optLong(TIME_EARNED_KEY) * 1000; 
    }

    public int getGender() {
        return jsonObj.optInt(GENDER_KEY);
    }

    public String getDescription() {
        if (jsonObj.isNull(DESC_KEY)) return null;
        return jsonObj.optString(DESC_KEY);
    }

    /**
     * Returned as raw text, with no check against FriendListObject's FRIEND_* constants.
     */
    public String getFriendType() {
        if (jsonObj.isNull(FRIEND_TYPE_KEY)) return null;
        return jsonObj.optString(FRIEND_TYPE_KEY);
    }

    public long getLastPlayedTime() { 
        // Same seconds-to-milliseconds conversion as getTimeEarned; a missing last_play_time gives
        // 0.
        return jsonObj.optLong(LeaderboardScoreObject.LAST_PLAYED_TIME_KEY) * 1000; 
    }

    public int getLastPlayedAppId() {
        return jsonObj.optInt(LeaderboardScoreObject.LAST_PLAYED_APP_ID_KEY);
    }

    public String getLastPlayedAppIconUrl() {
        if (jsonObj.isNull(LeaderboardScoreObject.LAST_PLAYED_APP_ICON_KEY)) return null;
        return jsonObj.optString(LeaderboardScoreObject.LAST_PLAYED_APP_ICON_KEY);
    }
}
