/*
 * Wraps one activity feed entry and renders it for display. The message template is filled in from
 * the "data" object, and a nested picture entry supplies a photo URL and a tap action. getPhotoUrl
 * and getFeedAction share cached state: the action code is set only as a side effect of resolving
 * the photo, which is why getFeedAction calls getPhotoUrl first. getMessage caches the formatted
 * text after its first call, while parseMessage reformats every time.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main object that represents a feed
 * 
 * @see WSResultObject
 */
public class FeedObject extends WSResultObject {

    public static final String FEED_ID_KEY = "feedid";

    public static final String TAG_KEY = "action";

    public static final String TIME_CREATED_KEY = "create_time";
    public static final String TYPE_KEY = "typeid";

    public static final String PARAMS_KEY = "data";
    public static final String MESSAGE_KEY = "message";

    public static final String YID_KEY = "yid";

    public static final String FEED_PARAM_USER = "user";
    public static final String FEED_PARAM_APP = "app";
    public static final String FEED_PARAM_SCORE = "score";
    public static final String FEED_PARAM_PIC = "pic";

    public static final String ACTION_KEY_USER = "user";
    public static final String ACTION_KEY_APP = "app";
    public static final String ACTION_KEY_LEADERBAORD = "leaderboard";
    public static final String ACTION_KEY_FRIENDS = "friendsmanager";

    public static final String FEED_ACTION_KEY = "feed_action";
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LEADERBOARD = 1;
    public static final int ACTION_FRIENDS = 2;
    public static final int ACTION_APP = 3;

    /**
     * Parameter names inside a message template are enclosed by this delimiter, as in ":user:".
     */
    private final String PARAM_DELIMITER = ":";

    private int mFeedAction = ACTION_NONE;

    private String mParsedMessage = null;
    private String mPhotoUrl = null;

    /**
     * Constructor
     * 
     * @param jsonStr The JSON string that contain the feed
     */
    public FeedObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public FeedObject(JSONObject obj) {
        super(obj);
    }

    /**
     * Get the feed's id
     * 
     * @return the feed's id
     */
    public int getId() {
        return jsonObj.optInt(FEED_ID_KEY);
    }

    /**
     * Get the yid of the referenced user
     * 
     * @return the yid of the referenced user
     */
    public int getYoinkId() {
        return jsonObj.optInt(YID_KEY);
    }

    public String getActionTag() {
        String tag = null;

        if (!jsonObj.isNull(TAG_KEY)) {
            tag = jsonObj.optString(TAG_KEY);
        }

        return tag;
    }

    public int getFeedAction() {
        // This call is what fills mFeedAction; without it the action would stay ACTION_NONE. A
        // feed with no picture keeps mPhotoUrl null, so the lookup repeats on every call.
        if (mPhotoUrl == null) {
            mPhotoUrl = getPhotoUrl();
        }

        return mFeedAction;
    }

    public String getPhotoUrl() {
        if (mPhotoUrl == null) {
            // A feed without a "data" object has no picture.
            JSONObject feedParams = jsonObj.optJSONObject(PARAMS_KEY);
            JSONObject photoObj = (feedParams != null) ? feedParams.optJSONObject(FEED_PARAM_PIC) : null;
            if (photoObj != null) {
                // The URL comes from data.pic.pic and the action from data.pic.action. Any action
                // other than leaderboard, app or friendsmanager, compared ignoring case, leaves
                // ACTION_NONE.
                mPhotoUrl = photoObj.optString(FEED_PARAM_PIC);
                String action = photoObj.optString(FeedObject.TAG_KEY);
                if (ACTION_KEY_LEADERBAORD.equalsIgnoreCase(action)) {
                    mFeedAction = ACTION_LEADERBOARD;
                } else if (ACTION_KEY_APP.equalsIgnoreCase(action)) {
                    mFeedAction = ACTION_APP;
                } else if (ACTION_KEY_FRIENDS.equalsIgnoreCase(action)) {
                    mFeedAction = ACTION_FRIENDS;
                }
            }
        }

        return mPhotoUrl;
    }

    /**
     * Get the message that this feed contain. All references are replaced with
     * their real values
     * 
     * @return the full message or null
     */
    public String getMessage() {
        // A message that is absent or JSON null keeps the cache null, so it is parsed again on
        // each call.
        if (mParsedMessage == null) {
            mParsedMessage = parseMessage();
        }

        return mParsedMessage;
    }

    public String parseMessage() {
        String formatedMessage = null;
        String messageTemplate = null;

        if (!jsonObj.isNull(MESSAGE_KEY)) {
            messageTemplate = jsonObj.optString(MESSAGE_KEY);
        }

        if (messageTemplate != null) {
            formatedMessage = formatMessage(messageTemplate);
        }

        return formatedMessage;
    }

    private String formatMessage(String messageTemplate) {
        String formatedMessage = messageTemplate;
        // For example, template "hi :user: got :score:" with data
        // {"user":{"text":"Player"},"score":{"text":"120"}} becomes "hi Player got 120".
        String[] params = getParamKeys(messageTemplate);

        if (params != null) {
            int numParams = params.length;
            JSONObject feedParams = jsonObj.optJSONObject(PARAMS_KEY);

            for (int i = 0; i < numParams; i++) {
                String param = params[i];
                // Parameters without a matching object in "data", or without "data", are left as
                // ":name:" in the text.
                JSONObject paramObject = (feedParams != null) ? feedParams.optJSONObject(param) : null;

                if (paramObject != null) {

                    String paramText = paramObject.optString("text");

                    // A missing or empty text is shown as "(unknown)" instead of being left blank.
                    if (paramText == null || paramText.length() == 0) {
                        paramText = "(unknown)";
                    }

                    String paramToReplace = PARAM_DELIMITER + param + PARAM_DELIMITER;
                    // replace swaps every occurrence of the marker, so a parameter used twice is
                    // filled in at both places.
                    formatedMessage = formatedMessage.replace(paramToReplace, paramText);
                }

            }
        }

        return formatedMessage;
    }

    public String[] getParamKeys(String messageTemplate) {
        String[] params = null;
        if (messageTemplate != null) {
            // Splitting on ":" puts the names at odd indices: "hi :user: got :score: pts" gives
            // ["hi ","user"," got ","score"," pts"], so the names are user and score. A stray
            // colon in the plain text shifts this pairing. split drops trailing empty pieces, so a
            // template that ends with a marker still yields its last name.
            String[] split = messageTemplate.split(PARAM_DELIMITER);
            int num = split.length;
            // num/2 equals the number of odd indices below num, for example 2 for both 4 and 5
            // pieces, so the loop fills every slot exactly.
            params = new String[num / 2];
            int cnt = 0;
            for (int i = 1; i < num; i += 2) {
                params[cnt++] = split[i];
            }
        }
        return params;
    }

    public JSONObject getActionParams() {
        JSONObject retObj = null;

        try {
            // getJSONObject throws when "data" is absent or is not an object, and both cases
            // return null.
            retObj = jsonObj.getJSONObject(PARAMS_KEY);
        } catch (JSONException e) {
            // nothing to do
        }

        return retObj;
    }

    /**
     * Get the time that this feed was created on server
     * 
     * @return the time in milliseconds
     */
    public long getTimeCreated() {
        long timeCreated = jsonObj.optLong(TIME_CREATED_KEY);
        // The server sends the time in seconds, so 1500 becomes 1500000 milliseconds.
        return timeCreated * 1000;
    }
}
