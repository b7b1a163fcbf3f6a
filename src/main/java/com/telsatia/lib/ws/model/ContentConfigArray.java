/*
 * Typed view over a JSON array of content configuration entries, which can be looked up by index
 * or by name; each hit is wrapped in a new ContentConfigObject built on the array's JSON object.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an array of content configurations
 * 
 * @see WSResultArray
 * @see ContentConfigObject
 */
public class ContentConfigArray extends WSResultArray {

    /**
     * Constructor
     * 
     * @param jsonArray the JSON array
     */
    public ContentConfigArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public ContentConfigArray(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    @Override
    public ContentConfigObject get(int i) {
        // optJSONObject yields null for an index out of range or for an element that is not an
        // object, so both cases return null.
        JSONObject jsonObj = super.jsonArray.optJSONObject(i);
        return jsonObj == null ? null : new ContentConfigObject(jsonObj);
    }

    public ContentConfigObject get(String name) {
        ContentConfigObject ret = null;
        int size = super.jsonArray.length();

        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = super.jsonArray.optJSONObject(i);
            if (jsonObj != null) {
                String jsonObjName = jsonObj.optString(ContentConfigObject.NAME_KEY);
                // Matching ignores case, and the first match ends the scan; a null name never
                // matches, so the method then returns null.
                if (jsonObjName.equalsIgnoreCase(name)) {
                    ret = new ContentConfigObject(jsonObj);
                    break;
                }
            }
        }

        return ret;
    }

}
