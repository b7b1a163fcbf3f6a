package com.telsatia.lib.ws.response;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web service response parser that returns a JSONObject of a web service response.
 * 
 * <p>The content stream is read as a string and the string is parsed as a JSON object.
 * Returns <code>null</code> if the content can't be read or isn't a valid JSON object.
 */
public class WSResponseJSONObjectParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream contentStream) {
		String contentString;
		JSONObject jsonObject = null;

		WSResponseStringParser contentStringParser = new WSResponseStringParser();
		// Reading is delegated to the string parser, so any read failure surfaces here as a null
		// string.
		contentString = (String) contentStringParser.parseContent(contentStream);
		if (contentString == null) {
			jsonObject = null;
		} else {
			try {
				// Content that is valid JSON but not an object, such as an array, throws and
				// yields null.
				jsonObject = new JSONObject(contentString);
			} catch (JSONException e) {
				jsonObject = null;
			}
		}
		// Callers get null on every failure and must check before casting to JSONObject.
		return jsonObject;
	}
}
