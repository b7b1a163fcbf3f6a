/*
 * Reads one notification: its id, type, message, app name, icon name and URL, creation time and
 * attached launch action. Text fields give null when absent or JSON null, and numbers give 0. The
 * creation time is converted from seconds to milliseconds.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationObject extends WSResultObject {

    /**
     * Expected values of the type field; getType itself returns any integer, and 0 when type is
     * missing.
     */
    public static final int NOTIFICATION_TYPE_SYSTEM = 1;
    public static final int NOTIFICATION_TYPE_APP = 2;

    public static final String NOTIFICATION_ID_KEY = "id";
    public static final String TYPE_KEY = "type";
    public static final String MESSAGE_KEY = "message";
    public static final String APP_NAME_KEY = "app_name";
    public static final String ICON_NAME_KEY = "icon";
    public static final String ICON_URL_KEY = "icon_url";
    public static final String ACTION_KEY = "launch";
    public static final String TIME_CREATED_KEY = "create_time";

    public NotificationObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public NotificationObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public int getId() { return jsonObj.optInt(NotificationObject.NOTIFICATION_ID_KEY); }

    public int getType() { return jsonObj.optInt(NotificationObject.TYPE_KEY); }

    public String getMessage() {
        return jsonObj.isNull(NotificationObject.MESSAGE_KEY) ? null : jsonObj.optString(NotificationObject.MESSAGE_KEY);
    }

    public String getAppName() {
        return jsonObj.isNull(NotificationObject.APP_NAME_KEY) ? null : jsonObj.optString(NotificationObject.APP_NAME_KEY);
    }

    public String getIconName() {
        return jsonObj.isNull(NotificationObject.ICON_NAME_KEY) ? null : jsonObj.optString(NotificationObject.ICON_NAME_KEY);
    }

    public String getIconUrl() {
        return jsonObj.isNull(NotificationObject.ICON_URL_KEY) ? null : jsonObj.optString(NotificationObject.ICON_URL_KEY);
    }

    public long getTimeCreated() {
        // create_time is in seconds, so 120 becomes 120000 milliseconds.
        return jsonObj.optLong(NotificationObject.TIME_CREATED_KEY) * 1000;
    }

    public ActionObject getActionData() {
        // The launch object is wrapped as an AppActionObject, and the result of its
        // toTypedActionObject is returned; when launch is absent or not an object, optJSONObject
        // passes null to the constructor.
        ActionObject obj = new AppActionObject(jsonObj.optJSONObject(NotificationObject.ACTION_KEY));
        return obj == null ? null : obj.toTypedActionObject();
    }
}
