/*
 * Builds and reads a contact record stored directly in the inherited JSON object: name setters and
 * getters, plus phone and email lists that grow one entry at a time. Setters write with put and
 * swallow JSONException, so a failed write leaves the object unchanged and gives no signal. The
 * add methods create their array on first use and afterwards keep appending to that same stored
 * array.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactObject extends WSResultObject {

    public static final String FIRST_NAME_KEY = "first_name";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String DISPLAY_NAME_KEY = "name";
    public static final String PHONE_NUMBERS_KEY = "phone_numbers";
    public static final String PHONE_NUMBER_KEY = "number";
    public static final String PHONE_TYPE_KEY = "type";
    public static final String EMAILS_KEY = "emails";
    public static final String DATA_KEY = "data";

    public ContactObject(JSONObject jsonObj) {
        super(jsonObj);
    }

    public ContactObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    public void setFirstName(String firstName) {
        try {
            // Putting a null value removes the key, so setFirstName(null) clears the name and
            // getFirstName then returns null.
            jsonObj.put(FIRST_NAME_KEY, firstName);
        } catch (JSONException e) {
            // do nothing
        }
    }

    public String getFirstName() {
        String firstName = null;

        if (!jsonObj.isNull(FIRST_NAME_KEY)) {
            firstName = jsonObj.optString(FIRST_NAME_KEY);
        }

        return firstName;
    }

    public void setLastName(String lastName) {
        try {
            jsonObj.put(LAST_NAME_KEY, lastName);
        } catch (JSONException e) {
            // do nothing
        }
    }

    public String getLastName() {
        String lastName = null;

        if (!jsonObj.isNull(LAST_NAME_KEY)) {
            lastName = jsonObj.optString(LAST_NAME_KEY);
        }

        return lastName;
    }

    public void setDisplayName(String displayName) {
        try {
            jsonObj.put(DISPLAY_NAME_KEY, displayName);
        } catch (JSONException e) {
            // do nothing
        }
    }

    public String getDisplayName() {
        String displayName = null;

        if (!jsonObj.isNull(DISPLAY_NAME_KEY)) {
            displayName = jsonObj.optString(DISPLAY_NAME_KEY);
        }

        return displayName;
    }

    public void addPhoneNumber(String number, String type) {
        // A null or empty number is ignored and stores nothing; duplicates are not checked, so the
        // same number can be stored twice.
        if (number == null || number.length() == 0) {
            return;
        }

        JSONArray phoneNumbers = jsonObj.optJSONArray(PHONE_NUMBERS_KEY);
        if (phoneNumbers == null) {
            phoneNumbers = new JSONArray();

            try {
                // The new array is stored in the object before anything is added to it; later puts
                // on the local reference land in the stored array because both refer to the same
                // instance.
                jsonObj.put(PHONE_NUMBERS_KEY, phoneNumbers);
            } catch (JSONException e) {
                return;
            }
        }

        try {
            JSONObject phoneObj = new JSONObject();
            phoneObj.put(PHONE_NUMBER_KEY, number);
            // A null type leaves the "type" key out of this entry, since put with a null value
            // removes the mapping.
            phoneObj.put(PHONE_TYPE_KEY, type);
            phoneNumbers.put(phoneObj);
        } catch (JSONException e) {
            // do nothing
        }

    }

    /**
     * Returns the stored array itself, so changes the caller makes also change this contact; it is
     * null until the first addPhoneNumber.
     */
    public JSONArray getPhoneNumbers() {
        return jsonObj.optJSONArray(PHONE_NUMBERS_KEY);
    }

    public void addEmail(String email) {

        if (email == null || email.length() == 0)
            return;

        JSONArray emails = jsonObj.optJSONArray(EMAILS_KEY);
        if (emails == null) {
            emails = new JSONArray();

            try {
                jsonObj.put(EMAILS_KEY, emails);
            } catch (JSONException e) {
                return;
            }
        }
        // Each email is stored as a plain string, unlike phone entries, which are objects holding
        // a number and a type.
        emails.put(email);

    }

    public JSONArray getEmails() {
        return jsonObj.optJSONArray(EMAILS_KEY);
    }
}
