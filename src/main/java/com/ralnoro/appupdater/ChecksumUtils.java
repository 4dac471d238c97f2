package com.ralnoro.appupdater;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumUtils {

	/**
	 * MD5 of the file content as lower-case hex, or "" if the file can not be read.
	 */
	public static String makeMD5Hex(String filePath) {
		InputStream is = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			is = new FileInputStream(filePath);
			byte[] buffer = new byte[8192];
			int size;
			while ((size = is.read(buffer)) != -1) {
				md.update(buffer, 0, size);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
