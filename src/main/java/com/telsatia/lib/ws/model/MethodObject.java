/*
 * Describes a named method call with a list of name/value parameters and a port number, read from
 * the method, params and port keys.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodObject extends WSResultObject {
    public static final String METHOD_KEY = "method";
    public static final String PARAMS_KEY = "params";
    public static final String PORT_KEY = "port";

    public MethodObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public MethodObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    
    public String getName() {
        if (jsonObj.isNull(METHOD_KEY)) return null;
        return jsonObj.optString(METHOD_KEY);
    }

    public MethodParamArray getParams() {
        return new MethodParamArray(jsonObj.optJSONArray(PARAMS_KEY));
    }

    /**
     * Walks params in order and returns the value of the first entry whose name matches
     * case-insensitively, or null if none matches. A match whose value is absent or JSON null also
     * gives null, so the two cases look alike.
     */
    public String getParamValue(String name) {
        MethodParamArray paramArray = new MethodParamArray(jsonObj.optJSONArray(PARAMS_KEY));
        if (paramArray != null) {
            int paramsCount = paramArray.length();

            MethodParamObject param = null;
            for (int i = 0; i< paramsCount; i++) {
                param = paramArray.get(i);
                if (param == null) continue;
                if (name.equalsIgnoreCase(param.getName()))
                    return param.getValue();
            }
        }

        return null;
    }

    public int getPort() {
        // A missing or non-numeric port reads as 0.
        return jsonObj.optInt(PORT_KEY);
    }

}
