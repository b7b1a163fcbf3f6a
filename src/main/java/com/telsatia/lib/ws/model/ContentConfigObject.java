/*
 * Read-only view over one content package configuration, giving its name, root, start page and
 * package URL. Each getter returns null when its key is absent or holds JSON null. The name key is
 * also what ContentConfigArray.get(String) matches against.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main object that represents a content package configuration
 * 
 * @see WSResultObject
 */
public class ContentConfigObject extends WSResultObject {

    /**
     * Status codes 0 to 3; this class declares them, but none of its methods reads or returns
     * them.
     */
    public static final int PKG_NEED_RESTORED = 0;
    public static final int PKG_DOWNLOADING = 1;
    public static final int PKG_DOWNLOADED = 2;
    public static final int PKG_RESTORED = 3;
    
    public static final String NAME_KEY = "name";
    public static final String ROOT_KEY = "root";
    public static final String START_PAGE_KEY = "start_page";
    public static final String PACKAGE_KEY = "package";

    public ContentConfigObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public ContentConfigObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public String getName() {
        String name = null;

        if (!jsonObj.isNull(NAME_KEY)) {
            name = jsonObj.optString(NAME_KEY);
        }

        return name;
    }

    public String getRoot() {
        String root = null;

        if (!jsonObj.isNull(ROOT_KEY)) {
            root = jsonObj.optString(ROOT_KEY);
        }

        return root;
    }

    public String getStartPage() {
        String startPage = null;

        if (!jsonObj.isNull(START_PAGE_KEY)) {
            startPage = jsonObj.optString(START_PAGE_KEY);
        }

        return startPage;
    }

    /**
     * The value under the "package" key is returned as the package URL, passed through optString.
     */
    public String getPackageUrl() {
        String packageUrl = null;

        if (!jsonObj.isNull(PACKAGE_KEY)) {
            packageUrl = jsonObj.optString(PACKAGE_KEY);
        }

        return packageUrl;
    }

}
