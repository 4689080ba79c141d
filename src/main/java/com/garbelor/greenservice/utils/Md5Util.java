/*
 * Hashes the UTF-8 bytes of the string and writes each digest byte as two hex digits.
 */
package com.garbelor.greenservice.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string as 32 lowercase hex characters; used as the image cache file name and
 * view tag.
 */
public class Md5Util {

	public static String md5(String sValue) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(sValue.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// The high nibble comes first. Masking with 0x0f drops the sign bits of negative
				// bytes, so 0xA5 gives a, then 5.
				hex.append(Character.forDigit((b >> 4) & 0x0f, 16));
				hex.append(Character.forDigit(b & 0x0f, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
			// only rethrown unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
