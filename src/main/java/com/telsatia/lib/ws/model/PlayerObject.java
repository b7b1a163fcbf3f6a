/*
 * Carries a player profile as JSON, either parsed from a response or built from a Player. The
 * Player constructor starts from an empty object, copies the profile fields and writes each Score
 * into a scores array. That array uses the row format LeaderboardScoreObject reads, so getScores
 * can hand the rows back as a LeaderboardScoreArray. Getters return null for absent or JSON-null
 * text and 0 for missing numbers.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.response.WSResultObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerObject extends WSResultObject {
    public static final String YOINK_ID_KEY = "yid";
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String NICK_NAME_KEY = "display_name";
    public static final String GENDER_KEY = "gender";
    public static final String PHOTO_1_KEY = "pic1";
    public static final String PHOTO_2_KEY = "pic2";
    public static final String SCORES_KEY = "scores";

    /**
     * Expected values of gender; getGender returns the raw integer, and 0 when the key is missing.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public PlayerObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public PlayerObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public PlayerObject(Player player) throws JSONException {
        // Starting from "{}" gives an empty jsonObj for the puts below to fill.
        super("{}");

        // putOpt skips a null value, so a Player with no last name leaves last_name out, and
        // getLastName later returns null.
        jsonObj.putOpt(YOINK_ID_KEY, player.getYoinkId());
        jsonObj.putOpt(FIRST_NAME_KEY, player.getFirstName());
        jsonObj.putOpt(LAST_NAME_KEY, player.getLastName());
        jsonObj.putOpt(NICK_NAME_KEY, player.getNickname());
        jsonObj.putOpt(PHOTO_1_KEY, player.getPhotoUrl1());
        jsonObj.putOpt(PHOTO_2_KEY, player.getPhotoUrl2());

        JSONArray arrayScores = new JSONArray();
        Score score = null;
        JSONObject scoreObj = null;
        HashMap<Integer, Score> scores = player.getScores();
        // Only the map's values are written, not its Integer keys, so each row's lbid comes from
        // Score.getScoreType. HashMap order is unspecified, so the rows come out in no set order.
        Iterator<Map.Entry<Integer, Score>> ite = scores.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<Integer, Score> entry = ite.next();
            score = entry.getValue();
            scoreObj = new JSONObject();
            // Unlike putOpt, put throws JSONException on a non-finite number, and the
            // constructor's throws clause passes that on.
            scoreObj.put(LeaderboardScoreObject.SCORE_TYPE_KEY, score.getScoreType());
            scoreObj.put(LeaderboardScoreObject.SCORE_KEY, score.getScore());
            scoreObj.put(LeaderboardScoreObject.GLOBAL_RANK_KEY, score.getGlobalRank());
            scoreObj.put(LeaderboardScoreObject.FRIEND_RANK_KEY, score.getFriendRank());
            // Written in seconds: getCreatedTime is in milliseconds and
            // LeaderboardScoreObject.getTimeEarned multiplies by 1000 on the way back.
            scoreObj.put(LeaderboardScoreObject.TIME_EARNED_KEY, score.getCreatedTime() / 1000);

            arrayScores.put(scoreObj);
        }
        // The array is stored even when the player has no scores, so getScores then sees an empty
        // array rather than a missing key.
        jsonObj.putOpt(SCORES_KEY, arrayScores);
    }

    public int getYoinkId() {
        return jsonObj.optInt(YOINK_ID_KEY);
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

    public int getGender() {
        return jsonObj.optInt(GENDER_KEY);
    }

    public String getPhotoUrl1() {
        if (jsonObj.isNull(PHOTO_1_KEY)) return null;
        return jsonObj.optString(PHOTO_1_KEY);
    }

    public String getPhotoUrl2() {
        if (jsonObj.isNull(PHOTO_2_KEY)) return null;
        return jsonObj.optString(PHOTO_2_KEY);
    }

    public LeaderboardScoreArray getScores() {
        return new LeaderboardScoreArray(jsonObj.optJSONArray(SCORES_KEY));
    }
}
