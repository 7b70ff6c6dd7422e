/*
 * Reads a stream to its end in 4096-byte chunks and returns all the bytes; it blocks until end of
 * stream and leaves the stream open.
 */
package com.selberia.tsa.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamIO {
	
	public static byte[] read(InputStream is) throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int readlen;
		
		while((readlen = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, readlen);
		}
		
		return baos.toByteArray();
	}

    

}
