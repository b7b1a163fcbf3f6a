package com.telsatia.lib.ws.response;

import java.io.InputStream;

/**
 * Abstract class that converts an <code>InputStream</code> from a web
 * service response to a response object such as a JSONObject or a byte array.
 */
public abstract class WSResponseParser {
	
	/**
	 * Converts an <code>InputStream</code> from a web service response to a 
	 * response object such as a JSONObject or a byte array.
	 * 
	 * @param contentStream - The <code>InputStream</code> to parse from the web service response
	 * @return The output object after it's parsed from the <code>InputStream</code>
	 */
	public abstract Object parseContent(InputStream contentStream);
	
}
