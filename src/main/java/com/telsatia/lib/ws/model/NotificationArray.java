/*
 * Typed view of a notifications array; get returns each element as a NotificationObject, or null
 * for an out-of-range index or a non-object element.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationArray extends WSResultArray {
    public NotificationArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public NotificationArray(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    public NotificationObject get(int index) {
        JSONObject jsonObj = jsonArray.optJSONObject(index);
        return jsonObj == null ? null : new NotificationObject(jsonObj);
    }
}
