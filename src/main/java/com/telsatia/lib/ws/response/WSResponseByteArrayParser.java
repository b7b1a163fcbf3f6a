package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A web service response parser that returns a byte array.
 */
public class WSResponseByteArrayParser extends WSResponseParser {

	@Override
	public Object parseContent(InputStream contentStream) {
		byte[] bytes = null;

		if (contentStream != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				byte[] buffer = new byte[16 * 1024];
				int count;

				// Loop ends when read returns zero or -1, so a stream whose read returns zero
				// bytes before its end is cut short there.
				while ((count = contentStream.read(buffer)) > 0) {
					baos.write(buffer, 0, count);
				}
				bytes = baos.toByteArray();
			} catch (IOException e) {
				// do nothing, just don't get the content
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		// Null when the stream is null or a read fails; partial data is dropped, never returned.
		return bytes;
	}
}
