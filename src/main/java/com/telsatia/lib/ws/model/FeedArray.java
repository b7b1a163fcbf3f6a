package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an array of feeds
 * 
 * @see WSResultArray
 * @see FeedObject
 */
public class FeedArray extends WSResultArray {

    /**
     * Constructor
     * 
     * @param jsonArray the JSON array that contains the feed
     */
    public FeedArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public FeedArray(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Get a FeedObject from this array
     */
    @Override
    public FeedObject get(int i) {
        JSONObject jsonObj = super.jsonArray.optJSONObject(i);
        return jsonObj == null ? null : new FeedObject(jsonObj);
    }

}
