/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 uppercase hex
 * characters.
 */
package com.brivevel.dyd.shz.util;

import java.security.MessageDigest;

public class MD5Code {

	/**
	 * 返回字符串的MD5值（十六进制）
	 */
	public String getMD5ofStr(String str) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			for (byte b : digest) {
				// The mask maps negative bytes to 0..255, so -1 prints as FF, and %02X keeps a
				// leading zero, e.g. 10 prints as 0A.
				sb.append(String.format("%02X", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If hashing throws, including for a null input, this returns whatever was built, which is
		// empty.
		return sb.toString();
	}
}
