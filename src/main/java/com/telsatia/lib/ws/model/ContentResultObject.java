/*
 * Reads the user profile and game outcome that a content returns as JSON: identity token and id,
 * names, gender, birthday, score, time and exit type. String getters give null for keys that are
 * absent or JSON null, and numeric getters give 0 for them. The error code and message override
 * the inherited versions and read from a nested error object.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds user and game result data returned by a content
 * 
 * @see WSResultObject
 */
public class ContentResultObject extends WSResultObject {

    public static final String YOINK_TOKEN_KEY = "yoink_token";
    public static final String YOINK_ID_KEY = "yid";
    public static final String FIRSTNAME_KEY = "first_name";
    public static final String LASTNAME_KEY = "last_name";
    public static final String NICKNAME_KEY = "display_name";
    public static final String GENDER_KEY = "gender";
    public static final String BIRTHDAY_KEY = "birthday";
    public static final String SCORE_KEY = "score";
    public static final String TIME_KEY = "time";
    public static final String DISTANCE_KEY = "distance";
    public static final String EXIT_TYPE_KEY = "exit_type";
    /**
     * The server format is a two-digit month, a two-digit day and a four-digit year, separated by
     * slashes.
     */
    private static final String FORMAT_DATE_ON_SERVER = "MM/dd/yyyy";
    public static final String ERROR_KEY = "error";
    public static final String ERROR_CODE_KEY = "code";
    public static final String ERROR_MESSAGE_KEY = "message";

    public ContentResultObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public ContentResultObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public String getYoinkToken() {
        String token = null;

        if (!jsonObj.isNull(YOINK_TOKEN_KEY)) {
            token = jsonObj.optString(YOINK_TOKEN_KEY);
        }

        return token;
    }

    /**
     * optInt gives 0 when yid is absent or not numeric, and it also converts numeric strings.
     */
    public int getYoinkId() {
        return jsonObj.optInt(YOINK_ID_KEY);
    }

    public String getNickname() {
        String nickname = null;

        if (!jsonObj.isNull(NICKNAME_KEY)) {
            nickname = jsonObj.optString(NICKNAME_KEY);
        }

        return nickname;
    }

    public String getFirstName() {
        String firstName = null;

        if (!jsonObj.isNull(FIRSTNAME_KEY)) {
            firstName = jsonObj.optString(FIRSTNAME_KEY);
        }

        return firstName;
    }

    public String getLastName() {
        String lastName = null;

        if (!jsonObj.isNull(LASTNAME_KEY)) {
            lastName = jsonObj.optString(LASTNAME_KEY);
        }

        return lastName;
    }

    public int getGender() {
        return jsonObj.optInt(GENDER_KEY);
    }

    public Date getBirthday() {
        Date birthday = null;
        String dateString = null;

        if (!jsonObj.isNull(BIRTHDAY_KEY)) {
            dateString = jsonObj.optString(BIRTHDAY_KEY);
        }

        if (dateString != null) {
            try {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between threads. It parses in the default time zone, and a string that fails to
                // parse leaves the result null.
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_ON_SERVER);
                birthday = sdf.parse(dateString);
            } catch (ParseException e) {
                // cannot parse date string do nothing
            }
        }

        return birthday;
    }

    /**
     * The key comes from the caller, so any numeric field can be read here; an absent or
     * non-numeric value gives 0.
     */
    public long getGameScore(String keyScore) {
        return jsonObj.optLong(keyScore);
    }

    public long getGameTime() {
        return jsonObj.optLong(TIME_KEY);
    }

    /**
     * Get the reason the game ended
     * 
     * @return the exit type or null
     */
    public String getGameExitType() {
        String exitType = null;

        if (!jsonObj.isNull(EXIT_TYPE_KEY)) {
            exitType = jsonObj.optString(EXIT_TYPE_KEY);
        }

        return exitType;
    }

    @Override
    public int getErrorCode() {
        int result = 0;
        // Expects a shape like {"error":{"code":42,"message":"..."}}; with no error object, or
        // with a null code, the result is 0.
        JSONObject errorObj = jsonObj.optJSONObject(ERROR_KEY);

        if (errorObj != null && !errorObj.isNull(ERROR_CODE_KEY)) {
            result = errorObj.optInt(ERROR_CODE_KEY);
        }

        return result;

    }

    @Override
    public String getErrorMessage() {
        String errMsg = null;
        JSONObject errorObj = jsonObj.optJSONObject(ERROR_KEY);

        // Returns null when the error object or its message is missing or null.
        if (errorObj != null && !errorObj.isNull(ERROR_MESSAGE_KEY)) {
            errMsg = errorObj.optString(ERROR_MESSAGE_KEY);
        }

        return errMsg;
    }
}
