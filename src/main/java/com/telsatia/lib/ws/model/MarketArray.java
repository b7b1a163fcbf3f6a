/*
 * Typed view of a markets array; get returns each element as a MarketObject, or null for an
 * out-of-range index or a non-object element.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketArray extends WSResultArray {
    public MarketArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public MarketArray(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    public MarketObject get(int index) {
        JSONObject jsonObj = jsonArray.optJSONObject(index);
        return jsonObj == null ? null : new MarketObject(jsonObj);
    }
}
