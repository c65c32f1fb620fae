/*
 * Reads a whole file into a String, copying 8 KB at a time and decoding with the platform default
 * charset; the stream is closed even when a read fails.
 */
package com.talsafen.sfly.dnsconfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * The whole file as text; a missing file throws FileNotFoundException.
	 */
	public static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString();
		} finally {
			in.close();
		}
	}
}
