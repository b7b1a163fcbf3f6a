package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an array of application profiles
 * 
 * @see WSResultArray
 * @see AppProfileObject
 */
public class AppProfileArray extends WSResultArray {

    /**
     * Constructor
     * 
     * @param jsonArray the JSON array
     */
    public AppProfileArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public AppProfileArray(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Get an AppProfileObject from this array
     */
    @Override
    public AppProfileObject get(int i) {
        // Returns null for an index out of range or an element that is not an object.
        JSONObject jsonObj = super.jsonArray.optJSONObject(i);
        return jsonObj == null ? null : new AppProfileObject(jsonObj);
    }

}
