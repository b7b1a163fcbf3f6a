package com.telsatia.lib.ws.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The container for managing a successful service call result.
 */
public abstract class WSResultObject extends WSResult {

	public static final String ERROR_MESSAGE_KEY = "error";
	public static final String ERROR_CODE_KEY = "code";

	/**
	 * Never null after construction, so the getters and toJSON need no null guard.
	 */
	protected JSONObject jsonObj;

	/**
	 * Creates a WSResultObject with the given JSONObject.
	 * 
	 * @param jsonObj - The JSONObject give to this result object
	 */
	public WSResultObject(JSONObject jsonObj) {

		if (jsonObj == null) {
			throw new IllegalArgumentException("The argument 'jsonObj' cannot be null");
		}

		this.jsonObj = jsonObj;
	}

	/**
	 * Creates a WSResultObject with the given json string.
	 * 
	 * @param jsonString - The json string parsed into a JSON object
	 * @throws JSONException if <code>jsonString</code> can't be parsed into
	 * 			a JSON object. Only supply valid json string when calling this
	 * 			constructor to ensure parsing  won't throw the exception.
	 */
	public WSResultObject(String jsonString) throws JSONException {

		if (jsonString == null) {
			throw new IllegalArgumentException("The argument 'jsonString' cannot be null");
		}

		// Non-object text, such as an array, throws JSONException instead of leaving the field
		// null.
		jsonObj = new JSONObject(jsonString);
	}

	@Override
	public String toString() {
		return jsonObj.toString();
	}
	
    /**
     * Returns the value of this WSResultObject as a JSONObject.
     * 
     * @return JSONObject - The value of this WSResultObject as a JSONObject
     */
    public final JSONObject toJSON() {
    	// Returns the held object itself, so changes made by the caller show up in this result.
    	return jsonObj;
    }

	/**
	 * Gets the error code of the web service result.
	 * 
	 * @return int - The error code of the web service result.
	 */
	public int getErrorCode() {
		// Yields 0 when the code key is missing or not numeric, so 0 cannot be told apart from an
		// absent code.
		return jsonObj.optInt(ERROR_CODE_KEY);
	}

	/**
	 * Gets the error message of the web service result
	 * 
	 * @return String - The error message of the web service result
	 */
	public String getErrorMessage() {
		// The isNull check maps both a missing key and a JSON null to Java null, where optString
		// would give an empty string or "null".
		return (jsonObj.isNull(ERROR_MESSAGE_KEY) ? null : jsonObj.optString(ERROR_MESSAGE_KEY));
	}
}
