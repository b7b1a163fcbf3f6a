/*
 * Read-only view over one application profile in JSON: display name and title, package name,
 * several image and content URLs, and the launch action. Every string getter follows the same
 * pattern: a key that is absent or holds JSON null gives null, otherwise the value is read with
 * optString, so a non-string value comes back as its text form. getActionData wraps the nested
 * launch object as an app action, and the caller then resolves its type through getType or
 * toTypedActionObject.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main object that represents an application profile
 * 
 * @see WSResultObject
 * @see AppActionObject
 * @see MarketActionObject
 * @see UrlActionObject
 */
public class AppProfileObject extends WSResultObject {

    /**
     * The nested object under this key describes the app's launch action and is what getActionData
     * wraps.
     */
    public static final String ACTION_KEY = "launch";

    public static final String APP_NAME_KEY = "name";
    public static final String APP_TITLE_KEY = "title";
    public static final String PACKAGE_NAME_KEY = "package";
    /**
     * getLogoUrl reads the "app_title" field, which is separate from the "title" field read by
     * getAppTitle.
     */
    public static final String LOGO_URL_KEY = "app_title";
    public static final String SCREEN_BG_URL_KEY = "screen_background";
    public static final String FOOTER_BG_URL_KEY = "footer_background";
    public static final String DESC_URL_KEY = "desc_contents";
    public static final String DESC_BG_URL_KEY = "desc_background";
    public static final String TITLE_SCREEN_URL_KEY = "title_screenshot";

    public static final String ICON_URL_KEY = "icon";
    public static final String DESC_TEXT_URL_KEY = "description";

    /**
     * Constructor
     * 
     * @param jsonObj the JSON object that contains the application
     */
    public AppProfileObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public AppProfileObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Get the full title of the application
     * 
     * @return the application title or null
     */
    public String getAppTitle() {
        String title = null;

        // isNull is true both for an absent key and for an explicit JSON null, so optString is
        // only reached when a real value is present.
        if (!jsonObj.isNull(APP_TITLE_KEY)) {
            title = jsonObj.optString(APP_TITLE_KEY);
        }

        return title;
    }

    /**
     * Get the name of the application
     * 
     * @return the application name or null
     */
    public String getAppName() {
        String name = null;

        if (!jsonObj.isNull(APP_NAME_KEY)) {
            name = jsonObj.optString(APP_NAME_KEY);
        }

        return name;
    }

    public String getPackageName() {
        String packageName = null;

        if (!jsonObj.isNull(PACKAGE_NAME_KEY)) {
            packageName = jsonObj.optString(PACKAGE_NAME_KEY);
        }

        return packageName;
    }

    public String getLogoUrl() {
        String logo = null;

        if (!jsonObj.isNull(LOGO_URL_KEY)) {
            logo = jsonObj.optString(LOGO_URL_KEY);
        }

        return logo;
    }

    public String getScreenBackgroundUrl() {
        String screenBgUrl = null;

        if (!jsonObj.isNull(SCREEN_BG_URL_KEY)) {
            screenBgUrl = jsonObj.optString(SCREEN_BG_URL_KEY);
        }

        return screenBgUrl;
    }

    public String getFooterBackgroundUrl() {
        String footerBgUrl = null;

        if (!jsonObj.isNull(FOOTER_BG_URL_KEY)) {
            footerBgUrl = jsonObj.optString(FOOTER_BG_URL_KEY);
        }

        return footerBgUrl;
    }

    public String getDescBackgroundUrl() {
        String descBgUrl = null;

        if (!jsonObj.isNull(DESC_BG_URL_KEY)) {
            descBgUrl = jsonObj.optString(DESC_BG_URL_KEY);
        }

        return descBgUrl;
    }

    public String getDescUrl() {
        String descUrl = null;

        if (!jsonObj.isNull(DESC_URL_KEY)) {
            descUrl = jsonObj.optString(DESC_URL_KEY);
        }

        return descUrl;
    }

    public String getTitleScreanUrl() {
        String ts = null;

        if (!jsonObj.isNull(TITLE_SCREEN_URL_KEY)) {
            ts = jsonObj.optString(TITLE_SCREEN_URL_KEY);
        }

        return ts;
    }

    /**
     * Get the application icon URL
     * 
     * @return the URL or null
     */
    public String getIconUrl() {
        String icon = null;

        if (!jsonObj.isNull(ICON_URL_KEY)) {
            icon = jsonObj.optString(ICON_URL_KEY);
        }

        return icon;
    }

    /**
     * Reads the "description" key, which is separate from the "desc_contents" key read by
     * getDescUrl.
     */
    public String getDescTextUrl() {
        String descUrl = null;

        if (!jsonObj.isNull(DESC_TEXT_URL_KEY)) {
            descUrl = jsonObj.optString(DESC_TEXT_URL_KEY);
        }

        return descUrl;
    }

    /**
     * Get information about the action associated with this application
     * 
     * @return the action data or null
     */
    public ActionObject getActionData() {
        ActionObject actionObj = null;

        // The launch object is always wrapped as an AppActionObject, whatever its type field says.
        // As a result, generateIntent on it only builds intents for open_app and crosssell.
        // Calling toTypedActionObject on the result gives the matching subclass for the other
        // types.
        if (!jsonObj.isNull(ACTION_KEY))
            actionObj = new AppActionObject(jsonObj.optJSONObject(ACTION_KEY));

        return actionObj;
    }
}
