/*
 * Gzip-compresses a byte array and expands it back, all in memory; ungz reads in 4096-byte chunks
 * until the stream signals its end.
 */
package com.zalrelor.uac.android.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {
	public static byte[] gz(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// close finishes the gzip trailer; reading the bytes out before it would give incomplete
		// data.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] ungz(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int num = 0;
		while (-1 != (num = gzip.read(buffer))) {
			out.write(buffer, 0, num);
		}
		gzip.close();
		return out.toByteArray();
	}
}
