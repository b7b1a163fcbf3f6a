/*
 * Wraps one market entry, which holds a market_type string and a nested data object with the URL.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketObject extends WSResultObject {
    public static final String TYPE_KEY = "market_type";
    public static final String DATA_KEY = "data";
    public static final String URL_KEY = "url";

    /**
     * These values are compared case-insensitively against market_type by MarketActionObject,
     * which uses MARKET_NOM as its fallback when the target marketplace has no entry.
     */
    public static final String MARKET_NOM = "nom";
    public static final String MARKET_AMAZON = "amzn";
    public static final String MARKET_GOOGLE = "goog";
    public static final String MARKET_MOTO_E = "motoe";
    public static final String MARKET_MOTO_W = "motow";
    public static final String MARKET_GETJAR = "getjar";
    public static final String MARKET_HANDSTER = "handster";

    public MarketObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public MarketObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getMarketType() {
        if (jsonObj.isNull(TYPE_KEY)) return null;
        return jsonObj.optString(TYPE_KEY);
    }

    public String getUrl() {
        String url = null;

        try {
            // getJSONObject throws when data is missing or not an object, and the catch turns that
            // into null; a missing or JSON-null url inside data also gives null.
            JSONObject dataObj = jsonObj.getJSONObject(DATA_KEY);
            if (dataObj != null) {
                if (!dataObj.isNull(URL_KEY)) {
                    url = dataObj.optString(URL_KEY);
                }
            }
        } catch (JSONException ex) {
            url = null;
        }

        return url;
    }
}
