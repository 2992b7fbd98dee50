/*
 * Hashes text with MD5 and formats the digest as hex.
 */
package com.jalvoto.gallery.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	/** The MD5 digest of the UTF-8 text as 32 lower-case hex digits. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two digits, high nibble first. The & 0xf drops the sign bits,
				// so byte 0xff (-1) gives "ff" and 0x0a gives "0a" with its leading zero kept.
				builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
