/*
 * Typed view of a parameter array that offers lookup by index as a MethodParamObject or by name as
 * a raw value string.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MethodParamArray extends WSResultArray {
    public MethodParamArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public MethodParamArray(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    public MethodParamObject get(int index) {
        JSONObject jsonObj = jsonArray.optJSONObject(index);
        return jsonObj == null ? null : new MethodParamObject(jsonObj);
    }

    /**
     * Unlike MethodObject.getParamValue, this reads with optString alone, so a matched entry that
     * has no value key gives an empty string rather than null.
     */
    public String get(String name) {
        JSONObject entry = null;
        String entryName = null;

        int count = jsonArray.length();
        for (int i=0; i<count; i++) {
            entry = jsonArray.optJSONObject(i);
            if (entry != null) {
                entryName = entry.optString(MethodParamObject.NAME_KEY);
                if (name.equalsIgnoreCase(entryName))
                    return entry.optString(MethodParamObject.VALUE_KEY);
            }
        }
        return null;
    }

}
