package com.telsatia.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A container for a result object that is of a array-based
 * web service result structure.
 */
public abstract class WSResultArray extends WSResult {
	
	/**
	 * Never null once construction succeeds, which length and toString rely on without checking.
	 */
	protected JSONArray jsonArray;
	
	/**
	 * Creates a WSResultArray with the given JSONArray.
	 * 
	 * @param jsonArray - The JSONArray give to this result object
	 */
	public WSResultArray(JSONArray jsonArray) {
		
		// Rejecting null here keeps length and toString free of null checks.
		if (jsonArray == null) {
			throw new IllegalArgumentException("The argument 'jsonArray' cannot be null");
		}
		
		this.jsonArray = jsonArray;
	}
	
	/**
	 * Creates a WSResultArray with the given json string.
	 * 
	 * @param jsonString - The json string parsed into a JSON array
	 * @throws JSONException if <code>jsonString</code> can't be parsed into
	 * 			a JSON array. Only supply valid json string when calling this
	 * 			constructor to ensure parsing  won't throw the exception.
	 */
	public WSResultArray(String jsonString) throws JSONException {
		
		if (jsonString == null) {
			throw new IllegalArgumentException("The argument 'jsonString' cannot be null");
		}
		
		// An empty string or non-array text throws JSONException instead of leaving the field
		// null.
		jsonArray = new JSONArray(jsonString);
	}
	
	/**
	 * Abstract method to be implemented by each subclass in order to return
	 * the WSResultObject of the object at the given index. 
	 * 
	 * @param index - The index of object requested
	 * @return WSResultObject - The WSResultObject of the object at the provided index 
	 */
	public abstract WSResultObject get(int index);
	
	/**
	 * Returns the length of the result array.
	 * 
	 * @return int - The length of the JSONArray of this WSResultArray.
	 */
	public int length() {
		// Counts raw entries, including ones that get may not be able to turn into result objects.
		return jsonArray.length();
	}

	@Override
	public String toString() {
		return jsonArray.toString();
	}
}
