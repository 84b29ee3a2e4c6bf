/*
 * Hashes a file with MD5, streaming it in 8 KB reads; the stream closes even when a read fails,
 * and errors reach the caller.
 */
package com.valdaza.apps.util.file;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

	/**
	 * @return the MD5 digest of the file as 32 lower-case hex digits
	 */
	public static String getMD5Checksum(String filename) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filename);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps the leading zero, so byte 10 gives "0a" and 16 bytes give 32 digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
