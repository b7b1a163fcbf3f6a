package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main object that represents configuration data of the current application
 * 
 * @see WSResultObject
 */
public class AppConfigObject extends WSResultObject {

    public static final String VERSION_KEY = "version";
    public static final String CONTENT_CONFIGS_KEY = "contents";
    public static final String FILE_CONFIGS_KEY = "files";

    /**
     * Constructor
     * 
     * @param jsonObj the JSON object that contains the application config
     */
    public AppConfigObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public AppConfigObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Get the version of current app config data
     * 
     * @return the config version
     */
    public long getVersion() {
        // Returns 0 when the version is missing or not numeric.
        return jsonObj.optLong(VERSION_KEY);
    }

    /**
     * optJSONArray gives null for a missing key, so the wrapper may hold a null array.
     */
    public ContentConfigArray getContentConfigs() {
        return new ContentConfigArray(jsonObj.optJSONArray(CONTENT_CONFIGS_KEY));
    }

    /**
     * Reuses ContentConfigArray for file entries, so they share the content config fields.
     */
    public ContentConfigArray getFileConfigs() {
        return new ContentConfigArray(jsonObj.optJSONArray(FILE_CONFIGS_KEY));
    }

}
