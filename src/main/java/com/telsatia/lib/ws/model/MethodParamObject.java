/*
 * Holds one method parameter with name, value and type fields. Each getter returns null when its
 * key is absent or JSON null, and the text otherwise.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodParamObject extends WSResultObject {
    public static final String NAME_KEY = "name";
    public static final String VALUE_KEY = "value";
    public static final String TYPE_KEY = "type";

    public MethodParamObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public MethodParamObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    
    public String getName() {
        if (jsonObj.isNull(NAME_KEY)) return null;
        return jsonObj.optString(NAME_KEY);
    }

    public String getValue() {
        if (jsonObj.isNull(VALUE_KEY)) return null;
        return jsonObj.optString(VALUE_KEY);
    }

    /**
     * Returned as raw text; nothing in this class uses it to convert value.
     */
    public String getType() {
        if (jsonObj.isNull(TYPE_KEY)) return null;
        return jsonObj.optString(TYPE_KEY);
    }

}
