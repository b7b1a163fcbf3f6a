package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A web service response parser that returns the body as a UTF-8 string.
 */
public class WSResponseStringParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream contentStream) {
		// With no stream there is no body, so null is returned rather than an empty string.
		if (contentStream == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4 * 1024];
			int count;
			while ((count = contentStream.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			// The whole body is decoded at once, so a multi-byte character split across two 4 KB
			// reads still comes out whole.
			return baos.toString("UTF-8");
		} catch (IOException e) {
			// a failed read gives no content
			return null;
		}
	}
}
