package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A web service response parser that returns a JSONArray of a web service response.
 * 
 * <p>The content stream is read as a string and the string is parsed as a JSON array.
 * Returns <code>null</code> if the content can't be read or isn't a valid JSON array.
 */
public class WSResponseJSONArrayParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream contentStream) {
		String contentString;
		JSONArray jsonArray = null;

		WSResponseStringParser contentStringParser = new WSResponseStringParser();
		// Reading is delegated to the string parser, so any read failure surfaces here as a null
		// string.
		contentString = (String) contentStringParser.parseContent(contentStream);
		if (contentString == null) {
			jsonArray = null;
		} else {
			try {
				// Content that is valid JSON but not an array, such as an object, throws and
				// yields null.
				jsonArray = new JSONArray(contentString);
			} catch (JSONException e) {
				jsonArray = null;
			}
		}
		// Callers get null on every failure and must check before casting to JSONArray.
		return jsonArray;
	}
}
